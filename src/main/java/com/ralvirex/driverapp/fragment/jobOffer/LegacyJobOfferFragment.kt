/*
 * Shows a job offer screen in which every visible property comes from LiveData on
 * LegacyJobOfferViewModel; the fragment only looks up views and applies the values it is handed.
 * onCreateView builds the view model, gives it the fragment arguments and this fragment as its
 * context provider, and registers it with the lifecycle. It then inflates the layout, binds views
 * and subscribes observers, and finally registers the view model as the swipe listener, which
 * onDestroyView removes. Stage rows are rebuilt from scratch on each details update, and a layout
 * listener repositions the details card and incentives block so both fit their container.
 */
package com.ralvirex.driverapp.fragment.jobOffer

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModelProvider
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.view.layout.frame.SwipeJobOfferLayout
import com.ralvirex.driverapp.viewmodel.jobOffer.LegacyJobOfferViewModel
import com.mikepenz.iconics.view.IconicsImageView
import kotlin.math.absoluteValue

class LegacyJobOfferFragment: BaseFragment(), ContextProvider {

    /**
     * Keys for the fragment's arguments Bundle, which onCreateView hands to the view model as is.
     */
    companion object {
        const val PARAM_BOOKING_ID = "Booking_Id"
        const val PARAM_FOLLOW_ON_BOOKING = "Follow_On_Booking"
    }
    /**
     * Obtained through ViewModelProvider(this), so it is scoped to this fragment and outlives any
     * single view hierarchy the fragment creates.
     */
    private lateinit var viewModel: LegacyJobOfferViewModel
    /**
     * Kept from onCreateView so buildStages can inflate stage rows whenever new details arrive,
     * long after onCreateView has returned.
     */
    private lateinit var inflater: LayoutInflater

    // views
    private lateinit var rootView: View
    private lateinit var swipeView: SwipeJobOfferLayout
    private lateinit var iInfo: TextView
    private lateinit var iInfoSub: TextView
    private lateinit var penaltyTime: TextView
    private lateinit var iTimerProgressBar: ProgressBar
    private lateinit var iDetailsCard: CardView
    private lateinit var stagesLayout: LinearLayout
    private lateinit var labelBar: View
    private lateinit var timeLabel: View
    private lateinit var passengerLabel: View
    private lateinit var luggageLabel: View
    private lateinit var typeLabel: View
    private lateinit var typeLabelIcon: IconicsImageView
    private lateinit var etaLabel: View
    private lateinit var timeLabelIcon: View
    private lateinit var timeLabelText: TextView
    private lateinit var passengerLabelText: TextView
    private lateinit var luggageLabelText: TextView
    private lateinit var typeLabelText: TextView
    private lateinit var etaLabelText: TextView
    private lateinit var highlyRatedPassenger: View
    private lateinit var passengerIcon: View
    private lateinit var incentiveHolder: View
    private lateinit var incentiveCount: TextView
    private lateinit var dividerIncentive: View
    private lateinit var incentiveInnerBg: LinearLayout
    private lateinit var incentiveAmount: TextView
    private lateinit var incentiveCompleteText: TextView
    private lateinit var holder: View
    private lateinit var incentivePlus: View
    private lateinit var surgePriceHolder: View
    private lateinit var oldPrice: TextView
    private lateinit var price: TextView
    private lateinit var loading: ProgressBar
    private lateinit var cardAndSurgeHolder: View

    /**
     * Reading this before onCreateView has run throws, because rootView is lateinit.
     */
    override fun getRootView(): View = rootView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // addObserver replays lifecycle events up to the current state, so the view model may
        // react to ON_CREATE immediately. For that reason arguments and the context provider are
        // set before it is registered.
        viewModel = ViewModelProvider(this).get(LegacyJobOfferViewModel::class.java)
        viewModel.arguments = arguments
        viewModel.setContextProvider(this)
        lifecycle.addObserver(viewModel)

        this.inflater = inflater
        // setupViews must run before setupObservers, because LiveData delivers its latest value on
        // subscribe and the observers write straight into the lateinit views.
        rootView = inflater.inflate(R.layout.fragment_legacy_job_offer, container, false)
        setupViews()
        setupObservers()

        // Registered only after swipeView is bound. It is paired with removeOnSwipedListener in
        // onDestroyView.
        swipeView.addOnSwipedListener(viewModel)

        return rootView
    }

    private fun setupViews() {
        swipeView = rootView.findViewById(R.id.swipe)
        iInfo = rootView.findViewById(R.id.tvJobOfferInfo)
        iInfoSub = rootView.findViewById(R.id.tvJobOfferInfoSub)
        penaltyTime = rootView.findViewById(R.id.penalty_time)
        iTimerProgressBar = rootView.findViewById(R.id.pbJobOfferTimer)
        iDetailsCard = rootView.findViewById(R.id.cvOfferJob)
        stagesLayout = rootView.findViewById(R.id.job_stages)
        labelBar = rootView.findViewById(R.id.label_bar)
        timeLabel = rootView.findViewById(R.id.time_label)
        passengerLabel = rootView.findViewById(R.id.passenger_label)
        luggageLabel = rootView.findViewById(R.id.luggage_label)
        typeLabel = rootView.findViewById(R.id.type_label)
        typeLabelIcon = rootView.findViewById(R.id.type_label_icon)
        etaLabel = rootView.findViewById(R.id.eta_label)
        timeLabelIcon = rootView.findViewById(R.id.time_label_icon)
        timeLabelText = rootView.findViewById(R.id.time_label_text)
        passengerLabelText = rootView.findViewById(R.id.passenger_label_text)
        luggageLabelText = rootView.findViewById(R.id.luggage_label_text)
        typeLabelText = rootView.findViewById(R.id.type_label_text)
        etaLabelText = rootView.findViewById(R.id.eta_label_text)
        highlyRatedPassenger = rootView.findViewById(R.id.passenger_good_label_icon)
        passengerIcon = rootView.findViewById(R.id.passenger_label_icon)
        incentiveHolder = rootView.findViewById(R.id.incentive_holder)
        incentiveCount = rootView.findViewById(R.id.incentive_count)
        dividerIncentive = rootView.findViewById(R.id.divider_incentive)
        incentiveInnerBg = rootView.findViewById(R.id.incentive_inner_bg)
        incentiveAmount = rootView.findViewById(R.id.incentive_amount)
        incentiveCompleteText = rootView.findViewById(R.id.incentive_text)
        // Incentives container. fixHeight places it below the details card by setting its y
        // directly.
        holder = rootView.findViewById(R.id.incentives)
        incentivePlus = rootView.findViewById(R.id.incentive_plus)
        surgePriceHolder = rootView.findViewById(R.id.surge_price_holder)
        oldPrice = rootView.findViewById(R.id.old_price)
        price = rootView.findViewById(R.id.surge_price)
        loading = rootView.findViewById(R.id.details_loading)
        // Container whose height bounds the details card plus the incentives block in fixHeight.
        cardAndSurgeHolder = rootView.findViewById(R.id.card_and_surge_holder)

        // Fires on every layout pass of the container, so the card and incentives positions are
        // recomputed whenever content or size changes, not just once.
        cardAndSurgeHolder.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            fixHeight()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The view model lives longer than this view, so it is unregistered here to stop the swipe
        // layout from keeping a reference to it.
        swipeView.removeOnSwipedListener(viewModel)
    }

    /**
     * Read-through to the view model. Like getRootView, it throws if used before onCreateView has
     * assigned viewModel.
     */
    val bookingId: Long?
        get() {
            return viewModel.bookingId
        }

    private fun setupObservers()
    {
        // Each LiveData drives exactly one view property. Using viewLifecycleOwner ends these
        // subscriptions when the view is destroyed, and a recreated view subscribes again and
        // receives the current values.
        viewModel.setDetailsCardVisible.observe(viewLifecycleOwner) { isVisible ->
            iDetailsCard.visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        viewModel.setDetailsCardColour.observe(viewLifecycleOwner) { colour ->
            iDetailsCard.setCardBackgroundColor(colour)
        }

        viewModel.setSubInfoVisible.observe(viewLifecycleOwner) { isVisible ->
            iInfoSub.visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        viewModel.setSubInfoText.observe(viewLifecycleOwner) { text ->
            iInfoSub.text = text
        }

        viewModel.setInfoText.observe(viewLifecycleOwner) { text ->
            iInfo.text = text
        }

        viewModel.setInfoColour.observe(viewLifecycleOwner) { colour ->
            iInfo.setTextColor(colour)
        }

        // INVISIBLE rather than GONE, so the bar keeps its space and the surrounding layout does
        // not shift when the timer hides.
        viewModel.setTimerVisible.observe(viewLifecycleOwner) { isVisible ->
            iTimerProgressBar.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
        }

        viewModel.setTimerMax.observe(viewLifecycleOwner) { max ->
            iTimerProgressBar.max = max
        }

        viewModel.setTimerProgress.observe(viewLifecycleOwner) { progress ->
            iTimerProgressBar.progress = progress
        }

        viewModel.setTimerColour.observe(viewLifecycleOwner) { colour ->
            val progressDrawable = iTimerProgressBar.progressDrawable;
            // SRC_IN keeps the drawable's shape and replaces its colour with the given one.
            progressDrawable.setColorFilter(colour, PorterDuff.Mode.SRC_IN)
        }

        viewModel.setPenaltyTimeVisible.observe(viewLifecycleOwner) { isVisible ->
            penaltyTime.visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        viewModel.setPenaltyTimeText.observe(viewLifecycleOwner) { text ->
            penaltyTime.text = text
        }

        viewModel.setEtaLabelVisible.observe(viewLifecycleOwner) { isVisible ->
            etaLabel.visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        viewModel.setEtaLabelText.observe(viewLifecycleOwner) { text ->
            etaLabelText.text = text
        }

        viewModel.setEtaLabelColour.observe(viewLifecycleOwner) { colour ->
            etaLabelText.setTextColor(colour)
        }

        viewModel.setLabelBarVisible.observe(viewLifecycleOwner) { isVisible ->
            labelBar.visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        viewModel.setPassengerIconVisible.observe(viewLifecycleOwner) { isVisible ->
            passengerIcon.visibility = if (isVisible) View.VISIBLE else View.GONE
            // The icon and its text switch together. The outer passengerLabel is controlled
            // separately.
            passengerLabelText.visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        viewModel.setPassengerHighRatedVisible.observe(viewLifecycleOwner) { isVisible ->
            highlyRatedPassenger.visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        // Both this and setPassengerVisible write passengerLabel's visibility, so whichever
        // LiveData emits last decides.
        viewModel.setPassengerLabelVisible.observe(viewLifecycleOwner) { isVisible ->
            passengerLabel.visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        viewModel.setTypeLabelIcon.observe(viewLifecycleOwner) { iconic ->
            typeLabelIcon.icon = iconic
        }

        viewModel.setTypeLabelText.observe(viewLifecycleOwner) { text ->
            typeLabelText.text = text
        }

        viewModel.setTypeLabelColour.observe(viewLifecycleOwner) { colour ->
            typeLabelText.setTextColor(colour)
        }

        viewModel.setTypeLabelVisible.observe(viewLifecycleOwner) { isVisible ->
            typeLabel.visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        viewModel.setTimeText.observe(viewLifecycleOwner) { text ->
            timeLabelText.text = text
        }

        viewModel.setTimeColour.observe(viewLifecycleOwner) { colour ->
            timeLabelText.setTextColor(colour)
        }

        viewModel.setTimeVisible.observe(viewLifecycleOwner) { isVisible ->
            timeLabel.visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        viewModel.setPassengerText.observe(viewLifecycleOwner) { text ->
            passengerLabelText.text = text
        }

        viewModel.setPassengerColour.observe(viewLifecycleOwner) { colour ->
            passengerLabelText.setTextColor(colour)
        }

        viewModel.setPassengerVisible.observe(viewLifecycleOwner) { isVisible ->
            passengerLabel.visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        viewModel.setLuggageText.observe(viewLifecycleOwner) { text ->
            luggageLabelText.text = text
        }

        viewModel.setLuggageColour.observe(viewLifecycleOwner) { colour ->
            luggageLabelText.setTextColor(colour)
        }

        viewModel.setLuggageVisible.observe(viewLifecycleOwner) { isVisible ->
            luggageLabel.visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        viewModel.setIncentiveHolderVisible.observe(viewLifecycleOwner) { isVisible ->
            incentiveHolder.visibility = if (isVisible) View.VISIBLE else View.GONE
            // The completion text follows the holder's visibility. Its content comes from
            // setIncentiveCompleteText.
            incentiveCompleteText.visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        viewModel.setIncentiveAmountText.observe(viewLifecycleOwner) { text ->
            incentiveAmount.text = text
        }

        viewModel.setIncentiveCountVisible.observe(viewLifecycleOwner) { isVisible ->
            incentiveCount.visibility = if (isVisible) View.VISIBLE else View.GONE
            // The count and its divider appear and disappear as a pair.
            dividerIncentive.visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        viewModel.setIncentiveCountText.observe(viewLifecycleOwner) { text ->
            incentiveCount.text = text
        }

        viewModel.setIncentiveCompleteText.observe(viewLifecycleOwner) { text ->
            incentiveCompleteText.text = text
        }

        viewModel.setIncentiveInnerBgColour.observe(viewLifecycleOwner) { drawable ->
            incentiveInnerBg.background = drawable
        }

        viewModel.setIncentivePlusVisible.observe(viewLifecycleOwner) { isVisible ->
            incentivePlus.visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        viewModel.setSurgePriceHolderVisible.observe(viewLifecycleOwner) { isVisible ->
            surgePriceHolder.visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        viewModel.setOldPriceText.observe(viewLifecycleOwner) { text ->
            oldPrice.text = text
        }

        viewModel.setPriceText.observe(viewLifecycleOwner) { text ->
            price.text = text
        }

        // Flags are OR-ed into the existing ones, so this observer only ever adds flags. Once a
        // flag such as strike-through is set, a later emission cannot clear it.
        viewModel.setOldPricePaintFlags.observe(viewLifecycleOwner) { flags ->
            oldPrice.paintFlags = oldPrice.paintFlags or flags
        }

        // The Boolean is passed straight to the swipe layout as permission to reject.
        viewModel.setAllowReject.observe(viewLifecycleOwner) { isVisible ->
            swipeView.setAllowReject(isVisible)
        }

        // Each emission replaces every stage row, see buildStages.
        viewModel.setDetails.observe(viewLifecycleOwner) { stages ->
            buildStages(stages)
        }

        viewModel.showLoading.observe(viewLifecycleOwner) { isVisible ->
            loading.visibility = if (isVisible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Fits the details card and the incentives block into cardAndSurgeHolder. incentiveBottom is
     * the holder height plus the absolute top and bottom margins of the card. If card plus
     * incentiveBottom overflows, the card height is capped at the remainder and everything packs
     * to the top; otherwise the leftover is split evenly above and below. Example: total 1000,
     * holder 200, margins 16 and 16 gives incentiveBottom 232. A card of 900 overflows (1132), so
     * its height becomes 768, it sits at y 16 and the holder at 800. A card of 600 leaves (1000 −
     * 832) / 2 = 84, so it sits at y 100 and the holder at 716.
     */
    private fun fixHeight()
    {
        val incentiveBottom = holder.height +
            ((iDetailsCard.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin?.absoluteValue ?: 0) +
            ((iDetailsCard.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin?.absoluteValue ?: 0)
        val totalHeight = cardAndSurgeHolder.height

        // Strictly greater, so an exact fit takes the centring branch with zero space.
        if (incentiveBottom + iDetailsCard.height > totalHeight)
        {
            val maxHeightAvailable = totalHeight - incentiveBottom
            val layoutParams = iDetailsCard.layoutParams
            // Assigning layoutParams requests a new layout, which fires the listener again. Once
            // the card is laid out at the capped height, the sum equals the total, so the else
            // branch runs with space 0 and gives the same positions.
            layoutParams.height = maxHeightAvailable
            iDetailsCard.layoutParams = layoutParams
            // y is set in parent coordinates, bypassing whatever position the layout itself
            // assigned.
            iDetailsCard.y = ((iDetailsCard.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin?.absoluteValue ?: 0).toFloat()
            holder.y = iDetailsCard.y + maxHeightAvailable + ((iDetailsCard.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin?.absoluteValue ?: 0)
        }
        else
        {
            // Half the unused height goes above the card. The other half is left below the holder.
            val space = (totalHeight - (incentiveBottom + iDetailsCard.height)) / 2f
            iDetailsCard.y = space + ((iDetailsCard.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin?.absoluteValue ?: 0)
            holder.y = iDetailsCard.y + iDetailsCard.height + ((iDetailsCard.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin?.absoluteValue ?: 0)
        }
    }

    /**
     * Clears stagesLayout and inflates one offer_stage row per Stage, in list order. An empty list
     * leaves the layout blank.
     */
    private fun buildStages(stages: List<LegacyJobOfferViewModel.Stage>)
    {
        stagesLayout.removeAllViews()
        // 4 dp converted to pixels. It is used below as the height of an empty extras line.
        val lineWidth = UtilMethods.dpToPx(4)

        stages.forEach() { stage ->
            val stageView = inflater.inflate(R.layout.offer_stage, null)
            stagesLayout.addView(stageView)

            val connector1 = stageView.findViewById<View>(R.id.job_connector_1)
            val connector2 = stageView.findViewById<View>(R.id.job_connector_2)
            val jobChar = stageView.findViewById<TextView>(R.id.job_char)
            val addressText = stageView.findViewById<TextView>(R.id.stage_text)
            val addressExtraText = stageView.findViewById<TextView>(R.id.stage_extras)

            // The background is only replaced when a resource is given. Otherwise the row keeps
            // the layout's own connector background.
            connector2.visibility = if (stage.showConnector) View.VISIBLE else View.GONE
            stage.stageConnectorBackgroundResource?.let { backgroundResource ->
                connector2.setBackgroundResource(backgroundResource)
            }

            // The nub connector's visibility and colour are both taken from the stage.
            connector1.visibility = if (stage.stageNubVisibility) View.VISIBLE else View.GONE
            jobChar.text = stage.jobCharText
            connector1.setBackgroundColor(stage.stageNubBackgroundColor)
            jobChar.setBackgroundResource(stage.jobCharBackgroundResource)
            addressText.setTextColor(stage.textColor)
            addressText.text = stage.addressText

            // Because each row is freshly inflated, there is no earlier height to reset when the
            // extras are non-empty.
            if (stage.extraText.isEmpty())
            {
                // keep a small fixed gap when there are no extras
                addressExtraText.height = lineWidth
            }
            addressExtraText.setTextColor(stage.textColor)
            addressExtraText.text = stage.extraText
        }
    }

    /**
     * Implements ContextProvider by forwarding to MainApplication.log. onCreateView passes this
     * fragment to the view model as its provider.
     */
    override fun log(msg: String) {
        MainApplication.log(msg)
    }
}
