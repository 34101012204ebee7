/*
 * Drives the job offer screen. onCreateView binds a JobOfferViewModel to the fragment and inflates
 * the layout. setupViews looks up every widget, setupMap starts loading the map, and
 * setupObservers then wires the LiveData observers that write into those widgets. Observers push
 * each value into both the compact card and the expanded copy, and several then re-run
 * checkDetailsCards, checkIfEmpty or setupStaggeredFlexLayout so the summary cards, the title
 * banner and the two-column grid match what is visible. Once onMapReady has locked and styled the
 * map, the location, route and marker observers draw onto it, and setupMarkersOnMap keeps the
 * floating address labels pinned to pickup and destination on each camera move. A self-reposting
 * runnable and an endless ValueAnimator animate the mic icons and the location pulse until
 * onDestroy stops them.
 */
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
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.ralvirex.driverapp.adapter.incentive.ChallengeJobIconsAdapter
import com.ralvirex.driverapp.businesslogic.jobhistory.models.GhostJob
import com.ralvirex.driverapp.util.loadImage
import android.view.animation.DecelerateInterpolator
import androidx.core.view.doOnLayout
import com.google.android.flexbox.FlexboxLayout
import com.google.android.gms.maps.model.LatLng
import android.widget.FrameLayout
import androidx.core.graphics.ColorUtils
import com.ralvirex.driverapp.data.FlightStats.FlightContent
import com.ralvirex.driverapp.data.FlightStats.FlightStatus
import com.ralvirex.driverapp.data.Route
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolylineOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.text.DateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.Gravity
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.doOnNextLayout
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.util.UtilMethods.asLocation
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions

/**
 * Screen for a single job offer. The compact card and the expanded details view hold their own
 * copies of most widgets, so many fields come in pairs, with the second copy ending in Detail or
 * Details. Observers write the same value to both so the two cards stay in step.
 */
class JobOfferFragment : BaseFragment(), ContextProvider, OnMapReadyCallback, RetryProvider {

    // Header
    private lateinit var loading: ProgressBar
    /**
     * Offer title on the compact card. checkIfEmpty shows it only when none of the four sections
     * is visible or the offer is a follow-on booking, and hides it otherwise.
     */
    private lateinit var titleText: TextView
    private lateinit var titleTextDetails: TextView

    // Reject arrows
    private lateinit var rejectArrowsDetails: View
    private lateinit var rejectArrows: View

    // Arrow Text holders
    private lateinit var rejectTextHolder: View
    private lateinit var rejectTextHolderDetails: View

    // Bottom Main Body
    private lateinit var bottomDetailsHolder: View
    //Landscape Expanded view views
    private lateinit var expandedDetailsHolder: View
    //Card - Displayed in expanded slide
    private lateinit var expandedDetails: View
    /**
     * Container of the map. In landscape with the meter visible it is padded down by the meter
     * height, and updateMarkerForPoint uses its width as the right edge when clamping address
     * labels.
     */
    private lateinit var mapHolder: View
    private lateinit var mapViewGroup: View
    /**
     * Backing behind the compact title. onMapReady uses its laid-out height as the map's top
     * padding, and checkIfEmpty switches it between the gradient drawable and transparent.
     */
    internal lateinit var titleTextBackground: View
    /**
     * Title backing inside the expanded card. setupStaggeredFlexLayout waits for it to be laid out
     * before padding the details scroll.
     */
    internal lateinit var titleTextBackgroundDetails: View
    // May be absent from the layout, so it is kept nullable
    private var flexLayout: View? = null

    // Swipe  View
    private lateinit var swipeView: JobOfferSwipeLayout
    private lateinit var detailsButton: CardView
    private lateinit var mapButton: CardView

    // Swipe timer
    private lateinit var timerBar: View
    /**
     * Third countdown track. checkDetailsCards shows it only while the top price card is hidden,
     * so a countdown stays on screen either way.
     */
    private lateinit var timerBarEmpty: View
    /**
     * Filled part of the compact countdown. Its tag holds the timer maximum written by the
     * setTimerMax observer, and setTimerProgress reads the maximum for all three bars from this
     * tag alone.
     */
    private lateinit var timerProgress: View
    private lateinit var timerProgressEmpty: View
    private lateinit var timerBarDetail: ViewGroup
    private lateinit var timerProgressDetail: View

    // Details holder
    internal lateinit var detailsScroll: View
    /**
     * Card holding the ETA/payment, price, surge and part incentive rows of the compact view.
     * checkDetailsCards hides it when none of those rows is visible, and it is one of the four
     * sections placed by setupStaggeredFlexLayout and counted by checkIfEmpty.
     */
    private lateinit var detailsHolderTopCard: View

    // Stages List
    private lateinit var stagesHolder: View
    private lateinit var stagesList: LinearLayout
    /**
     * The adapters are created with the fragment and outlive each view created in onCreateView.
     * Each list gets its own adapter instance, including the two of the same type, so building one
     * layout never touches the other.
     */
    private val stageAdapter: JobDetailsStagesAdapter = JobDetailsStagesAdapter()
    /**
     * Assigned only in landscape, so every read must stay behind UtilMethods.isLandscape();
     * reading the uninitialised lateinit in portrait throws.
     */
    private lateinit var landscapeJobStages: LinearLayout
    private val offerDetailsAdapterLandscape: JobDetailsStagesAdapter = JobDetailsStagesAdapter()
    private lateinit var jobDetailsList: LinearLayout

    // Price
    private lateinit var priceHolder: View
    private lateinit var priceHolderDetail: View
    private lateinit var totalLabel: TextView
    private lateinit var totalLabelDetail: TextView
    private lateinit var price: TextView
    private lateinit var priceDetail: TextView
    private lateinit var detailPriceCard: View

    // Passenger details
    private lateinit var passengerIcon: View
    private lateinit var passengerText: TextView
    private lateinit var capabilitiesHolder: View

    // Time details
    private lateinit var timeIcon: View
    private lateinit var etaText: TextView
    private lateinit var etaHolder: View

    private lateinit var timeIconDetail: View
    private lateinit var etaTextDetail: TextView
    private lateinit var etaHolderDetail: View

    // - Split eta and payment type
    private lateinit var etaAndPaymentHolder: View
    private lateinit var etaAndPaymentHolderDetail: View

    // Luggage details
    private lateinit var luggageIcon: View
    private lateinit var luggageText: TextView

    // Distance details
    private lateinit var distanceText: TextView
    private lateinit var distanceTextDetail: TextView

    // Flight details
    private lateinit var flightHolder: View
    private lateinit var flightNumber: TextView
    private lateinit var flightStatus: TextView
    private lateinit var flightTerminal: TextView
    private lateinit var flightTime: TextView

    // Super job icon
    private lateinit var superJobHolder: View
    private lateinit var superJobHolderImage: ImageView
    private lateinit var highlyRatedPassenger: View

    // Surge
    private lateinit var surgeHolder: View
    private lateinit var surgeAmount: TextView
    private lateinit var surgeHolderDetail: View
    private lateinit var surgeAmountDetail: TextView

    // PartIncentive Pay
    private lateinit var partIncentiveHolder: View
    private lateinit var partIncentivePay: TextView
    private lateinit var partIncentiveCount: TextView

    private lateinit var partIncentiveHolderDetail: View
    private lateinit var partIncentivePayDetail: TextView
    private lateinit var partIncentiveCountDetail: TextView

    // Incentive Pay
    private lateinit var incentiveHolder: View
    private lateinit var incentivePay: TextView

    private lateinit var incentiveHolderDetail: View
    private lateinit var incentivePayDetail: TextView

    // Tariff Challange
    private lateinit var challengeHolder: View
    //Views
    private lateinit var challengeTitle: TextView
    private lateinit var challengeProgress: TextView
    private lateinit var challengeTotal: TextView
    private lateinit var challengeInnerHolder: View
    private lateinit var challengeIconList: RecyclerView
    /**
     * Builds the rows of jobDetailsList each time the jobDetails observer fires.
     */
    private val offerDetailsAdapter: OfferDetailsAdapter = OfferDetailsAdapter()

    private lateinit var challengeHolderDetail: View
    private lateinit var challengeTitleDetail: TextView
    private lateinit var challengeProgressDetail: TextView
    private lateinit var challengeTotalDetail: TextView
    private lateinit var challengeInnerHolderDetail: View
    private lateinit var challengeIconListDetail: RecyclerView

    // Incentive Text
    private lateinit var dividerIncentive: View
    private lateinit var dividerIncentiveDetail: View

    /**
     * Divider between the main price rows and the part incentive row. Both the
     * setIncentiveHolderVisible observer and checkDetailsCards set it, each by its own rule, and
     * whichever runs last decides.
     */
    private lateinit var cardDivider: View
    private lateinit var cardDividerDetail: View

    // paymentType
    private lateinit var paymentTypeText: TextView
    private lateinit var paymentTypeTextDetail: TextView

    // Voice accept/reject buttons
    private lateinit var voiceAcceptingHolder: View
    /**
     * Hidden, together with the accepting timer bar and info row, once the
     * jobAcceptedViaVoiceCommand observer fires.
     */
    private lateinit var voiceAcceptingDots: View
    //voice acceptance
    //Voice commands
    private lateinit var voiceAcceptingText: TextView
    private lateinit var voiceRejectingHolder: View
    private lateinit var voiceRejectingDots: View
    private lateinit var voiceRejectingText: TextView

    // Voice accept/reject top text
    private lateinit var voiceAcceptingInfoHolder: View
    private lateinit var voiceRejectingInfoHolder: View

    // Voice accept/reject bar
    private lateinit var voiceAcceptingTimerBar: View
    /**
     * Track whose width setVoiceCommandTimerProgress scales the accepting fill against; the
     * rejecting pair below works the same way.
     */
    private lateinit var voiceAcceptingTimerBarHolder: View
    private lateinit var voiceRejectingTimerBar: View
    private lateinit var voiceRejectingTimerBarHolder: View

    // Voice accept/reject actions holder
    internal lateinit var jobActionHolder: View

    /**
     * Shown when the offer has vias; tapping it calls onShowDetailViewClicked with its default
     * argument, the same as the capabilities bar.
     */
    private lateinit var hasViaHolder: View

    // Penalty holder
    private lateinit var penaltyTime: TextView
    private lateinit var penaltyTimeDetail: TextView

    // Map
    private lateinit var rootView: View
    private lateinit var dispatchSourceText: TextView
    //dispatch source
    private lateinit var dispatchSourceHolder: View
    /**
     * Spinner inside the pickup label, hidden as soon as either the pickup duration or the pickup
     * distance arrives.
     */
    private lateinit var pickUpEtaLoading: View
    /**
     * Offset in pixels from the pickup's screen point to its label, recomputed by
     * setupMarkerPoints. It is null until that first runs, and updateMarkerForPoint leaves the
     * label alone while it is null.
     */
    private var pickupAddressPoint: Point? = null
    /**
     * Same offset for the destination label. setupMarkerPoints does not change it when the journey
     * has no destination.
     */
    private var destinationAddressPoint: Point? = null

    private lateinit var pickupMarkerAddressText: TextView
    private lateinit var destinationMarkerAddressText: TextView
    private lateinit var addressPlateName: View
    private lateinit var addressPlateNameText: TextView

    //Markers views
    private lateinit var pickupMarkerAddress: View
    private lateinit var destinationMarkerAddress: View
    /**
     * Pickup label's ETA section, toggled by the second flag of setEtaHolderVisible; the
     * destination one uses the third flag.
     */
    private lateinit var pickUpMarkerEtaHolder: View
    private lateinit var destinationMarkerEtaHolder: View
    private lateinit var pickUpMarkerEta: TextView
    private lateinit var pickUpMarkerDistance: TextView
    private lateinit var destinationDistance: TextView
    private lateinit var destinationEta: TextView
    private lateinit var destinationEtaLoading: View

    //Map
    private var mapView: GoogleMap? = null
    private var supportMapFragment: SupportMapFragment? = null
    /**
     * The single running pulse animator. addPulsatingEffect cancels it before starting another, so
     * only one listener updates the circles at a time.
     */
    private var lastPulseAnimator: ValueAnimator? = null

    // Microphone animation
    private lateinit var micHolder1: View
    private lateinit var secondCircleMic1: View
    private lateinit var firstCircleMic1: View
    /**
     * Mic indicator inside the expanded card, pulsed by the same runnable and shown or hidden
     * together with micHolder1.
     */
    private lateinit var micHolder2: View
    private lateinit var secondCircleMic2: View
    private lateinit var firstCircleMic2: View
    /**
     * The handler is bound to the main looper, so mic animation steps run on the UI thread, where
     * view animations must start.
     */
    private var handlerAnimation: Handler = Handler(Looper.getMainLooper())
    /**
    * The pulse runnable reposts itself only while this field is non-null. Setting it to null ends
    * the loop after at most one more pass.
    */
    //Used for voice command icon animation
    private var runnableMicAnim: Runnable? = null
    /**
     * Expanding ring of the location pulse. It is created on the first animation frame once the
     * map exists, and is moved, not recreated, when a later location arrives.
     */
    private var lastUserCircleFade: Circle? = null
    /**
     * Circle fixed at 250 m whose fill grows more opaque as the ring fades, so together they keep
     * the colour's full alpha.
     */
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
    super.onCreateView(inflater, container, savedInstanceState)
    /* Init view model */
    viewModel = ViewModelProvider(this)[JobOfferViewModel::class.java]
    // Fragment arguments go to the view model before it gets the context and retry providers and
    // before any observer is registered below.
    viewModel.arguments = this.arguments
    viewModel.setContextProvider(this)
    viewModel.setRetryProvider(this)
    // The view model observes the fragment lifecycle, not the view lifecycle, so it keeps
    // receiving events across view recreation.
    lifecycle.addObserver(viewModel)

    this.inflater = inflater

    /* Init layout */
    rootView = inflater.inflate(R.layout.fragment_job_offer, container, false)

    // setupMap hides marker views that setupViews assigns, and the observers write into views from
    // both, so setupObservers must come last.
    setupViews()
    setupMap()
    setupObservers()

    return rootView
}

override fun onStart() {
    super.onStart()
    // Makes the status bar transparent each time the fragment starts; onStop writes the same
    // value.
    requireActivity().window.statusBarColor = Color.TRANSPARENT
}

override fun onStop() {
    super.onStop()
    requireActivity().window.statusBarColor = Color.TRANSPARENT
}

override fun onDestroy() {
    super.onDestroy()
    // Clears every circle, marker and polyline and drops the map reference, so any later safe call
    // on mapView does nothing.
    mapView?.clear()
    mapView = null
    supportMapFragment?.onDestroy()
    // Pending mic posts are removed and the field cleared, so a pass that is already running finds
    // null and does not repost.
    runnableMicAnim?.let { handlerAnimation.removeCallbacks(it) }
    runnableMicAnim = null
    // The endless pulse is cancelled, so it stops drawing and no longer holds this fragment.
    lastPulseAnimator?.cancel()
    lastPulseAnimator = null
}

companion object {
    private const val DEFAULT_MAP_ZOOM = 14f
    const val PARAM_BOOKING_ID = "Booking_Id"
    const val PARAM_FOLLOW_ON_BOOKING = "Follow_On_Booking"

    /**
     * Label clamping margins, converted from dp to pixels once when the companion is initialised.
     * MARKER_PADDING is slack around the edge, LEFT_MARKER_EDGE the minimum left position, and
     * MARKER_EDGE the space kept free at the right; updateMarkerForPoint applies them.
     */
    private val MARKER_PADDING = UtilMethods.dpToPx(20).toFloat()
    private val LEFT_MARKER_EDGE = UtilMethods.dpToPx(28).toFloat()
    private val MARKER_EDGE = UtilMethods.dpToPx(35).toFloat()
}

/**
 * Gets root view.
 *
 * @return the root view
 */
override fun getRootView(): View? {
    // Part of ContextProvider. Although the return type is nullable, reading the lateinit before
    // onCreateView throws rather than returning null.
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
    // Delegates to the view model, so it is valid only after onCreateView has created it; an
    // earlier call throws on the uninitialised lateinit.
    return viewModel.getBookingId()
}

/**
 * Both UUID overloads call RetryProvider's own implementation through the qualified super call,
 * which names the interface whose body is used.
 */
override fun retry(response: WebAPIConnection.ResponseObject, uuid: UUID) {
    super<RetryProvider>.retry(response, uuid)
}

override fun retry(response: RalvirexMessenger.ResponseObject, uuid: UUID) {
    super<RetryProvider>.retry(response, uuid)
}


    /**
     * Looks up every widget of a newly created view and wires click and swipe listeners to the
     * view model. Compact card widgets are found from rootView, while the Detail copies are
     * searched inside expandedDetails or detailPriceCard, which reuse the same ids; a lookup from
     * rootView returns only one of the same-id copies. It also applies meter padding, moves the
     * capabilities bar in landscape and builds the mic pulse runnable without starting it.
     */
    private fun setupViews(){

        //map
        mapButton = rootView.findViewById(R.id.map_button)
        mapButton.apply {
            setOnClickListener {
                viewModel.onShowMapViewClicked()
            }
        }

        // The details button passes true to onShowDetailViewClicked, while the via holder and
        // capabilities bar call it with the parameter's default.
        detailsButton = rootView.findViewById(R.id.details_button)
        detailsButton.apply {
            setOnClickListener {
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
        // The drag card is handed to the swipe layout as viewToMove. Swipe results come back as an
        // Int action code, which is passed unchanged to onSwipeAction.
        swipeView.viewToMove = rootView.findViewById<CardView>(R.id.drag_card)


        swipeView.setOnActionsListener { action: Int ->
            viewModel.onSwipeAction(action)
        }

        jobActionHolder = rootView.findViewById(R.id.job_action_holder)

        pickupMarkerAddress = rootView.findViewById(R.id.pickupMarkerAddress)
        destinationMarkerAddress = rootView.findViewById(R.id.destinationMarkerAddress)

        // Both address labels carry views with the same ids, so each label's marker strip is
        // coloured here and its inner views are then found inside that label, not from rootView.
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

        if (UtilMethods.isLandscape()) {
            landscapeJobStages = rootView.findViewById(R.id.landscape_job_stages)
        }

        bottomDetailsHolder = rootView.findViewById(R.id.bottom_details_holder)

        mapHolder = rootView.findViewById(R.id.map_holder)

        superJobHolder = rootView.findViewById(R.id.super_job_holder)
        val acceptingBackground:View = rootView.findViewById(R.id.accepting_background)
        val rejectingBackground: View = rootView.findViewById(R.id.rejecting_background)

        // With the meter showing, its space is reserved. In landscape the map is pushed down by
        // the meter height and the super job banner is padded from the left by the meter width. In
        // portrait the banner is pushed down instead. The voice accept and reject backgrounds are
        // pushed down in both orientations.
        if(UtilMethods.isMeterVisible){
            if(UtilMethods.isLandscape()){
                mapHolder.setPadding(0, UtilMethods.getMeterHeight(rootView.context), 0, 0)
                superJobHolder.setPadding(UtilMethods.getInternalMeterWidth(), 0, 0, 0)
            }else{
                superJobHolder.setPadding(0, UtilMethods.getMeterHeight(rootView.context), 0, 0)
            }
            acceptingBackground.setPadding(0, UtilMethods.getMeterHeight(rootView.context), 0, 0)
            rejectingBackground.setPadding(0, UtilMethods.getMeterHeight(rootView.context), 0, 0)
        }

        expandedDetails = rootView.findViewById(R.id.expanded_details)

        capabilitiesHolder = rootView.findViewById(R.id.more_bar)
        capabilitiesHolder.apply{
            setOnClickListener {
                viewModel.onShowDetailViewClicked()
            }
        }
        // In landscape the capabilities bar is detached and appended to the landscape details
        // column. It must leave its old parent first, because addView throws for a view that still
        // has a parent.
        if(UtilMethods.isLandscape()){
            val group = capabilitiesHolder.parent as ViewGroup
            group.removeView(capabilitiesHolder)
            val layout = rootView.findViewById<LinearLayout>(R.id.job_details_holder_lanscape)
            layout.addView(capabilitiesHolder)
        }

        detailsHolderTopCard = rootView.findViewById(R.id.details_holder_top_card)
        // When flex_layout is missing the field is null and setupStaggeredFlexLayout does nothing.
        flexLayout = rootView.findViewById(R.id.flex_layout)

        // First pass of the flex grid; the stage, detail and flight observers schedule it again
        // when their sections change.
        setupStaggeredFlexLayout()


            titleTextBackground = rootView.findViewById(R.id.title_background)
            titleText = rootView.findViewById(R.id.offer_title)

            // The title, reject hints and mic views of the expanded card are looked up inside
            // expandedDetails so the Details fields get that card's copies.
            titleTextBackgroundDetails = expandedDetails.findViewById(R.id.title_background)
            titleTextDetails = expandedDetails.findViewById(R.id.offer_title)

            rejectTextHolder = rootView.findViewById(R.id.rejectTextHolder)
            rejectArrows = rootView.findViewById(R.id.rejectArrows)

            rejectTextHolderDetails = expandedDetails.findViewById(R.id.rejectTextHolder)
            rejectArrowsDetails = expandedDetails.findViewById(R.id.rejectArrows)

            micHolder1 = rootView.findViewById(R.id.mic_holder)

            firstCircleMic1 = rootView.findViewById(R.id.first_circle)
            secondCircleMic1 = rootView.findViewById(R.id.second_circle)

            micHolder2 = expandedDetails.findViewById(R.id.mic_holder)

            firstCircleMic2 = expandedDetails.findViewById(R.id.first_circle)
            secondCircleMic2 = expandedDetails.findViewById(R.id.second_circle)

            voiceAcceptingText = rootView.findViewById(R.id.acceptingText)
            voiceAcceptingDots = rootView.findViewById(R.id.acceptingDot)
            voiceAcceptingTimerBarHolder = rootView.findViewById(R.id.accepting_timer_bar)
            voiceAcceptingTimerBar = rootView.findViewById(R.id.accepting_timer_indicator)
            voiceAcceptingInfoHolder = rootView.findViewById(R.id.accepting_info_holder)
            voiceAcceptingHolder = rootView.findViewById(R.id.accept_voice_root)
            // Tapping either voice overlay cancels the pending voice command through the view
            // model.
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
            // The detail price card reuses the summary layout, so its own capabilities bar is
            // hidden, and all its rows are found inside it.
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
            // Each pass scales the outer rings over 600 ms and the inner ones over 300 ms, then
            // reposts after 900 ms, so every pass ends before the next one starts.
            circleAnimate(firstCircleMic1, 600)
            circleAnimate(secondCircleMic1, 300)

            circleAnimate(firstCircleMic2, 600)
            circleAnimate(secondCircleMic2, 300)
            runnableMicAnim?.let { handlerAnimation.postDelayed(it, 900) }
        }

    }

    /**
     * Grows the circle to 1.6 times its size while fading it to transparent over duration ms, then
     * snaps scale and alpha back to 1 so the next pass starts from rest.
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

	/**
	 * Registers every observer against viewLifecycleOwner, so they are removed with the view and
	 * each new view registers its own. Where a widget pair exists, both copies receive the value.
	 * Observers that change visibility then call checkDetailsCards, checkIfEmpty or
	 * setupStaggeredFlexLayout, which read visibility back from the views and so must run after
	 * the writes.
	 */
	private fun setupObservers() {

		// Visibility and text are decided separately. None and SuperJob hide the label, and any
		// source not listed in the when below gets an empty string.
		this.viewModel.dispatchSource.observe(viewLifecycleOwner) { dispatchSource ->
			val dispatchSourceVisible = dispatchSource != GhostJob.DispatchSource.None && dispatchSource != GhostJob.DispatchSource.SuperJob
			dispatchSourceHolder.visibility = if (dispatchSourceVisible) View.VISIBLE else View.GONE

			val dispatchSourceString = when (dispatchSource) {
				GhostJob.DispatchSource.RequestedVehicle -> this.getString(R.string.job_requested_vehicle)
				GhostJob.DispatchSource.RequestedDriver -> this.getString(R.string.job_requested_driver)
				GhostJob.DispatchSource.InstantDispatch -> this.getString(R.string.job_instant_dispatch)
				GhostJob.DispatchSource.Bid -> this.getString(R.string.job_bid)
				GhostJob.DispatchSource.ActiveBid -> this.getString(R.string.job_active_bid)
				GhostJob.DispatchSource.AutoBid -> this.getString(R.string.job_auto_bid)
				GhostJob.DispatchSource.DestinationMode -> this.getString(R.string.job_destination_mode)
				GhostJob.DispatchSource.NearestVehicle -> this.getString(R.string.job_nearest_vehicle)
				GhostJob.DispatchSource.LongestWaiting -> this.getString(R.string.job_longest_waiting)
				GhostJob.DispatchSource.ShortestWaiting -> this.getString(R.string.job_shortest_waiting)
				GhostJob.DispatchSource.NoFare -> this.getString(R.string.job_no_fare)
				GhostJob.DispatchSource.FollowOnBooking -> this.getString(R.string.job_follow_on_booking)
				GhostJob.DispatchSource.BidWhileBusyManual -> this.getString(R.string.job_bid_while_busy_manual)
				GhostJob.DispatchSource.BidWhileBusyOffer -> this.getString(R.string.job_bid_while_busy_offer)
				GhostJob.DispatchSource.BidForPrebooking -> this.getString(R.string.job_bid_for_prebooking)
				GhostJob.DispatchSource.SoonestVehicle -> this.getString(R.string.job_soonest_vehicle)
				else -> ""
			}

			this.dispatchSourceText.text = dispatchSourceString
		}

		// The expanded card switches between VISIBLE and INVISIBLE, so it keeps its space in the
		// layout. The address labels are repositioned after each change.
		this.viewModel.showExpandedDetails.observe(viewLifecycleOwner) { visible ->

			expandedDetails.visibility = if (visible) View.VISIBLE else View.INVISIBLE

			this.setupMarkersOnMap()
		}

		this.viewModel.offerTitleText.observe(viewLifecycleOwner) { offerTitleText ->
			titleText.text = offerTitleText
			titleTextDetails.text = offerTitleText
		}

		// Showing the map button then runs checkIfEmpty, which hides it again if all four sections
		// are gone.
		this.viewModel.mapButtonVisible.observe(viewLifecycleOwner) { visible ->
			this.mapButton.visibility = if (visible) View.VISIBLE else View.GONE
			this.checkIfEmpty()
		}

		this.viewModel.setTimerVisible.observe(viewLifecycleOwner) { visible ->
			this.timerBar.visibility = if (visible) View.VISIBLE else View.GONE
			// Where a detail copy uses the form if (!visible) GONE else VISIBLE, the result is the
			// same as the direct form, so both copies take the same visibility.
			this.timerBarDetail.visibility = if (!visible) View.GONE else View.VISIBLE
		}

		// The maximum is kept in each fill's tag. setTimerProgress returns early until this
		// observer has run at least once.
		this.viewModel.setTimerMax.observe(viewLifecycleOwner) { max ->
			this.timerProgress.tag = max
			this.timerProgressDetail.tag = max
			this.timerProgressEmpty.tag = max
		}

		this.viewModel.setTimerProgress.observe(viewLifecycleOwner) { progress ->
			this.setTimerProgress(progress)
		}

		this.viewModel.setPenaltyTimeVisible.observe(viewLifecycleOwner) { visible ->
			this.penaltyTime.visibility = if (visible) View.VISIBLE else View.GONE
			this.penaltyTimeDetail.visibility = if (!visible) View.GONE else View.VISIBLE
		}

		this.viewModel.setPenaltyTimeText.observe(viewLifecycleOwner) { text ->
			this.penaltyTime.text = text
			this.penaltyTimeDetail.text = text
		}

		// The Triple carries three flags. first sets the ETA rows of both cards, second the pickup
		// label's ETA and third the destination label's ETA. The combined ETA-and-payment row is
		// recomputed because it shows when either the ETA row or the payment label is visible, and
		// checkDetailsCards runs last because it reads that row.
		this.viewModel.setEtaHolderVisible.observe(viewLifecycleOwner) { visible ->
			this.etaHolder.visibility = if (visible.first) View.VISIBLE else View.GONE
			this.etaHolderDetail.visibility = if (visible.first) View.VISIBLE else View.GONE
			this.pickUpMarkerEtaHolder.visibility = if (visible.second) View.VISIBLE else View.GONE
			this.destinationMarkerEtaHolder.visibility = if (visible.third) View.VISIBLE else View.GONE
			this.etaAndPaymentHolder.visibility = if (this.showEtaAndPaymentHolder()) View.VISIBLE else View.GONE
			// The detail row follows the compact views' state, because showEtaAndPaymentHolder
			// reads only paymentTypeText and etaHolder.
			this.etaAndPaymentHolderDetail.visibility = if (!this.showEtaAndPaymentHolder()) View.GONE else View.VISIBLE

			this.checkDetailsCards()
		}

		// One flag drives the ETA label, the total label and the clock icon in both cards.
		this.viewModel.setEtaLabelVisible.observe(viewLifecycleOwner) { visible ->
			this.etaText.visibility = if (visible) View.VISIBLE else View.GONE
			this.etaTextDetail.visibility = if (visible) View.VISIBLE else View.GONE

			this.totalLabel.visibility = if (visible) View.VISIBLE else View.GONE
			this.totalLabelDetail.visibility = if (visible) View.VISIBLE else View.GONE

			this.timeIcon.visibility = if (visible) View.VISIBLE else View.GONE
			this.timeIconDetail.visibility = if (!visible) View.GONE else View.VISIBLE
		}

		this.viewModel.setEtaLabelText.observe(viewLifecycleOwner) { text ->
			this.etaText.text = text
			this.etaTextDetail.text = text
		}

		this.viewModel.setPassengerIconVisible.observe(viewLifecycleOwner) { visible ->
			this.passengerIcon.visibility = if (visible) View.VISIBLE else View.GONE
		}

		this.viewModel.setPassengerHighRatedVisible.observe(viewLifecycleOwner) { visible ->
			this.highlyRatedPassenger.visibility = if (visible) View.VISIBLE else View.GONE
		}

		this.viewModel.setPaymentTypeLabelText.observe(viewLifecycleOwner) { text ->
			this.paymentTypeText.text = text
			this.paymentTypeTextDetail.text = text
		}

		// Payment type visibility feeds showEtaAndPaymentHolder, so the combined row and the
		// summary cards are rechecked exactly as in the ETA observer.
		this.viewModel.setPaymentTypeLabelVisible.observe(viewLifecycleOwner) { visible ->
			this.paymentTypeText.visibility = if (visible) View.VISIBLE else View.GONE
			this.paymentTypeTextDetail.visibility = if (visible) View.VISIBLE else View.GONE

			this.etaAndPaymentHolder.visibility = if (this.showEtaAndPaymentHolder()) View.VISIBLE else View.GONE
			this.etaAndPaymentHolderDetail.visibility = if (!this.showEtaAndPaymentHolder()) View.GONE else View.VISIBLE

			this.checkDetailsCards()
		}

		this.viewModel.setPassengerText.observe(viewLifecycleOwner) { text ->
			this.passengerText.text = text
		}

		this.viewModel.setPassengerVisible.observe(viewLifecycleOwner) { visible ->
			this.passengerText.visibility = if (visible) View.VISIBLE else View.GONE
		}

		this.viewModel.setLuggageText.observe(viewLifecycleOwner) { text ->
			this.luggageText.text = text
		}

		this.viewModel.setLuggageVisible.observe(viewLifecycleOwner) { visible ->
			this.luggageIcon.visibility = if (visible) View.VISIBLE else View.GONE
			this.luggageText.visibility = if (!visible) View.GONE else View.VISIBLE
		}

		// The dividers take the opposite state to the incentive row: with the row shown, both
		// dividers are hidden. checkDetailsCards, which sets the dividers by another rule, is not
		// called here.
		this.viewModel.setIncentiveHolderVisible.observe(viewLifecycleOwner) { visible ->
			this.cardDivider.visibility = if (!visible) View.VISIBLE else View.GONE
			this.cardDividerDetail.visibility = if (!visible) View.VISIBLE else View.GONE
			this.incentiveHolder.visibility = if (visible) View.VISIBLE else View.GONE
			this.incentiveHolderDetail.visibility = if (!visible) View.GONE else View.VISIBLE
		}

		this.viewModel.setPartIncentiveHolderVisible.observe(viewLifecycleOwner) { visible ->
			this.partIncentiveHolder.visibility = if (visible) View.VISIBLE else View.GONE
			this.partIncentiveHolderDetail.visibility = if (!visible) View.GONE else View.VISIBLE

			this.checkDetailsCards()
		}

		// The same amount text goes to the full incentive row and the part incentive row of both
		// cards; which row shows is decided by the two holder observers.
		this.viewModel.setIncentiveAmountText.observe(viewLifecycleOwner) { text ->
			this.incentivePay.text = text
			this.incentivePayDetail.text = text
			this.partIncentivePay.text = text
			this.partIncentivePayDetail.text = text
		}

		this.viewModel.setIncentiveCountText.observe(viewLifecycleOwner) { text ->
			this.partIncentiveCount.text = text
			this.partIncentiveCountDetail.text = text
		}

		this.viewModel.setIncentivePlusVisible.observe(viewLifecycleOwner) { visible ->
			this.dividerIncentive.visibility = if (visible) View.VISIBLE else View.GONE
			this.dividerIncentiveDetail.visibility = if (!visible) View.GONE else View.VISIBLE
		}

		this.viewModel.setSurgePriceHolderVisible.observe(viewLifecycleOwner) { visible ->
			this.surgeHolder.visibility = if (visible) View.VISIBLE else View.GONE
			this.surgeHolderDetail.visibility = if (!visible) View.GONE else View.VISIBLE

			this.checkDetailsCards()
		}

		this.viewModel.surgeAmountText.observe(viewLifecycleOwner) { text ->
			this.surgeAmount.text = text
			this.surgeAmountDetail.text = text
		}

		this.viewModel.setPriceText.observe(viewLifecycleOwner) { text ->
			this.price.text = text
			this.priceDetail.text = text
		}

		this.viewModel.setPriceVisibility.observe(viewLifecycleOwner) { visible ->
			this.priceHolder.visibility = if (visible) View.VISIBLE else View.GONE
			this.priceHolderDetail.visibility = if (!visible) View.GONE else View.VISIBLE

			this.checkDetailsCards()
		}

		// When rejecting is not allowed, the swipe layout is told so, and the reject arrows and
		// hint text become INVISIBLE, keeping their space.
		this.viewModel.setAllowReject.observe(viewLifecycleOwner) { visible ->
			this.swipeView.setCanReject(visible)

			rejectArrows.visibility = if (!visible) View.INVISIBLE else View.VISIBLE
			rejectTextHolder.visibility = if (!visible) View.INVISIBLE else View.VISIBLE

			rejectArrowsDetails.visibility = if (!visible) View.INVISIBLE else View.VISIBLE
			rejectTextHolderDetails.visibility = if (visible) View.VISIBLE else View.INVISIBLE
		}

		this.viewModel.showLoading.observe(viewLifecycleOwner) { visible ->
			this.loading.visibility = if (visible) View.VISIBLE else View.GONE
		}

		this.viewModel.hasVias.observe(viewLifecycleOwner) { visible ->
			this.hasViaHolder.visibility = if (visible) View.VISIBLE else View.GONE
		}

		this.viewModel.distanceTotal.observe(viewLifecycleOwner) { distance ->
			this.distanceText.text = distance
			this.distanceTextDetail.text = distance
		}

		this.viewModel.distanceTotalVisible.observe(viewLifecycleOwner) { visible ->
			this.distanceText.visibility = if (visible) View.VISIBLE else View.GONE
			this.distanceTextDetail.visibility = if (!visible) View.GONE else View.VISIBLE
		}

		// The Boolean in second acts as a gate: emissions with false are ignored and the camera
		// does not move. routeOnMap below uses the same pattern.
		this.viewModel.mapLocation.observe(viewLifecycleOwner) { latLngs ->
			if (!latLngs.second) return@observe

			this.setupInitialCameraPosition(latLngs.first)
		}

		this.viewModel.routeOnMap.observe(viewLifecycleOwner) { routes ->
			if (!routes.second) return@observe

			this.setupRoute(routes.first)
		}

		// A new journey repositions the labels and installs a camera-move listener so they follow
		// the map. setupMarkersOnMap reads journeyMarkers.value itself rather than the emitted
		// value.
		this.viewModel.journeyMarkers.observe(viewLifecycleOwner) {
			this.setupMarkersOnMap()
			this.setupOnCameraMove()
		}

		// After each address, duration or distance update, setupMarkersOnMap runs again to place
		// the labels.
		this.viewModel.pickUpAddress.observe(viewLifecycleOwner) { address ->
			this.pickupMarkerAddressText.text = address
			this.pickupMarkerAddress.visibility = View.VISIBLE
			this.setupMarkersOnMap()
		}

		this.viewModel.pickUpDuration.observe(viewLifecycleOwner) { duration ->
			this.pickUpMarkerEta.visibility = View.VISIBLE
			this.pickUpMarkerEta.text = duration
			this.pickUpEtaLoading.visibility = View.GONE

			this.setupMarkersOnMap()
		}

		this.viewModel.pickUpDistance.observe(viewLifecycleOwner) { distance ->
			this.pickUpMarkerDistance.visibility = View.VISIBLE
			this.pickUpMarkerDistance.text = distance
			this.pickUpEtaLoading.visibility = View.GONE

			this.setupMarkersOnMap()
		}

		this.viewModel.dropOffAddress.observe(viewLifecycleOwner) { address ->
			this.destinationMarkerAddressText.text = address
			this.destinationMarkerAddress.visibility = View.VISIBLE

			this.setupMarkersOnMap()
		}

		this.viewModel.pickupMarkerVisible.observe(viewLifecycleOwner) { visible ->
			this.pickupMarkerAddress.visibility = if (visible) View.VISIBLE else View.GONE
			this.setupMarkersOnMap()
		}

		this.viewModel.dropOffMarkerVisible.observe(viewLifecycleOwner) { visible ->
			this.destinationMarkerAddress.visibility = if (visible) View.VISIBLE else View.GONE
			this.setupMarkersOnMap()
		}

		// The address plate takes the place of both floating labels. Showing it hides them, but
		// hiding it does not bring them back.
		this.viewModel.addressPlateVisible.observe(viewLifecycleOwner) { visible ->
			this.addressPlateName.visibility = if (visible) View.VISIBLE else View.GONE
			if(visible){
				this.pickupMarkerAddress.visibility = View.GONE
				this.destinationMarkerAddress.visibility = View.GONE
			}
		}

		this.viewModel.addressPlateText.observe(viewLifecycleOwner) { text ->
			this.addressPlateNameText.text = text
		}

		this.viewModel.dropOffDuration.observe(viewLifecycleOwner) { duration ->
			this.destinationEta.visibility = View.VISIBLE
			this.destinationEta.text = duration
			this.destinationEtaLoading.visibility = View.GONE
		}

		this.viewModel.dropOffDistance.observe(viewLifecycleOwner) { distance ->
			this.destinationDistance.visibility = View.VISIBLE
			this.destinationDistance.text = distance
			this.destinationEtaLoading.visibility = View.GONE

			this.setupMarkersOnMap()
		}

		// A vehicle object is passed to addMarker only while its isAddedToMap is false. It then
		// observes this fragment's lifecycle.
		this.viewModel.taxiLoc.observe(viewLifecycleOwner) { vehicleLatLng ->
			if (!vehicleLatLng.isAddedToMap) {
				vehicleLatLng.addMarker(this.mapView)
				this.lifecycle.addObserver(vehicleLatLng)
			}
		}

		// Stages are built into the compact list, and in landscape also into the landscape column
		// through a second adapter instance. The holder hides for an empty list. The flex grid and
		// the empty check then run because this section's visibility may have changed.
		this.viewModel.jobStages.observe(viewLifecycleOwner) { stages ->
			this.stagesHolder.visibility = if (stages.isNotEmpty()) View.VISIBLE else View.GONE
			this.stageAdapter.buildLayout(this.stagesList, stages)

			if (UtilMethods.isLandscape()) {
				this.offerDetailsAdapterLandscape.buildLayout(this.landscapeJobStages, stages)
			}

			this.setupStaggeredFlexLayout()
			this.checkIfEmpty()
		}

		this.viewModel.jobDetails.observe(viewLifecycleOwner) { details ->
			this.expandedDetailsHolder.visibility = if (details.isNotEmpty()) View.VISIBLE else View.GONE
			this.offerDetailsAdapter.buildLayout(this.jobDetailsList, details)

			this.setupStaggeredFlexLayout()
			this.checkIfEmpty()
		}

		// Driver-only mode hides both address labels and starts the location pulse at the given
		// point.
		this.viewModel.showDriverLocationOnly.observe(viewLifecycleOwner) { userLatlng ->
			this.pickupMarkerAddress.visibility = View.GONE
			this.destinationMarkerAddress.visibility = View.GONE
			this.addPulsatingEffect(userLatlng)
		}

		// The pair is destructured into content and flight number. Both must be non-null for the
		// flight card to show; otherwise it is hidden.
		this.viewModel.flightDataLiveData.observe(viewLifecycleOwner) { (flightContent, number) ->
			if (flightContent != null && number != null) {
				this.flightHolder.visibility = View.VISIBLE
				this.drawFlightStats(flightContent, number)
			} else {
				this.flightHolder.visibility = View.GONE
			}

			this.setupStaggeredFlexLayout()
			this.checkIfEmpty()
		}
		// Any queued pulse is removed first, so a repeated true value does not start a second
		// loop. On true one pass is posted now, and it keeps reposting itself.
		this.viewModel.voiceCommandsAllowed.observe(viewLifecycleOwner) {
			//Voice Commands
			if(runnableMicAnim != null){
				handlerAnimation.removeCallbacks(runnableMicAnim!!)
				if(it) handlerAnimation.post(runnableMicAnim!!)
			}
			this.micHolder1.visibility = if (it) View.VISIBLE else View.GONE
			this.micHolder2.visibility = if (it) View.VISIBLE else View.GONE
		}

		// Showing an overlay resets its text to the in-progress string. The dots, timer bar and
		// info row hidden by the completed observers below are not restored here.
		this.viewModel.jobAcceptingViaVoice.observe(viewLifecycleOwner) {
			this.voiceAcceptingHolder.visibility = if (it) View.VISIBLE else View.GONE
			this.voiceAcceptingText.text = this.getString(R.string.accepting)
		}

		this.viewModel.jobRejectingViaVoice.observe(viewLifecycleOwner) {
			this.voiceRejectingHolder.visibility = if(it) View.VISIBLE else View.GONE
			this.voiceRejectingText.text = this.getString(R.string.rejecting)
		}

		this.viewModel.jobAcceptedViaVoiceCommand.observe(viewLifecycleOwner) {
			this.voiceAcceptingText.text = this.getString(R.string.accepted)
			this.voiceAcceptingDots.visibility = View.GONE
			this.voiceAcceptingTimerBar.visibility = View.GONE

			this.voiceAcceptingInfoHolder.visibility = View.GONE
		}
		this.viewModel.jobRejectedViaVoiceCommand.observe(viewLifecycleOwner) {
			this.voiceRejectingText.text = this.getString(R.string.rejected)
			this.voiceRejectingDots.visibility = View.GONE
			this.voiceRejectingTimerBar.visibility = View.GONE

			this.voiceRejectingInfoHolder.visibility = View.GONE
		}

		// Ticks drive whichever overlay is active: the rejecting bar while its holder is visible,
		// otherwise the accepting bar. first is the progress and second the maximum.
		this.viewModel.jobVoiceTimerTick.observe(viewLifecycleOwner) {
			if(this.voiceRejectingHolder.visibility == View.VISIBLE){
				this.setVoiceCommandTimerProgress(this.voiceRejectingTimerBar, this.voiceRejectingTimerBarHolder, it.first, it.second)
			}
			else {
				this.setVoiceCommandTimerProgress(this.voiceAcceptingTimerBar, this.voiceAcceptingTimerBarHolder, it.first, it.second)
			}
		}

		// A null challenge leaves both challenge cards as they are. Otherwise both cards show the
		// icons reversed in a horizontal list, each with a new adapter and layout manager.
		this.viewModel.challenge.observe(viewLifecycleOwner) { data ->
			data ?: return@observe

			this.challengeHolder.visibility = View.VISIBLE
			this.challengeHolderDetail.visibility = View.VISIBLE

			this.challengeIconList.layoutManager = LinearLayoutManager(this.requireContext(), LinearLayoutManager.HORIZONTAL, false)
			this.challengeIconList.adapter = ChallengeJobIconsAdapter().apply { items = data.iconIds.reversed() }
			this.challengeIconList.addItemDecoration(ChallengeJobIconsAdapter.ItemDecorator(80))

			this.challengeIconListDetail.layoutManager = LinearLayoutManager(this.requireContext(), LinearLayoutManager.HORIZONTAL, false)
			this.challengeIconListDetail.adapter = ChallengeJobIconsAdapter().apply { items = data.iconIds.reversed() }
			this.challengeIconListDetail.addItemDecoration(ChallengeJobIconsAdapter.ItemDecorator(80))

			// With more than one icon the generic multi-challenge title replaces the name and the
			// counts are hidden. With one icon the name is shown, and progress 3 toward a goal of
			// 5 reads 3 and /5; without progress the counts are hidden.
			if (data.iconIds.size > 1) {
				this.challengeTitle.text = this.getString(R.string.mutli_challenge)
				this.challengeProgress.visibility = View.GONE
				this.challengeTotal.visibility = View.GONE

				this.challengeTitleDetail.text = this.getString(R.string.mutli_challenge)
				this.challengeProgressDetail.visibility = View.GONE
				this.challengeTotalDetail.visibility = View.GONE
			} else {
				this.challengeTitle.text = data.challengeName
				this.challengeTitleDetail.text = data.challengeName
				if(data.currentProgress != null){
					this.challengeProgress.text = "${data.currentProgress}"
					this.challengeTotal.text = "/${data.bookingsGoal}"

					this.challengeProgressDetail.text = "${data.currentProgress}"
					this.challengeTotalDetail.text = "/${data.bookingsGoal}"
				}
				else {
					this.challengeProgress.visibility = View.GONE
					this.challengeTotal.visibility = View.GONE

					this.challengeProgressDetail.visibility = View.GONE
					this.challengeTotalDetail.visibility = View.GONE
				}

			}

			// When one more booking reaches the goal, for example progress 4 with a goal of 5,
			// both cards lose their background and their texts turn white.
			if(data.currentProgress != null && (data.currentProgress!! + 1) == data.bookingsGoal!!.toInt()){
				this.challengeInnerHolder.background = null
				this.challengeInnerHolderDetail.background = null

				val white = ContextCompat.getColor(this.requireContext(), R.color.white)

				this.challengeTitle.setTextColor(white)
				this.challengeProgress.setTextColor(white)
				this.challengeTotal.setTextColor(white)

				this.challengeTitleDetail.setTextColor(white)
				this.challengeProgressDetail.setTextColor(white)
				this.challengeTotalDetail.setTextColor(white)
			}
		}

		// isSuperJob is the LiveData itself. first is the super job flag, second the image
		// passed to loadImage.
		this.viewModel.isSuperJob.observe(viewLifecycleOwner) {
			this.superJobHolder.visibility = if(it.first) View.VISIBLE else View.GONE
			this.swipeView.isSuperJob(it.first)
			this.superJobHolderImage.loadImage(it.second)
		}
	}

    /**
     * Recomputes what depends on several rows at once, from visibility the observers have just
     * set: the two dividers, the top price card, and the fallback timer bar, which shows only
     * while the top card is hidden. It ends with checkIfEmpty because the top card is one of the
     * sections that method inspects.
     */
    private fun checkDetailsCards() {
        cardDivider.visibility = if (showCardDivider()) View.VISIBLE else View.GONE
        cardDividerDetail.visibility = if (showCardDividerDetail()) View.VISIBLE else View.GONE

        val showDetailsCard = showDetailsHolderCard()
        detailsHolderTopCard.visibility = if (showDetailsCard) View.VISIBLE else View.GONE
        timerBarEmpty.visibility = if (showDetailsCard) View.GONE else View.VISIBLE

        checkIfEmpty()
    }

    /**
     * Counts the offer as empty when none of the four sections is VISIBLE; INVISIBLE counts as
     * gone. An empty offer or a follow-on booking gets the gradient title on both cards, otherwise
     * the backing turns transparent and both titles hide. An empty offer also hides the map
     * button, the capabilities bar and the details button; a non-empty one shows the last two and
     * leaves the map button as last set.
     */
    private fun checkIfEmpty() {
        val list =
            listOf(
                detailsHolderTopCard,
                stagesHolder,
                expandedDetailsHolder,
                flightHolder,
            )
        val allGone = list.all { it.visibility != View.VISIBLE }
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

        if (allGone) {
            mapButton.visibility = View.GONE
        }
        capabilitiesHolder.visibility = if (allGone) View.GONE else View.VISIBLE
        detailsButton.visibility = if (allGone) View.GONE else View.VISIBLE
    }

    /**
     * Arranges the four sections as a two-column grid on flex_layout's next layout change, once
     * its width is known. The listener removes itself on its first call, so each call of this
     * method schedules one pass. The same pass pads the details scroll so its end clears the
     * action buttons.
     */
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
                    v.removeOnLayoutChangeListener(this)

                    // Keep the scroll content clear of the action buttons once both views are laid out
                    jobActionHolder.doOnLayout {
                        titleTextBackgroundDetails.doOnLayout {
                            // The scroll's bottom padding is the action holder's height plus 8 dp.
                            // Nesting the two doOnLayout calls waits until both views have been
                            // laid out.
                            detailsScroll.setPadding(0, 0, 0, jobActionHolder.height + UtilMethods.dpToPx(8))
                        }
                    }

                    val itemMargin = UtilMethods.dpToPx(8)
                    val verticalMargin = UtilMethods.dpToPx(8)
                    // Two columns share the width left after 32 dp of margins, 8 dp on each side
                    // of each item. For a 720 px container at 2 px per dp, itemWidth is (720 - 64)
                    // / 2 = 328.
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
                            // Visible items are ordered so the grid fills column by column. With
                            // four visible, indexes 0 to 3 get orders 0, 3, 1 and 5. The first
                            // flex line holds indexes 0 and 2, and index 1 wraps to start the
                            // second line with 3, so the left column reads 0 then 1 and the right
                            // 2 then 3. With three visible the orders are 0, 2, 1.
                            newParams.isWrapBefore = visibleIndex == 1
                            val order =
                                if (visibleIndex % 2 == 0) {
                                    visibleIndex / 2
                                } else {
                                    (visibleCount / 2) + visibleIndex
                                }
                            newParams.order = order
                            visibleIndex++
                        } else {
                            // Hidden sections get order 4, the list size, which sorts them after
                            // every visible one.
                            newParams.order = visibleItems.size
                        }
                        item.layoutParams = newParams
                    }
                }
            }
        )
    }

    /**
     * True when any of the four summary rows of the compact card is visible. Only compact views
     * are read, so the detail copies have no effect.
     */
    private fun showDetailsHolderCard(): Boolean {
        return etaAndPaymentHolder.visibility == View.VISIBLE ||
            priceHolder.visibility == View.VISIBLE ||
            surgeHolder.visibility == View.VISIBLE ||
            partIncentiveHolder.visibility == View.VISIBLE
    }

    /**
     * A divider is needed only between two groups: at least one of ETA/payment, price or surge
     * above, and the part incentive row below.
     */
    private fun showCardDivider(): Boolean {
        return (etaAndPaymentHolder.visibility == View.VISIBLE ||
            priceHolder.visibility == View.VISIBLE ||
            surgeHolder.visibility == View.VISIBLE) && partIncentiveHolder.visibility == View.VISIBLE
    }

    /**
     * The same rule as showCardDivider, applied to the detail price card's own rows.
     */
    private fun showCardDividerDetail(): Boolean {
        return (etaAndPaymentHolderDetail.visibility == View.VISIBLE ||
            priceHolderDetail.visibility == View.VISIBLE ||
            surgeHolderDetail.visibility == View.VISIBLE) &&
            partIncentiveHolderDetail.visibility == View.VISIBLE
    }

    /**
     * True when either the payment label or the ETA row is visible, so the row that holds both is
     * shown.
     */
    private fun showEtaAndPaymentHolder(): Boolean {
        return paymentTypeText.visibility == View.VISIBLE || etaHolder.visibility == View.VISIBLE
    }

    /**
     * Starts and returns an animator that runs from 250 to 500 over 2 s with deceleration and
     * restarts forever. It never ends by itself, so the caller must cancel it, as
     * addPulsatingEffect and onDestroy do.
     */
    private fun valueAnimate(updateListener: ValueAnimator.AnimatorUpdateListener): ValueAnimator {
        val animation = ValueAnimator.ofFloat(250f, 500f)
        animation.duration = 2000
        animation.addUpdateListener(updateListener)
        animation.repeatCount = ValueAnimator.INFINITE
        animation.repeatMode = ValueAnimator.RESTART
        animation.interpolator = DecelerateInterpolator()
        animation.start()
        return animation
    }

    /**
     * The existing circles are moved to the new point before the new animator starts, so a later
     * location reuses them. On the first call they are null, and the first update frame creates
     * them. The listener captures userLatlng, which it uses only when creating the circles.
     */
    private fun addPulsatingEffect(userLatlng: LatLng) {

        // Cancel the previous pulse animation
        lastPulseAnimator?.cancel()

        // Move the pulse circles to the new location
        lastUserCircleFade?.center = userLatlng
        lastUserCircleSolid?.center = userLatlng

        val pulseColor = ContextCompat.getColor(requireContext(), R.color.loc_pulse)
        // The resource colour's own alpha is the budget the two circles share on each frame.
        val alpha = Color.alpha(pulseColor)

        // Start a new pulse animation
        lastPulseAnimator =
            valueAnimate { animation ->
                pulsatingEffectUpdate(this, alpha, pulseColor, userLatlng, animation)
            }
    }

    /**
     * Splits the colour's alpha between the circles as the ring grows. With alpha 200 and
     * animatedFraction 0.25, the ring gets 200 * 0.75 = 150 and the solid circle 50, while the
     * ring's radius follows the animated value from 250 to 500 m. Until the circles exist, each
     * frame tries to create both, the ring at the current value and the solid one at 250 m, and
     * while the map is null both stay null and the next frame tries again.
     */
    private fun pulsatingEffectUpdate(fragment: JobOfferFragment, totalAlpha: Int, color:Int, userLatlng: LatLng, animation: ValueAnimator) {
        //Blinking circle for pickup/user location
        if (fragment.lastUserCircleFade != null) {

            val fadePercent = (totalAlpha * (1 - animation.animatedFraction)).toInt()
            val solidPercent = totalAlpha - fadePercent

            fragment.lastUserCircleFade?.apply {
                fillColor = ColorUtils.setAlphaComponent(color, fadePercent)
            }
            fragment.lastUserCircleSolid?.apply {
                fillColor = ColorUtils.setAlphaComponent(color, solidPercent)
            }
            fragment.lastUserCircleFade?.radius = (animation.animatedValue as Float).toDouble()
        } else {
            fragment.lastUserCircleFade = fragment.mapView?.addCircle(
                CircleOptions()
                    .center(userLatlng)
                    .radius((animation.animatedValue as Float).toDouble())
                    .fillColor(color)
                    .strokeColor(0))
            fragment.lastUserCircleSolid = fragment.mapView?.addCircle(
                CircleOptions()
                    .center(userLatlng)
                    .radius(250.0)
                    .fillColor(color)
                    .strokeColor(0))
        }
    }

    /**
     * Sizes each fill as a fraction of its track. With max 30 and progress 12 the fraction is 0.4,
     * so a 500 px track gets a 200 px fill. It returns while the tag is unset or zero, which also
     * avoids dividing by zero. Track widths are read as they are now, so a track not yet laid out
     * gets a fill width of 0.
     */
    private fun setTimerProgress(progress: Int) {
        if(timerProgress.tag == null) return
        val max: Int = timerProgress.tag as Int
        if (max == 0) return

        val percentage = progress.toFloat() / max

        var progressWidth = (timerBar.width * percentage).toInt()
        timerProgress.layoutParams =
            FrameLayout.LayoutParams(progressWidth, timerBar.height)

        progressWidth = (timerBarDetail.width * percentage).toInt()
        timerProgressDetail.layoutParams =
            FrameLayout.LayoutParams(progressWidth, timerBarDetail.height)

        progressWidth = (timerBarEmpty.width * percentage).toInt()
        timerProgressEmpty.layoutParams =
            FrameLayout.LayoutParams(progressWidth, timerBarEmpty.height)
    }

    /**
     * Same width rule as setTimerProgress for a voice overlay, with both values taken from the
     * tick: 3 of 10 on a 300 px track gives a 90 px fill. Here timerProgress is the fill and
     * timerBar the track.
     */
    @Suppress("SameParameterValue")
    private fun setVoiceCommandTimerProgress(
        timerProgress: View,
        timerBar: View,
        progress: Int,
        max: Int
    ) {
        val percentage = progress.toFloat() / max
        val progressWidth = (timerBar.width * percentage).toInt()
        timerProgress.layoutParams = FrameLayout.LayoutParams(
            progressWidth,
            timerBar.height
        )
    }

    /**
     * Fills the flight card with the number, a status text and colour chosen by FlightStatus, the
     * terminal, and the arrival time in the default locale's short time style. The estimated
     * arrival is preferred over the scheduled one.
     */
    private fun drawFlightStats(flight: FlightContent, flightNumberString:String) {
        var friendlyStatus = ""
        var friendlyColor = -1
        flightNumber.text = flightNumberString
        when(flight.status) {
            FlightStatus.SCHEDULED -> {
                friendlyStatus = getString(R.string.flight_scheduled)
                friendlyColor = ContextCompat.getColor(requireContext(),R.color.flight_good)
            }
            FlightStatus.EN_ROUTE, FlightStatus.ON_TIME, FlightStatus.ON_TIME_AND_EN_ROUTE, FlightStatus.ACTIVE -> {
                // diff is the estimated minus the scheduled arrival in milliseconds, positive when
                // late. With no estimate it is 0, which reads as on time.
                val diff = flight.estimatedArrivalTime?.let {
                    it.timeInMillis - flight.scheduledArrivalTime.timeInMillis
                } ?: 0L

                // Thresholds by example: 12 minutes late is delayed in the bad colour, 5 minutes
                // late is delayed in the minor delay colour, 30 seconds late or exactly on time is
                // on time, and any early arrival is early. The time text uses the absolute
                // difference in all cases.
                var absoluteDiff = abs(diff)

                val hours = TimeUnit.MILLISECONDS.toHours(absoluteDiff)
                // minutes holds the whole duration, so the hours are subtracted for the mixed
                // format: 95 minutes gives hours 1 and remainingMinutes 35, while 40 minutes uses
                // the minutes-only format.
                val minutes = TimeUnit.MILLISECONDS.toMinutes(absoluteDiff)

                val timeDiff = if(hours > 0) {
                    val remainingMinutes = minutes - (hours * 60)
                    getString(R.string.format_time_hours_mins,hours,remainingMinutes)
                } else {
                    getString(R.string.format_time_mins,minutes)
                }

                // Over 10 minutes - late
                if (diff > TimeUnit.MINUTES.toMillis(10)) {
                    friendlyStatus = getString(R.string.flight_delayed, timeDiff)
                    friendlyColor = ContextCompat.getColor(requireContext(),R.color.flight_bad)
                }
                // >60 seconds, <10 minutes - minor delay
                else if (diff > TimeUnit.MINUTES.toMillis(1)) {
                    friendlyStatus = getString(R.string.flight_delayed, timeDiff)
                    friendlyColor = ContextCompat.getColor(requireContext(),R.color.flight_minor_delay)
                }
                // 0 to 60 seconds late - on schedule
                else if (diff >= 0 && absoluteDiff <= TimeUnit.MINUTES.toMillis(1)) {
                    friendlyStatus = getString(R.string.flight_on_time)
                    friendlyColor = ContextCompat.getColor(requireContext(),R.color.flight_good)
                }
                // less than 0 diff - early
                else {
                    friendlyStatus = getString(R.string.flight_early, timeDiff)
                    friendlyColor = ContextCompat.getColor(requireContext(),R.color.flight_good)
                }
            }
            FlightStatus.UNKNOWN -> {
                // An unknown status shows originalStatus when it is non-empty, otherwise a generic
                // string, always in the bad colour.
                friendlyStatus =
                    if(flight.originalStatus.isNullOrEmpty())
                        getString(R.string.flight_unknown)
                    else
                        flight.originalStatus
                friendlyColor = ContextCompat.getColor(requireContext(),R.color.flight_bad)
            }
            FlightStatus.REDIRECT -> {
                friendlyStatus = getString(R.string.flight_redirected)
                friendlyColor = ContextCompat.getColor(requireContext(),R.color.flight_bad)
            }
            FlightStatus.LANDED -> {
                friendlyStatus = getString(R.string.flight_landed)
                friendlyColor = ContextCompat.getColor(requireContext(),R.color.flight_good)
            }
            FlightStatus.DIVERTED -> {
                friendlyStatus = getString(R.string.flight_diverted)
                friendlyColor = ContextCompat.getColor(requireContext(),R.color.flight_bad)
            }
            FlightStatus.CANCELLED -> {
                friendlyStatus = getString(R.string.flight_cancelled)
                friendlyColor = ContextCompat.getColor(requireContext(),R.color.flight_bad)
            }
            FlightStatus.NOT_OPERATIONAL -> {
                friendlyStatus = getString(R.string.flight_not_operational)
                friendlyColor = ContextCompat.getColor(requireContext(),R.color.flight_bad)
            }
        }
        flightStatus.text = friendlyStatus
        flightStatus.setTextColor(friendlyColor)

        // A null or empty terminal falls back to a default string before being formatted into the
        // terminal label.
        val terminal = if(flight.terminal.isNullOrEmpty())
            getString(R.string.default_terminal)
        else
            flight.terminal
        flightTerminal.text = getString(R.string.flight_terminal,terminal)

        val arrivalTime =
            (flight.estimatedArrivalTime ?: flight.scheduledArrivalTime).time

        flightTime.text = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(arrivalTime)
    }

    /**
     * Draws the route as a 10 px polyline, white when the night resources are in use and black
     * otherwise. Nothing is drawn without a route or before the map is ready. Each call adds a new
     * polyline, and only mapView.clear() in onDestroy removes them.
     */
    private fun setupRoute(routeModel: Route?) {
        if (routeModel == null) return
        mapView?.apply {
            val color = if (resources.getBoolean(R.bool.isNightModeResUsed)) Color.WHITE else Color.BLACK

            addPolyline(PolylineOptions()
                .addAll(routeModel.points)
                .color(color)
                .width(10f))
        }
    }

    /**
     * Frames the points. Two or more are fitted inside bounds with 92 dp padding, one is centred
     * at zoom 14, and an empty list returns without repositioning the labels. Exceptions, such as
     * the one newLatLngBounds raises before the map has been laid out, are sent to Crashlytics
     * instead of crashing the screen.
     */
    private fun setupInitialCameraPosition(latLngs: List<LatLng>) {
        mapView?.let {
            try {
                if (latLngs.size > 1) {
                    val bounds = LatLngBounds.builder()
                    latLngs.forEach { latLng ->
                        bounds.include(latLng)
                    }
                    it.moveCamera(
                        CameraUpdateFactory.newLatLngBounds(
                            bounds.build(),
                            UtilMethods.dpToPx(92)
                        )
                    )
                } else if (latLngs.size == 1) {
                    it.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngs.first(), 14f))
                }
                else{
                    return
                }
                setupMarkersOnMap()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    /**
     * Each camera move repositions both address labels from the current projection.
     */
    private fun setupOnCameraMove() {
        mapView?.setOnCameraMoveListener {
            setupMarkersOnMap()
        }
    }

    /**
     * Does nothing until journeyMarkers has a value. It recomputes label offsets and map icons
     * through setupMarkerPoints, then projects pickup and destination to screen pixels and hands
     * each point to updateMarkerForPoint. With no map the projection is null and the labels are
     * not touched; with no destination only the pickup label moves.
     */
    private fun setupMarkersOnMap() {
        viewModel.journeyMarkers.value?.let {journeyMarker ->
            setupMarkerPoints(journeyMarker)
            /* Place markers **************************************************************/
            journeyMarker.pickUp.apply {
                mapView?.projection?.toScreenLocation(this)?.let { screenPoint ->
                    updateMarkerForPoint(screenPoint, pickupMarkerAddress, pickupAddressPoint)
                }
            }

            journeyMarker.destination?.run {
                mapView?.projection?.toScreenLocation(this)
            }?.apply {
                updateMarkerForPoint(this, destinationMarkerAddress, destinationAddressPoint)
            }
        }
    }

    /**
     * The map is loaded asynchronously only when Configuration.isGoogleMaps() is true, from the
     * SupportMapFragment child registered under the google_map id. Otherwise the map and both
     * labels are hidden, and mapView stays null for good.
     */
    private fun setupMap(){
        mapViewGroup = rootView.findViewById(R.id.google_map)
        if (Configuration.isGoogleMaps()) {
            supportMapFragment =  childFragmentManager.findFragmentById(R.id.google_map) as SupportMapFragment?
            supportMapFragment?.getMapAsync(this)
        } else {
            mapViewGroup.visibility  = View.GONE
            pickupMarkerAddress.visibility = View.GONE
            destinationMarkerAddress.visibility = View.GONE
        }
    }

    /**
     * Runs once the map exists. It pads the map so content clears the title backing, applies the
     * night or day style, disables every gesture and control, and consumes marker taps. Without
     * fine or coarse location permission it returns early, so the zoom listener and
     * viewModel.onMapLoaded are skipped.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mapView = googleMap

        // The title backing's height is used now if it already has a valid layout, otherwise after
        // its next layout, so the top padding is not taken from an unmeasured height of 0.
        // Portrait adds 12 dp at the bottom.
        if(ViewCompat.isLaidOut(titleTextBackground) && !titleTextBackground.isLayoutRequested) {
            mapView?.setPadding(0, titleTextBackground.height, 0, if(UtilMethods.isLandscape()) 0 else UtilMethods.dpToPx(12))
        }
        else {
            titleTextBackground.doOnNextLayout {
                googleMap.setPadding(0, titleTextBackground.height, 0, if(UtilMethods.isLandscape()) 0 else UtilMethods.dpToPx(12))
            }
        }

        try {
            // Customise the styling of the base map using a JSON object defined in a raw resource file.
            if (!googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(requireContext(), if(resources.getBoolean(R.bool.isNightModeResUsed)) R.raw.night_style_json else R.raw.day_style_json ))) {
                MainApplication.log( "Style parsing failed.")
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        mapView?.uiSettings?.apply {
            setAllGesturesEnabled(false)
            isIndoorLevelPickerEnabled = false
            isZoomControlsEnabled = false
            isRotateGesturesEnabled = false
            isMyLocationButtonEnabled = false
            isScrollGesturesEnabledDuringRotateOrZoom = false
            isScrollGesturesEnabled = false
        }
        // Returning true marks every marker tap as handled, so the map's default info window and
        // camera move do not occur.
        mapView?.setOnMarkerClickListener { true }

        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
            ) {
            return

        }
        // The location layer, indoor maps and traffic are turned off, and zoom is capped at 18.
        mapView?.isMyLocationEnabled = false
        mapView?.isIndoorEnabled = false
        mapView?.isTrafficEnabled = false

        mapView?.setMaxZoomPreference(18f)

        //Listen to zoom level of maps
        mapView?.setOnCameraIdleListener {
            // Each time the camera settles, the current zoom is reported to the view model, or
            // null if the map is gone.
            viewModel.onZoomLevelChanged(mapView?.cameraPosition?.zoom)
        }

        viewModel.onMapLoaded()
    }


    /**
     * Chooses which side of its point each label sits on. The bearing from pickup to destination
     * is normalised to 0 to 360, so -30 becomes 330. Under 90 or over 270, roughly northward, puts
     * the pickup label below its point and the destination label above; otherwise the reverse, so
     * the labels sit on opposite sides. Without a destination the pickup label is centred and the
     * destination offset is left unchanged.
     */
    private fun setupMarkerPoints(journey: JobOfferViewModel.JourneyUI) {
        val pickupLocation = journey.pickUp.asLocation("")
        val destinationLocation = journey.destination?.asLocation("")
        if(destinationLocation == null) {
            pickupAddressPoint = getXY(pickupMarkerAddress, Gravity.CENTER)
            setupMapStageIcons(journey.vias, journey.pickUp, journey.destination, journey.finalStage)
            return
        }
        val bearing = (pickupLocation.bearingTo(destinationLocation) + 360) % 360
        val pickupGravity: Int
        val destinationGravity: Int
        if(bearing < 90 || bearing > 270) {
            pickupGravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            destinationGravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        }
        else {
            pickupGravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            destinationGravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        }
        pickupAddressPoint = getXY(pickupMarkerAddress, pickupGravity)
        destinationAddressPoint = getXY(destinationMarkerAddress, destinationGravity)
        setupMapStageIcons(journey.vias, journey.pickUp, journey.destination, journey.finalStage)
    }
    /**
     * Adds a marker for each via, reusing one via bitmap, plus one each for pickup, drop-off and
     * final stage when present, each icon rasterised from its vector drawable.
     */
    private fun setupMapStageIcons(vias: List<LatLng>, pickUp: LatLng?, dropOff: LatLng?, finalStage: LatLng?) {
        var viaMarker: BitmapDescriptor = bitmapFromVector(R.drawable.job_offer_via_map_icon)
        vias.forEach { pointLat ->
            val viaMarkerOptions  = MarkerOptions()
                .position(pointLat)
                .icon(viaMarker)
            mapView?.addMarker(viaMarkerOptions)
        }

        if(pickUp!=null) {
            var pickUpMarker: BitmapDescriptor = bitmapFromVector(R.drawable.job_offer_pick_up)
            val pickUpMarkerOptions = MarkerOptions()
                .position(pickUp)
                .icon(pickUpMarker)
            mapView?.addMarker(pickUpMarkerOptions)
        }

        if(dropOff!=null) {
            var dropOffMarker: BitmapDescriptor = bitmapFromVector(R.drawable.job_offer_drop_off)
            val dropOffMarkerOptions = MarkerOptions()
                .position(dropOff)
                .icon(dropOffMarker)
            mapView?.addMarker(dropOffMarkerOptions)
        }

        if(finalStage!=null) {
            var finalStageMarker: BitmapDescriptor = bitmapFromVector(R.drawable.job_offer_final_stage)
            val finalStageMarkerOptions = MarkerOptions()
                .position(finalStage)
                .icon(finalStageMarker)
            mapView?.addMarker(finalStageMarkerOptions)
        }
    }

    /**
     * Rasterises the drawable at its intrinsic size into an ARGB_8888 bitmap, since
     * BitmapDescriptorFactory takes bitmaps. A missing drawable throws at the !!, and one without
     * an intrinsic size makes createBitmap throw.
     */
    private fun bitmapFromVector(vectorResId: Int): BitmapDescriptor {

        // below line is use to generate a drawable.
        val vectorDrawable = ContextCompat.getDrawable(requireContext(), vectorResId)

        // below line is use to set bounds to our vector drawable.
        vectorDrawable!!.setBounds(
            0,
            0,
            vectorDrawable.intrinsicWidth,
            vectorDrawable.intrinsicHeight
        )

        // below line is use to create a bitmap for our
        // drawable which we have added.
        val bitmap = Bitmap.createBitmap(
            vectorDrawable.intrinsicWidth,
            vectorDrawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )

        // below line is use to add bitmap in our canvas.
        val canvas = Canvas(bitmap)

        // below line is use to draw our
        // vector drawable in canvas.
        vectorDrawable.draw(canvas)

        // after generating our bitmap we are returning a descriptor built from it.
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    /**
     * Gives a label's offset from its map point, measured against a 40 dp square centred on the
     * point. At 2 px per dp with a 60 px tall label, TOP gives y = -40 - (60 + 24) = -124, BOTTOM
     * gives -40 + 16 = -24, and centred vertical gravity gives 0. CENTER_HORIZONTAL leaves x at 0,
     * so the label's left edge is at the point. Sizes are read as they are now, and a null view
     * returns (0, 0).
     */
    private fun getXY(markerAddress: View?, gravity: Int): Point {
        val width = UtilMethods.getDPToPixels(40).toInt().toFloat()
        val height = UtilMethods.getDPToPixels(40).toInt().toFloat()
        val offsetX = -(width / 2)
        val offsetY = -(height / 2)

        var y = 0f
        var x = 0f
        if(markerAddress != null) {
            val w: Float = markerAddress.width.toFloat()
            val h: Float = markerAddress.height.toFloat()

            when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.TOP -> y = offsetY - (h + UtilMethods.getDPToPixels(12))
                Gravity.BOTTOM -> y = offsetY + UtilMethods.getDPToPixels(8)
                else -> {}
            }

            when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.RIGHT -> x = offsetX - UtilMethods.getDPToPixels(8)
                Gravity.LEFT -> x = offsetX + width - w + UtilMethods.getDPToPixels(8)
                else -> {}
            }
        }

        return Point(x.toInt(), y.toInt())
    }

    /**
     * Places a label at its map point plus offset and keeps it inside the map horizontally. A null
     * screen point hides the label. A missing label, a missing offset or a label not yet measured
     * leaves it unchanged. For example, at 2 px per dp with a 1000 px map, a 300 px label at x 800
     * ends past 1000 - 70 - 40 = 890, so it moves to 590. With a left-side offset, an x of 30
     * becomes 56, and -60 becomes -60 + 40 + 56 = 36.
     */
    private fun updateMarkerForPoint(mPoint: Point?, markerAddress: View?, addressPoint: Point?) {
        if(mPoint == null) {
            markerAddress?.visibility = View.INVISIBLE
            return
        }
        if(markerAddress == null || addressPoint == null || markerAddress.width == 0) {
            return
        }
        markerAddress.visibility = View.VISIBLE

        var firstPoint = addressPoint.x.toFloat() + mPoint.x
        val secondPoint = addressPoint.y.toFloat() + mPoint.y
        val lastPoint = firstPoint + markerAddress.width
        val width = mapHolder.width
        val leftSide = addressPoint.x > MARKER_PADDING

        when  {
            leftSide && firstPoint < LEFT_MARKER_EDGE && firstPoint > -MARKER_PADDING -> firstPoint = LEFT_MARKER_EDGE
            leftSide && firstPoint <= -MARKER_PADDING -> firstPoint += MARKER_PADDING + LEFT_MARKER_EDGE
            !leftSide && lastPoint > width - MARKER_EDGE - MARKER_PADDING -> firstPoint = width - markerAddress.width - MARKER_EDGE - MARKER_PADDING
        }

        if(markerAddress.translationX != firstPoint) {
            markerAddress.translationX = firstPoint
        }
        if(markerAddress.translationY != secondPoint) {
            markerAddress.translationY = secondPoint
        }
    }

    /**
     * These overloads without a UUID show the retry dialog through the hosting activity. With no
     * base activity the safe call returns null and nothing is shown.
     */
    override fun retry(response: WebAPIConnection.ResponseObject) = baseActivity?.retryDialog(response)
    override fun retry(response: RalvirexMessenger.ResponseObject) = baseActivity?.retryDialog(response)
}
