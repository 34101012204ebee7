package com.ralvirex.driverapp.fragment.jobOffer

import android.animation.ValueAnimator
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.doOnLayout
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider
import com.ralvirex.driverapp.viewmodel.jobOffer.JobOfferViewModel
import com.google.android.flexbox.FlexboxLayout
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.LatLng

class JobOfferFragment : BaseFragment(), ContextProvider, OnMapReadyCallback, RetryProvider {

    private lateinit var titleText: TextView
    private lateinit var titleTextDetails: TextView
    private lateinit var paymentTypeText: TextView
    private lateinit var detailsButton: CardView
    private lateinit var etaHolder: View
    private lateinit var surgeHolder: View
    private lateinit var etaAndPaymentHolder: View
    private lateinit var expandedDetailsHolder: View
    private lateinit var flightHolder: View
    private lateinit var partIncentiveHolder: View
    private lateinit var capabilitiesHolder: View
    private lateinit var cardDivider: View
    private lateinit var detailsHolderTopCard: View
    private lateinit var timerBarEmpty: View
    private lateinit var priceHolder: View
    private lateinit var stagesHolder: View
    private lateinit var mapButton: CardView

    private lateinit var titleTextBackground: View
    private lateinit var titleTextBackgroundDetails: View

    private var flexLayout: View? = null

    private lateinit var viewModel: JobOfferViewModel

    private lateinit var detailsScroll: View

    private lateinit var jobActionHolder: View

    private lateinit var cardDividerDetail: View
    private lateinit var priceHolderDetail: View
    private lateinit var etaAndPaymentHolderDetail: View
    private lateinit var surgeHolderDetail: View
    private lateinit var partIncentiveHolderDetail: View
    private var lastPulseAnimator: ValueAnimator? = null
    private var lastUserCircleFade: Circle? = null
    private var lastUserCircleSolid: Circle? = null

    private fun checkDetailsCards() {
        cardDivider.visibility = if (showCardDivider()) View.VISIBLE else View.GONE
        cardDividerDetail.visibility = if (showCardDividerDetail()) View.VISIBLE else View.GONE

        val showDetailsCard = showDetailsHolderCard()
        detailsHolderTopCard.visibility = if (showDetailsCard) View.VISIBLE else View.GONE
        // The empty timer bar takes the top card's place whenever the card is hidden.
        timerBarEmpty.visibility = if (showDetailsCard) View.GONE else View.VISIBLE

        // Must run after the top card's visibility is set above, because checkIfEmpty reads it.
        checkIfEmpty()
    }

    private fun checkIfEmpty() {
        val list =
            listOf(
                detailsHolderTopCard,
                stagesHolder,
                expandedDetailsHolder,
                flightHolder,
            )
        // INVISIBLE counts as gone here, not only GONE.
        val allGone = list.all { it.visibility != View.VISIBLE }
        // A follow-on booking keeps the gradient title even when detail cards are shown.
        if (allGone || viewModel.isFollowOnBooking()) {
            titleTextBackground.background =
                ContextCompat.getDrawable(requireContext(), R.drawable.job_offer_title_gradient)
            titleText.visibility = View.VISIBLE
            titleTextDetails.visibility = View.VISIBLE
        } else {
            titleTextBackground.setBackgroundColor(Color.TRANSPARENT)
            titleText.visibility = View.GONE
            titleTextDetails.visibility = View.GONE
        }

        // The map button is only hidden here, never made visible again.
        if (allGone) {
            mapButton.visibility = View.GONE
        }
        capabilitiesHolder.visibility = if (allGone) View.GONE else View.VISIBLE
        detailsButton.visibility = if (allGone) View.GONE else View.VISIBLE
    }

    private fun setupStaggeredFlexLayout() {
        flexLayout?.addOnLayoutChangeListener(
            object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    // Runs only once per setup; the params set below trigger a new layout, which
                    // would call this listener again without this removal.
                    v.removeOnLayoutChangeListener(this)

                    // Keep the scroll content clear of the action buttons once both views are laid out
                    jobActionHolder.doOnLayout {
                        titleTextBackgroundDetails.doOnLayout {
                            // Adds 8dp of space above the action buttons.
                            detailsScroll.setPadding(0, 0, 0, jobActionHolder.height + UtilMethods.dpToPx(8))
                        }
                    }

                    val itemMargin = UtilMethods.dpToPx(8)
                    val verticalMargin = UtilMethods.dpToPx(8)
                    // Two columns: each item gets 8dp margins on both sides, so two items fill the
                    // width exactly. Example: at 1dp = 1px and a width of 400, each item is (400 -
                    // 32) / 2 = 184 wide, plus 16 of margin.
                    val itemWidth = (v.width - UtilMethods.dpToPx(32)) / 2

                    val visibleItems =
                        listOf(
                            detailsHolderTopCard,
                            stagesHolder,
                            expandedDetailsHolder,
                            flightHolder,
                        )
                    val visibleCount = visibleItems.count { it.visibility == View.VISIBLE }
                    var visibleIndex = 0

                    visibleItems.forEach { item ->
                        val newParams =
                            FlexboxLayout.LayoutParams(
                                itemWidth,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                            )
                        newParams.setMargins(itemMargin, verticalMargin, itemMargin, verticalMargin)
                        if (item.visibility == View.VISIBLE) {
                            // The second visible item starts a new line, so visible items are
                            // split between two lines.
                            newParams.isWrapBefore = visibleIndex == 1
                            // Even-indexed visible items sort first and odd-indexed ones after
                            // them. Example: with 4 visible, indexes 0, 1, 2, 3 get orders 0, 3,
                            // 1, 4, giving lines [0, 2] and [1, 3]. With 3 visible, the orders are
                            // 0, 2, 1.
                            val order =
                                if (visibleIndex % 2 == 0) {
                                    visibleIndex / 2
                                } else {
                                    (visibleCount / 2) + visibleIndex
                                }
                            newParams.order = order
                            visibleIndex++
                        } else {
                            // Hidden items get an order at or above every visible item's order, so
                            // they sort after the visible ones.
                            newParams.order = visibleItems.size
                        }
                        item.layoutParams = newParams
                    }
                }
            }
        )
    }

    private fun showDetailsHolderCard(): Boolean {
        return etaAndPaymentHolder.visibility == View.VISIBLE ||
            priceHolder.visibility == View.VISIBLE ||
            surgeHolder.visibility == View.VISIBLE ||
            partIncentiveHolder.visibility == View.VISIBLE
    }

    private fun showCardDivider(): Boolean {
        // The divider separates the incentive row from the rows above it, so both groups must be
        // showing.
        return (etaAndPaymentHolder.visibility == View.VISIBLE ||
            priceHolder.visibility == View.VISIBLE ||
            surgeHolder.visibility == View.VISIBLE) && partIncentiveHolder.visibility == View.VISIBLE
    }

    private fun showCardDividerDetail(): Boolean {
        return (etaAndPaymentHolderDetail.visibility == View.VISIBLE ||
            priceHolderDetail.visibility == View.VISIBLE ||
            surgeHolderDetail.visibility == View.VISIBLE) &&
            partIncentiveHolderDetail.visibility == View.VISIBLE
    }

    private fun showEtaAndPaymentHolder(): Boolean {
        return paymentTypeText.visibility == View.VISIBLE || etaHolder.visibility == View.VISIBLE
    }

    private fun valueAnimate(updateListener: ValueAnimator.AnimatorUpdateListener): ValueAnimator {
        // The animated value runs from 250 to 500 every 2 seconds, restarting from 250 and slowing
        // toward the end of each cycle.
        val animation = ValueAnimator.ofFloat(250f, 500f)
        animation.duration = 2000
        animation.addUpdateListener(updateListener)
        animation.repeatCount = ValueAnimator.INFINITE
        animation.repeatMode = ValueAnimator.RESTART
        animation.interpolator = DecelerateInterpolator()
        animation.start()
        return animation
    }

    private fun addPulsatingEffect(userLatlng: LatLng) {

        // Cancel the previous pulse animation
        lastPulseAnimator?.cancel()

        // Move the pulse circles to the new location
        lastUserCircleFade?.center = userLatlng
        lastUserCircleSolid?.center = userLatlng

        // The alpha is passed separately so each frame can work from the colour's base opacity.
        val pulseColor = ContextCompat.getColor(requireContext(), R.color.loc_pulse)
        val alpha = Color.alpha(pulseColor)

        // Start a new pulse animation
        lastPulseAnimator =
            valueAnimate { animation ->
                addPulsatingEffectLambda(alpha, pulseColor, userLatlng, animation)
            }
    }
}
