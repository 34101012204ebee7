package com.ralvirex.driverapp.fragment.jobOffer

import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.JobDetailsStagesAdapter
import com.ralvirex.driverapp.adapter.OfferDetailsAdapter
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.RalvirexMessenger
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.view.JobOfferSwipeLayout
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider
import com.ralvirex.driverapp.viewmodel.jobOffer.JobOfferViewModel
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Circle
import java.util.UUID

class JobOfferFragment : BaseFragment(), ContextProvider, OnMapReadyCallback, RetryProvider {

    // Header
    private var loading: ProgressBar? = null
    private var titleText: TextView? = null
    private var titleTextDetails: TextView? = null

    // Reject arrows
    private var rejectArrowsDetails: View? = null
    private var rejectArrows: View? = null

    // Arrow Text holders
    private var rejectTextHolder: View? = null
    private var rejectTextHolderDetails: View? = null

    // Bottom Main Body
    private var bottomDetailsHolder: View? = null
    private var expandedDetailsHolder: View? = null
    private var expandedDetails: View? = null
    private var mapHolder: View? = null
    private var mapViewGroup: View? = null
    private var titleTextBackground: View? = null
    private var titleTextBackgroundDetails: View? = null
    private var flexLayout: View? = null

    // Swipe  View
    private var swipeView: JobOfferSwipeLayout? = null
    private var detailsButton: CardView? = null
    private var mapButton: CardView? = null

    // Swipe timer
    private var timerBar: View? = null
    private var timerBarEmpty: View? = null
    private var timerProgress: View? = null
    private var timerProgressEmpty: View? = null
    private var timerBarDetail: ViewGroup? = null
    private var timerProgressDetail: View? = null

    // Details holder
    private var detailsScroll: View? = null
    private var detailsHolderTopCard: View? = null

    // Stages List
    private var stagesHolder: View? = null
    private var stagesList: LinearLayout? = null
    /**
     * The adapters are created with the fragment and outlive each view created in onCreateView.
     */
    private val stageAdapter: JobDetailsStagesAdapter = JobDetailsStagesAdapter()
    private var landscapeJobStages: LinearLayout? = null
    private val offerDetailsAdapterLandscape: JobDetailsStagesAdapter = JobDetailsStagesAdapter()
    private var jobDetailsList: LinearLayout? = null

    // Price
    private var priceHolder: View? = null
    private var priceHolderDetail: View? = null
    private var totalLabel: TextView? = null
    private var totalLabelDetail: TextView? = null
    private var price: TextView? = null
    private var priceDetail: TextView? = null
    private var detailPriceCard: View? = null

    // Passenger details
    private var passengerIcon: View? = null
    private var passengerText: TextView? = null
    private var capabilitiesHolder: View? = null

    // Time details
    private var timeIcon: View? = null
    private var etaText: TextView? = null
    private var etaHolder: View? = null

    private var timeIconDetail: View? = null
    private var etaTextDetail: TextView? = null
    private var etaHolderDetail: View? = null

    // - Split eta and payment type
    private var etaAndPaymentHolder: View? = null
    private var etaAndPaymentHolderDetail: View? = null

    // Luggage details
    private var luggageIcon: View? = null
    private var luggageText: TextView? = null

    // Distance details
    private var distanceText: TextView? = null
    private var distanceTextDetail: TextView? = null

    // Flight details
    private var flightHolder: View? = null
    private var flightNumber: TextView? = null
    private var flightStatus: TextView? = null
    private var flightTerminal: TextView? = null
    private var flightTime: TextView? = null

    // Super job icon
    private var superJobHolder: View? = null
    private var superJobHolderImage: ImageView? = null
    private var highlyRatedPassenger: View? = null

    // Surge
    private var surgeHolder: View? = null
    private var surgeAmount: TextView? = null
    private var surgeHolderDetail: View? = null
    private var surgeAmountDetail: TextView? = null

    // PartIncentive Pay
    private var partIncentiveHolder: View? = null
    private var partIncentivePay: TextView? = null
    private var partIncentiveCount: TextView? = null

    private var partIncentiveHolderDetail: View? = null
    private var partIncentivePayDetail: TextView? = null
    private var partIncentiveCountDetail: TextView? = null

    // Incentive Pay
    private var incentiveHolder: View? = null
    private var incentivePay: TextView? = null

    private var incentiveHolderDetail: View? = null
    private var incentivePayDetail: TextView? = null

    // Tariff Challange
    private var challengeHolder: View? = null
    private var challengeTitle: TextView? = null
    private var challengeProgress: TextView? = null
    private var challengeTotal: TextView? = null
    private var challengeInnerHolder: View? = null
    private var challengeIconList: RecyclerView? = null
    private val offerDetailsAdapter: OfferDetailsAdapter = OfferDetailsAdapter()

    private var challengeHolderDetail: View? = null
    private var challengeTitleDetail: TextView? = null
    private var challengeProgressDetail: TextView? = null
    private var challengeTotalDetail: TextView? = null
    private var challengeInnerHolderDetail: View? = null
    private var challengeIconListDetail: RecyclerView? = null

    // Incentive Text
    private var dividerIncentive: View? = null
    private var dividerIncentiveDetail: View? = null

    private var cardDivider: View? = null
    private var cardDividerDetail: View? = null

    // paymentType
    private var paymentTypeText: TextView? = null
    private var paymentTypeTextDetail: TextView? = null

    // Voice accept/reject buttons
    private var voiceAcceptingHolder: View? = null
    private var voiceAcceptingDots: View? = null
    private var voiceAcceptingText: TextView? = null
    private var voiceRejectingHolder: View? = null
    private var voiceRejectingDots: View? = null
    private var voiceRejectingText: TextView? = null

    // Voice accept/reject top text
    private var voiceAcceptingInfoHolder: View? = null
    private var voiceRejectingInfoHolder: View? = null

    // Voice accept/reject bar
    private var voiceAcceptingTimerBar: View? = null
    private var voiceAcceptingTimerBarHolder: View? = null
    private var voiceRejectingTimerBar: View? = null
    private var voiceRejectingTimerBarHolder: View? = null

    // Voice accept/reject actions holder
    private var jobActionHolder: View? = null

    private var hasViaHolder: View? = null

    // Penalty holder
    private var penaltyTime: TextView? = null
    private var penaltyTimeDetail: TextView? = null

    // Map
    private lateinit var rootView: View
    private var dispatchSourceText: TextView? = null
    private var dispatchSourceHolder: View? = null
    private var pickUpEtaLoading: View? = null
    private var pickupAddressPoint: Point? = null
    private var destinationAddressPoint: Point? = null

    private var pickupMarkerAddressText: TextView? = null
    private var destinationMarkerAddressText: TextView? = null
    private var addressPlateName: View? = null
    private var addressPlateNameText: TextView? = null

    private var pickupMarkerAddress: View? = null
    private var destinationMarkerAddress: View? = null
    private var pickUpMarkerEtaHolder: View? = null
    private var destinationMarkerEtaHolder: View? = null
    private var pickUpMarkerEta: TextView? = null
    private var pickUpMarkerDistance: TextView? = null
    private var destinationDistance: TextView? = null
    private var destinationEta: TextView? = null
    private var destinationEtaLoading: View? = null

    private var mapView: GoogleMap? = null
    private var supportMapFragment: SupportMapFragment? = null
    private var lastPulseAnimator: ValueAnimator? = null

    // Microphone animation
    private var micHolder1: View? = null
    private var secondCircleMic1: View? = null
    private var firstCircleMic1: View? = null
    private var micHolder2: View? = null
    private var secondCircleMic2: View? = null
    private var firstCircleMic2: View? = null
    /**
     * The handler is bound to the main looper, so mic animation steps run on the UI thread.
     */
    private var handlerAnimation: Handler = Handler(Looper.getMainLooper())
    private var runnableMicAnim: Runnable? = null
    private var lastUserCircleFade: Circle? = null
    private var lastUserCircleSolid: Circle? = null

/** View Model. */
private lateinit var viewModel: JobOfferViewModel

/** Layout inflater. */
private var inflater: LayoutInflater? = null

/**
 * On create view.
 *
 * @param inflater           inflater
 * @param container          container
 * @param savedInstanceState savedInstanceState
 * @return View
 */
override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
): View {
    // The view from the base class is not used; this fragment returns its own inflated layout.
    super.onCreateView(inflater, container, savedInstanceState)
    /* Init view model */
    viewModel = ViewModelProvider(this)[JobOfferViewModel::class.java]
    // The fragment arguments, including PARAM_BOOKING_ID and PARAM_FOLLOW_ON_BOOKING, are handed
    // over before the view model observes the lifecycle.
    viewModel.arguments = this.arguments
    viewModel.setContextProvider(this)
    viewModel.retryProvider = this
    // Registering as a lifecycle observer lets the view model react to this fragment's start, stop
    // and destroy without explicit calls from here.
    lifecycle.addObserver(viewModel)

    // The inflater is kept so views can be inflated after onCreateView returns.
    this.inflater = inflater

    /* Init layout */
    rootView = inflater.inflate(R.layout.fragment_job_offer, container, false)

    // setupViews runs before the map and the observers, so those steps run after the view fields
    // are assigned.
    setupViews()
    setupMap()
    setupObservers()

    return rootView
}

override fun onStart() {
    super.onStart()
    // The status bar is made transparent while this screen is visible.
    requireActivity().window.statusBarColor = Color.TRANSPARENT
}

override fun onStop() {
    super.onStop()
    // The same colour is set again on stop, so leaving this screen keeps the status bar
    // transparent. Nothing here restores an earlier colour.
    requireActivity().window.statusBarColor = Color.TRANSPARENT
}

override fun onDestroy() {
    super.onDestroy()
    // The map is cleared and released so the destroyed fragment no longer holds the GoogleMap.
    mapView?.clear()
    mapView = null
    // The map fragment's onDestroy is called directly here, in addition to its own lifecycle.
    supportMapFragment?.onDestroy()
    // A pending mic animation step is removed from the main-looper queue so it cannot run after
    // the fragment is destroyed.
    runnableMicAnim?.let { handlerAnimation.removeCallbacks(it) }
    runnableMicAnim = null
    // Only the reference is dropped here. The animator is not cancelled in this method.
    lastPulseAnimator = null
}

companion object {
    /**
     * Zoom level passed to the map camera. A larger number means closer in.
     */
    private const val DEFAULT_MAP_ZOOM = 14f
    const val PARAM_BOOKING_ID = "Booking_Id"
    const val PARAM_FOLLOW_ON_BOOKING = "Follow_On_Booking"

    /**
     * These pixel sizes are computed once, when the companion object is first used, and are not
     * recomputed on a later configuration change.
     */
    private val MARKER_PADDING = UtilMethods.getDPToPixels(30)
    private val MARKER_EDGE = UtilMethods.getDPToPixels(8)

    /**
     * Left-side margin for marker labels, at 60dp. It is wider than the 30dp MARKER_PADDING.
     */
    private val LEFT_MARKER_EDGE = UtilMethods.getDPToPixels(60)
}

/**
 * Gets root view.
 *
 * @return the root view
 */
override fun getRootView(): View? {
    // rootView is lateinit, so calling this before onCreateView throws
    // UninitializedPropertyAccessException.
    return rootView
}

/**
 * Writes to log.
 *
 * @param msg msg
 */
override fun log(msg: String?) {
    MainApplication.log(msg)
}

/**
 * Gets booking id.
 *
 * @return the booking id
 */
fun getBookingId(): Long? {
    // viewModel is lateinit, so this throws if called before onCreateView. A null result means the
    // view model holds no booking id.
    return viewModel.bookingId
}

override fun retry(response: WebAPIConnection.ResponseObject, uuid: UUID) {
    // The qualifier selects the default body from RetryProvider. It is needed because this class
    // has several supertypes.
    super<RetryProvider>.retry(response, uuid)
}

override fun retry(response: RalvirexMessenger.ResponseObject, uuid: UUID) {
    // Same delegation as above, for the messenger response type.
    super<RetryProvider>.retry(response, uuid)
}
}
