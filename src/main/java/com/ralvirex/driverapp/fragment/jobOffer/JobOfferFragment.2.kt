package com.ralvirex.driverapp.fragment.jobOffer

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.view.JobOfferSwipeLayout
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider
import com.ralvirex.driverapp.viewmodel.jobOffer.JobOfferViewModel
import com.google.android.gms.maps.OnMapReadyCallback

/**
 * Screen for a single job offer. The compact card and the expanded details view hold their own
 * copies of most widgets, so many fields come in pairs, with the second copy ending in Detail or
 * Details.
 */
class JobOfferFragment : BaseFragment(), ContextProvider, OnMapReadyCallback, RetryProvider {

    private lateinit var rootView: View
    private lateinit var viewModel : JobOfferViewModel

    private lateinit var swipeView: JobOfferSwipeLayout
    internal lateinit var titleTextBackground: View
    private lateinit var titleText: TextView
    internal lateinit var titleTextBackgroundDetails: View
    private lateinit var titleTextDetails: TextView

    // May be absent from the layout, so it is kept nullable
    private var flexLayout: View? = null
    private lateinit var addressPlateName: View
    private lateinit var addressPlateNameText: TextView
    private lateinit var timeIcon: View
    private lateinit var timeIconDetail: View
    private lateinit var distanceText: TextView
    private lateinit var etaText: TextView
    private lateinit var paymentTypeText: TextView
    private lateinit var price: TextView
    private lateinit var priceDetail: TextView
    private lateinit var priceHolder: View
    private lateinit var priceHolderDetail: View
    private lateinit var etaAndPaymentHolder: View
    private lateinit var etaAndPaymentHolderDetail: View
    private lateinit var passengerIcon: View
    private lateinit var passengerText: TextView
    private lateinit var highlyRatedPassenger: View
    private lateinit var luggageIcon: View
    private lateinit var luggageText: TextView
    private lateinit var hasViaHolder: View
    private lateinit var penaltyTime: TextView
    private lateinit var penaltyTimeDetail: TextView
    private lateinit var flightHolder: View
    private lateinit var flightStatus: TextView
    private lateinit var flightNumber: TextView
    private lateinit var flightTerminal: TextView
    private lateinit var flightTime: TextView

    private lateinit var cardDivider: View
    private lateinit var etaHolder: View
    private lateinit var etaHolderDetail: View
    private lateinit var etaTextDetail: TextView
    private lateinit var distanceTextDetail: TextView
    private lateinit var paymentTypeTextDetail: TextView
    private lateinit var incentivePay: TextView
    private lateinit var incentivePayDetail: TextView
    private lateinit var incentiveHolder: View
    private lateinit var incentiveHolderDetail: View
    private lateinit var dividerIncentive: View
    private lateinit var dividerIncentiveDetail: View

    private lateinit var partIncentiveHolder: View
    private lateinit var partIncentiveCount: TextView
    private lateinit var partIncentivePay: TextView
    private lateinit var partIncentiveHolderDetail: View
    private lateinit var partIncentiveCountDetail: TextView
    private lateinit var partIncentivePayDetail: TextView

    private lateinit var surgeHolder: View
    private lateinit var surgeAmount: TextView
    private lateinit var surgeHolderDetail: View
    private lateinit var surgeAmountDetail: TextView

    private lateinit var totalLabel: TextView
    private lateinit var totalLabelDetail: TextView
    private lateinit var timerProgress: View
    private lateinit var timerBar: View
    private lateinit var timerProgressDetail: View
    private lateinit var timerBarDetail: ViewGroup
    private lateinit var timerProgressEmpty: View
    private lateinit var timerBarEmpty: View
    private lateinit var mapButton: CardView
    private lateinit var detailsButton: CardView
    private lateinit var mapHolder: View
    private lateinit var capabilitiesHolder: View
    private lateinit var stagesHolder: View
    private lateinit var stagesList: LinearLayout
    private lateinit var jobDetailsList: LinearLayout
    private lateinit var landscapeJobStages: LinearLayout
    private lateinit var bottomDetailsHolder: View
    private lateinit var detailsHolderTopCard: View
    private lateinit var expandedDetails: View
    private lateinit var cardDividerDetail: View
    private lateinit var expandedDetailsHolder: View

    private lateinit var rejectTextHolder: View
    private lateinit var rejectArrows: View

    private lateinit var rejectTextHolderDetails: View
    private lateinit var rejectArrowsDetails: View
    private lateinit var micHolder1: View
    private lateinit var firstCircleMic1: View
    private lateinit var secondCircleMic1: View
    private lateinit var micHolder2: View
    private lateinit var firstCircleMic2: View
    private lateinit var secondCircleMic2: View

    private lateinit var pickUpMarkerEtaHolder: View
    private lateinit var destinationMarkerEtaHolder: View
    private lateinit var pickUpMarkerDistance: TextView
    private lateinit var destinationDistance: TextView
    private lateinit var pickUpMarkerEta: TextView
    private lateinit var destinationEta: TextView
    private lateinit var pickUpEtaLoading: View
    private lateinit var destinationEtaLoading: View

    private lateinit var loading: ProgressBar
    private lateinit var destinationMarkerAddressText: TextView
    private lateinit var destinationMarkerAddress: View
    private lateinit var pickupMarkerAddressText: TextView
    private lateinit var pickupMarkerAddress: View
    internal lateinit var jobActionHolder: View

    internal lateinit var detailsScroll: View

    /**
     * Bound to the main looper, so the mic pulse runnable always runs on the UI thread, where view
     * animations must start.
     */
    private var handlerAnimation = Handler(Looper.getMainLooper())
    /**
     * The pulse runnable reposts itself only while this field is non-null. Setting it to null ends
     * the loop after at most one more pass.
     */
    private var runnableMicAnim: Runnable? = null


    private lateinit var challengeTitle: TextView
    private lateinit var challengeProgress: TextView
    private lateinit var challengeTotal: TextView
    private lateinit var challengeIconList: RecyclerView
    private lateinit var challengeHolder: View
    private lateinit var challengeInnerHolder: View
    private lateinit var challengeTitleDetail: TextView
    private lateinit var challengeProgressDetail: TextView
    private lateinit var challengeTotalDetail: TextView
    private lateinit var challengeIconListDetail: RecyclerView
    private lateinit var challengeHolderDetail: View
    private lateinit var challengeInnerHolderDetail: View
    private lateinit var superJobHolder: View
    private lateinit var superJobHolderImage: ImageView

    //dispatch source
    private lateinit var dispatchSourceHolder: View
    private lateinit var dispatchSourceText: TextView

    private lateinit var detailPriceCard: View

    //voice acceptance
    private lateinit var voiceAcceptingText: TextView
    private lateinit var voiceAcceptingDots: View
    private lateinit var voiceAcceptingTimerBarHolder: View
    private lateinit var voiceAcceptingTimerBar: View
    private lateinit var voiceAcceptingInfoHolder: View
    private lateinit var voiceAcceptingHolder: View

    private lateinit var voiceRejectingText: TextView
    private lateinit var voiceRejectingDots: View
    private lateinit var voiceRejectingTimerBarHolder: View
    private lateinit var voiceRejectingTimerBar: View
    private lateinit var voiceRejectingInfoHolder: View
    private lateinit var voiceRejectingHolder: View


    /**
     * Looks up every view from rootView and wires click and swipe handlers to viewModel. rootView
     * must be set before this runs. The handlers read viewModel only when they fire, so viewModel
     * must be initialised by then or the lateinit access throws. requireContext() throws if the
     * fragment is not attached.
     */
    private fun setupViews(){

        //map
        mapButton = rootView.findViewById(R.id.map_button)
        mapButton.apply {
            setOnClickListener {
                viewModel.onShowMapViewClicked()
            }
        }

        detailsButton = rootView.findViewById(R.id.details_button)
        detailsButton.apply {
            setOnClickListener {
                // Passes true explicitly. The via holder and the more bar call the same method
                // with its default argument.
                viewModel.onShowDetailViewClicked(true)
            }
        }

        detailsScroll = rootView.findViewById(R.id.details_scroll)
        expandedDetailsHolder = rootView.findViewById(R.id.job_expanded_details_holder)
        cardDivider = rootView.findViewById(R.id.card_div)
        timeIcon = rootView.findViewById(R.id.time_icon)
        addressPlateName = rootView.findViewById(R.id.drop_off_plate_name)
        addressPlateNameText = rootView.findViewById(R.id.drop_off_plate_name_text)

        surgeHolder = rootView.findViewById(R.id.surge)
        surgeAmount = rootView.findViewById(R.id.surge_amount)
        price = rootView.findViewById(R.id.price)
        priceHolder = rootView.findViewById(R.id.price_holder)
        etaAndPaymentHolder = rootView.findViewById(R.id.eta_and_payment_holder)
        etaHolder = rootView.findViewById(R.id.eta_holder)

        incentiveHolder = rootView.findViewById(R.id.incentive_holder)
        incentivePay = rootView.findViewById(R.id.incentive_amount)
        dividerIncentive = rootView.findViewById(R.id.incentive_divider)

        partIncentiveHolder = rootView.findViewById(R.id.part_incentive_holder)
        partIncentiveCount = rootView.findViewById(R.id.part_incentive_count)
        partIncentivePay = rootView.findViewById(R.id.part_incentive_amount)

        loading = rootView.findViewById(R.id.details_loading)

        hasViaHolder = rootView.findViewById(R.id.hasVias)
        hasViaHolder.apply {
            setOnClickListener {
                viewModel.onShowDetailViewClicked()
            }
        }

        passengerIcon = rootView.findViewById(R.id.passenger_icon)
        passengerText = rootView.findViewById(R.id.passenger_amount)
        highlyRatedPassenger = rootView.findViewById(R.id.passenger_good_icon)
        luggageIcon = rootView.findViewById(R.id.luggage_icon)
        luggageText = rootView.findViewById(R.id.luggage_amount)

        flightHolder = rootView.findViewById(R.id.flight_holder)
        flightStatus = rootView.findViewById(R.id.flight_status)
        flightNumber = rootView.findViewById(R.id.flight_number)
        flightTerminal = rootView.findViewById(R.id.flight_terminal)
        flightTime = rootView.findViewById(R.id.flight_time)

        penaltyTime = rootView.findViewById(R.id.penalty_time_mins)
        penaltyTimeDetail = rootView.findViewById(R.id.detail_penalty_time_mins)

        paymentTypeText = rootView.findViewById(R.id.payment_type)
        etaText = rootView.findViewById(R.id.etaText)
        distanceText = rootView.findViewById(R.id.distance)

        timerProgress = rootView.findViewById(R.id.timer_indicator)
        timerBar = rootView.findViewById(R.id.timer_bar)

        timerProgressDetail = rootView.findViewById(R.id.timer_indicator_detail)
        timerBarDetail = rootView.findViewById(R.id.timer_bar_detail)

        timerProgressEmpty = rootView.findViewById(R.id.timer_indicator_empty)
        timerBarEmpty = rootView.findViewById(R.id.timer_bar_empty)

        totalLabel = rootView.findViewById(R.id.total)

        swipeView = rootView.findViewById(R.id.swipe)
        // The drag card is the view the swipe layout moves. Swipe gestures apply to it, not to the
        // whole layout.
        swipeView.setViewToMove(rootView.findViewById<CardView>(R.id.drag_card))


        // The action code is forwarded unchanged and interpreted by the view model.
        swipeView.setOnActionsListener { action: Int ->
            viewModel.onSwipeAction(action)
        }

        jobActionHolder = rootView.findViewById(R.id.job_action_holder)

        pickupMarkerAddress = rootView.findViewById(R.id.pickupMarkerAddress)
        destinationMarkerAddress = rootView.findViewById(R.id.destinationMarkerAddress)

        // The pickup and destination markers share one layout with the same child ids. Each lookup
        // is scoped to its own container, so each side gets its own marker, address, eta and
        // loading views.
        pickupMarkerAddress.findViewById<View>(R.id.marker).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.pickup_off_marker_bg))

        destinationMarkerAddress.findViewById<View>(R.id.marker).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.drop_off_marker_bg))

        pickupMarkerAddressText = pickupMarkerAddress.findViewById(R.id.address)
        destinationMarkerAddressText = destinationMarkerAddress.findViewById(R.id.address)

        pickUpMarkerEtaHolder = pickupMarkerAddress.findViewById(R.id.eta)
        destinationMarkerEtaHolder = destinationMarkerAddress.findViewById(R.id.eta)

        pickUpMarkerDistance = pickupMarkerAddress.findViewById(R.id.marker_distance)
        destinationDistance = destinationMarkerAddress.findViewById(R.id.marker_distance)

        pickUpMarkerEta = pickupMarkerAddress.findViewById(R.id.marker_time)
        destinationEta = destinationMarkerAddress.findViewById(R.id.marker_time)

        pickUpEtaLoading = pickupMarkerAddress.findViewById(R.id.etaLoading)
        destinationEtaLoading = destinationMarkerAddress.findViewById(R.id.etaLoading)

        stagesList = rootView.findViewById(R.id.stops)
        stagesHolder = rootView.findViewById(R.id.stages_holder)
        jobDetailsList = rootView.findViewById(R.id.details_list)

        // Only assigned in landscape. In portrait, reading landscapeJobStages throws
        // UninitializedPropertyAccessException.
        if (UtilMethods.isLandscape()) {
            landscapeJobStages = rootView.findViewById(R.id.landscape_job_stages)
        }

        bottomDetailsHolder = rootView.findViewById(R.id.bottom_details_holder)

        mapHolder = rootView.findViewById(R.id.map_holder)

        superJobHolder = rootView.findViewById(R.id.super_job_holder)
        // Used only here to apply the meter padding, so they are not kept as fields.
        val acceptingBackground:View = rootView.findViewById(R.id.accepting_background)
        val rejectingBackground: View = rootView.findViewById(R.id.rejecting_background)

        // When the meter is shown, content is pushed down by the meter height. In landscape, the
        // super job holder is pushed right by the internal meter width instead, while the map
        // holder takes the top offset. The accept and reject backgrounds are offset from the top
        // in both orientations.
        if(UtilMethods.isMeterVisible()){
            if(UtilMethods.isLandscape()){
                mapHolder.setPadding(0, UtilMethods.getMeterHeight(rootView.context), 0, 0)
                superJobHolder.setPadding(UtilMethods.getInternalMeterWidth(), 0, 0, 0)
            }else{
                superJobHolder.setPadding(0, UtilMethods.getMeterHeight(rootView.context), 0, 0)
            }
            acceptingBackground.setPadding(0, UtilMethods.getMeterHeight(rootView.context), 0, 0)
            rejectingBackground.setPadding(0, UtilMethods.getMeterHeight(rootView.context), 0, 0)
        }

        // Must be assigned before the title, reject and mic lookups below, which search inside it.
        expandedDetails = rootView.findViewById(R.id.expanded_details)

        capabilitiesHolder = rootView.findViewById(R.id.more_bar)
        capabilitiesHolder.apply{
            setOnClickListener {
                viewModel.onShowDetailViewClicked()
            }
        }
        // In landscape the more bar is moved into the landscape details container. It has to be
        // removed from its current parent first, because addView throws if the child already has a
        // parent. Its click listener moves with it.
        if(UtilMethods.isLandscape()){
            val group = capabilitiesHolder.parent as ViewGroup
            group.removeView(capabilitiesHolder)
            val layout = rootView.findViewById<LinearLayout>(R.id.job_details_holder_lanscape)
            layout.addView(capabilitiesHolder)
        }

        detailsHolderTopCard = rootView.findViewById(R.id.details_holder_top_card)
        flexLayout = rootView.findViewById(R.id.flex_layout)

        setupStaggeredFlexLayout()


            titleTextBackground = rootView.findViewById(R.id.title_background)
            titleText = rootView.findViewById(R.id.offer_title)

            // These ids also occur in the main card. Scoping the lookup to expandedDetails
            // guarantees these fields hold that subtree's copies.
            titleTextBackgroundDetails = expandedDetails.findViewById(R.id.title_background)
            titleTextDetails = expandedDetails.findViewById(R.id.offer_title)

            rejectTextHolder = rootView.findViewById(R.id.rejectTextHolder)
            rejectArrows = rootView.findViewById(R.id.rejectArrows)

            rejectTextHolderDetails = expandedDetails.findViewById(R.id.rejectTextHolder)
            rejectArrowsDetails = expandedDetails.findViewById(R.id.rejectArrows)

            micHolder1 = rootView.findViewById(R.id.mic_holder)

            firstCircleMic1 = rootView.findViewById(R.id.first_circle)
            secondCircleMic1 = rootView.findViewById(R.id.second_circle)

            // Second mic indicator, inside the expanded details. The pulse runnable animates both
            // indicators together.
            micHolder2 = expandedDetails.findViewById(R.id.mic_holder)

            firstCircleMic2 = expandedDetails.findViewById(R.id.first_circle)
            secondCircleMic2 = expandedDetails.findViewById(R.id.second_circle)

            voiceAcceptingText = rootView.findViewById(R.id.acceptingText)
            voiceAcceptingDots = rootView.findViewById(R.id.acceptingDot)
            voiceAcceptingTimerBarHolder = rootView.findViewById(R.id.accepting_timer_bar)
            voiceAcceptingTimerBar = rootView.findViewById(R.id.accepting_timer_indicator)
            voiceAcceptingInfoHolder = rootView.findViewById(R.id.accepting_info_holder)
            voiceAcceptingHolder = rootView.findViewById(R.id.accept_voice_root)
            // A tap anywhere on the voice accepting overlay cancels the voice command. The
            // rejecting overlay below does the same.
            voiceAcceptingHolder.apply {
                setOnClickListener {
                    viewModel.onCancelVoiceCommandClicked()
                }
            }

            voiceRejectingText = rootView.findViewById(R.id.rejectingText)
            voiceRejectingDots = rootView.findViewById(R.id.rejectingDot)
            voiceRejectingTimerBarHolder = rootView.findViewById(R.id.rejecting_timer_bar)
            voiceRejectingTimerBar = rootView.findViewById(R.id.rejecting_timer_indicator)
            voiceRejectingInfoHolder = rootView.findViewById(R.id.rejecting_info_holder)
            voiceRejectingHolder = rootView.findViewById(R.id.reject_voice_root)
            voiceRejectingHolder.apply {
                setOnClickListener {
                    viewModel.onCancelVoiceCommandClicked()
                }
            }


            challengeTitle = rootView.findViewById(R.id.challenge_title)
            challengeProgress = rootView.findViewById(R.id.challenge_progress)
            challengeTotal = rootView.findViewById(R.id.challenge_total)
            challengeIconList = rootView.findViewById(R.id.iconList)
            challengeHolder = rootView.findViewById(R.id.challenge_holder)
            challengeInnerHolder = rootView.findViewById(R.id.challenge_inner_holder)

            superJobHolder = rootView.findViewById(R.id.super_job_holder)
            superJobHolderImage = rootView.findViewById(R.id.perk_image)
            //dispatch source
            dispatchSourceHolder = rootView.findViewById(R.id.dispatch_source)
            dispatchSourceText = rootView.findViewById(R.id.dispatch_source_text)

            // Setting up stuff in detail pricing card
            detailPriceCard = rootView.findViewById(R.id.details_price_card)
            // The detail card's own more bar is always hidden here. Only the main card's more bar,
            // capabilitiesHolder, gets a click listener.
            detailPriceCard.findViewById<View>(R.id.more_bar).visibility = View.GONE

            priceHolderDetail = detailPriceCard.findViewById(R.id.price_holder)
            surgeHolderDetail = detailPriceCard.findViewById(R.id.surge)
            surgeAmountDetail = detailPriceCard.findViewById(R.id.surge_amount)
            priceDetail = detailPriceCard.findViewById(R.id.price)

            etaHolderDetail = detailPriceCard.findViewById(R.id.eta_holder)

            incentiveHolderDetail = detailPriceCard.findViewById(R.id.incentive_holder)
            incentivePayDetail = detailPriceCard.findViewById(R.id.incentive_amount)
            dividerIncentiveDetail = detailPriceCard.findViewById(R.id.incentive_divider)

            etaAndPaymentHolderDetail = detailPriceCard.findViewById(R.id.eta_and_payment_holder)

            challengeTitleDetail = detailPriceCard.findViewById(R.id.challenge_title)
            challengeProgressDetail = detailPriceCard.findViewById(R.id.challenge_progress)
            challengeTotalDetail = detailPriceCard.findViewById(R.id.challenge_total)
            challengeIconListDetail = detailPriceCard.findViewById(R.id.iconList)
            challengeHolderDetail = detailPriceCard.findViewById(R.id.challenge_holder)
            challengeInnerHolderDetail = detailPriceCard.findViewById(R.id.challenge_inner_holder)

            partIncentiveHolderDetail = detailPriceCard.findViewById(R.id.part_incentive_holder)
            partIncentiveCountDetail = detailPriceCard.findViewById(R.id.part_incentive_count)
            partIncentivePayDetail = detailPriceCard.findViewById(R.id.part_incentive_amount)

            cardDividerDetail = detailPriceCard.findViewById(R.id.card_div)

            paymentTypeTextDetail = detailPriceCard.findViewById(R.id.payment_type)

            totalLabelDetail = detailPriceCard.findViewById(R.id.total)

            distanceTextDetail = detailPriceCard.findViewById(R.id.distance)
            etaTextDetail = detailPriceCard.findViewById(R.id.etaText)

            timeIconDetail = detailPriceCard.findViewById(R.id.time_icon)

        // Pulses both mic indicators and reschedules itself
        runnableMicAnim = Runnable {
            // Both circles start together. The outer one takes 600 ms and the inner one 300 ms.
            circleAnimate(firstCircleMic1, 600)
            circleAnimate(secondCircleMic1, 300)

            circleAnimate(firstCircleMic2, 600)
            circleAnimate(secondCircleMic2, 300)
            // Reposting after 900 ms leaves the longer 600 ms pulse at rest for 300 ms, and the
            // shorter pulse for 600 ms, before the next pass.
            runnableMicAnim?.let { handlerAnimation.postDelayed(it, 900) }
        }

    }

    /**
     * Grows the view to 1.6x while fading it to fully transparent. The end action restores scale 1
     * and alpha 1 so the next pulse starts from full size. Without the reset, the next call would
     * animate from 1.6 and 0 to the same values and show nothing. If the animation is cancelled,
     * the end action does not run and the view stays scaled and faded.
     */
    private fun circleAnimate(circleView: View, duration: Long){
        circleView.animate()
            .scaleX(1.6f)
            .scaleY(1.6f)
            .alpha(0f)
            .setDuration(duration)
            .withEndAction {
                circleView.scaleX = 1f
                circleView.scaleY = 1f
                circleView.alpha = 1f
            }
    }

}
