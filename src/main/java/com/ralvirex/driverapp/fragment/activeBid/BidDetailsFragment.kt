/*
 * Shows one job offer (bid) as a screen that the driver accepts or rejects by swiping a card, with
 * a static map, price, ETA, passenger, flight and challenge details. BidDetailsViewModel pushes
 * every value through LiveData; setupObservers copies each emission onto views that setupViews
 * bound once. When Google Maps is configured, onMapReady stores the map, and later route, camera
 * and marker emissions draw on it. Pickup and drop-off address labels are ordinary views laid over
 * the map: each layout pass and camera move re-projects them to screen pixels. The order is fixed:
 * views are bound, then the map is requested, then observers are attached.
 */
package com.ralvirex.driverapp.fragment.activeBid

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.doOnNextLayout
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.airbnb.lottie.LottieAnimationView
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.JobDetailsStagesAdapter
import com.ralvirex.driverapp.adapter.incentive.ChallengeJobIconsAdapter
import com.ralvirex.driverapp.data.FlightStats.FlightContent
import com.ralvirex.driverapp.data.FlightStats.FlightStatus
import com.ralvirex.driverapp.data.Route
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.interfaces.DialogClickHandling
import com.ralvirex.driverapp.interfaces.OnBackPressedListener
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.RalvirexMessenger
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.util.UtilMethods.asLocation
import com.ralvirex.driverapp.util.UtilMethods.dpToPx
import com.ralvirex.driverapp.util.UtilMethods.getDPToPixels
import com.ralvirex.driverapp.view.JobOfferSwipeLayout
import com.ralvirex.driverapp.viewmodel.BidDetailsViewModel
import com.ralvirex.driverapp.viewmodel.BidDetailsViewModel.Challenge
import com.ralvirex.driverapp.viewmodel.BidDetailsViewModel.PaymentType
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.text.DateFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Acts as the view model's context and retry provider and the activity's back-press listener, so
 * those callbacks all reach this fragment.
 */
class BidDetailsFragment : BaseFragment(), ContextProvider,
    OnMapReadyCallback, RetryProvider, OnBackPressedListener {

    /**
     * Pixel sizes are computed once from dp. MARKER_PADDING, MARKER_EDGE and LEFT_MARKER_EDGE
     * bound how far an address label may sit from the map's left and right edges in
     * updateMarkerForPoint.
     */
    companion object {
        private const val DEFAULT_MAP_ZOOM = 14f
        private val MARKER_PADDING = UtilMethods.getDPToPixels(30)
        private val MARKER_EDGE = UtilMethods.getDPToPixels(8)
        private val LEFT_MARKER_EDGE = UtilMethods.getDPToPixels(60)
    }

    /**
     * Scoped to this fragment, so it lives as long as the fragment and not the activity.
     */
    private lateinit var viewModel: BidDetailsViewModel
    private lateinit var rootView: View
    
    private lateinit var dragCard: View
    private lateinit var minimiseBtn: View
    private lateinit var backArrows: View
    private lateinit var backClose: View
    private lateinit var title: TextView
    private lateinit var swipeContainer: View
    private var mapMeterHolder: View? = null
    private lateinit var contentMockMeter: View
    private lateinit var swipeView: JobOfferSwipeLayout
    private lateinit var acceptArrows: LottieAnimationView
    private lateinit var rejectArrows: LottieAnimationView
    private lateinit var acceptText: TextView
    private lateinit var rejectText: TextView
    private lateinit var acceptingTextView: TextView
    private lateinit var rejectingTextView: TextView
    private lateinit var acceptBackground: View
    private lateinit var rejectBackground: View
    private lateinit var timeIcon: View
    private lateinit var surgeHolder: View
    private lateinit var surgeAmount: TextView
    private lateinit var price: TextView
    private lateinit var priceHolder: View
    private lateinit var timeHolder: View
    private lateinit var detailsHolder: View
    private lateinit var incentiveHolder: View
    private lateinit var incentivePay: TextView
    private lateinit var dividerIncentive: View
    private lateinit var cardDivider: View
    private lateinit var capabilitiesHolder: View

    private lateinit var luggageIcon: View
    private lateinit var luggageText: TextView
    private lateinit var passengerIcon: View
    private lateinit var passengerText: TextView
    private lateinit var highlyRatedPassenger: View
    private lateinit var flightHolder: View
    private lateinit var flightTerminal: TextView
    private lateinit var flightTime: TextView
    private lateinit var flightNumber: TextView
    private lateinit var flightStatus: TextView
    private lateinit var noteHolder: View
    private lateinit var noteText: TextView
    private lateinit var etaHolder: View
    private lateinit var etaText: TextView
    private lateinit var timeText: TextView
    private lateinit var distanceText: TextView
    private lateinit var totalLabel: TextView

    /**
     * Overlay labels positioned with translationX/Y over the map, not map markers; their measured
     * size feeds getXY.
     */
    private lateinit var pickupMarkerAddress: View
    private lateinit var dropOffMarkerAddress: View

    private lateinit var pickUpMarkerEtaHolder: View
    private lateinit var pickUpEtaLoading: View
    private lateinit var pickUpMarkerEta: TextView
    private lateinit var pickUpMarkerDistance: TextView
    private lateinit var dropOffMarkerEtaHolder: View
    private lateinit var dropOffEtaLoading: View
    private lateinit var dropOffMarkerEta: TextView
    private lateinit var dropOffMarkerDistance: TextView

    private lateinit var stagesList : LinearLayout
    private lateinit var stagesHolder : View
    private lateinit var mapViewGroup : View
    /**
     * Null until onMapReady runs, and stays null when Google Maps is not configured, so every map
     * call here goes through a safe call.
     */
    private var mapView : GoogleMap? = null
    private lateinit var mapHolder : View

    private lateinit var challengeHolder : View
    private lateinit var challengeInnerHolder : View
    private lateinit var challengeTitle : TextView
    private lateinit var challengeProgress : TextView
    private lateinit var challengeTotal : TextView
    private lateinit var challengeIconList : RecyclerView

    private lateinit var paymentTypeIcon : ImageView
    private lateinit var paymentTypeText : TextView
    private lateinit var capabilitiesIcon : ImageView
    private lateinit var capabilitiesText : TextView

    /**
     * Offsets of each label from its pin's screen point, from getXY. They are recomputed by
     * setupMarkerPoints before every placement.
     */
    private var pickupAddressPoint: Point? = null
    private var dropOffAddressPoint: Point? = null
    private val stageAdapter = JobDetailsStagesAdapter()
    private lateinit var inflater: LayoutInflater

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Arguments, the providers and the lifecycle observer are handed to the view model before
        // any view or observer exists, so its first emissions already have them.
        viewModel = ViewModelProvider(this).get(BidDetailsViewModel::class.java)
        with(viewModel) {
            arguments = this@BidDetailsFragment.arguments
            setContextProvider(this@BidDetailsFragment)
            setRetryProvider(this@BidDetailsFragment)
            // Observes the fragment lifecycle, not viewLifecycleOwner, so the view model also sees
            // events while no view exists.
            lifecycle.addObserver(this)
        }
        this.inflater = inflater
        rootView = inflater.inflate(R.layout.fragment_bid_details, container, false)
        // setupObservers needs every lateinit view bound first, and setupMap's fallback branch
        // hides views that setupViews looked up; reordering these calls would throw
        // UninitializedPropertyAccessException.
        setupViews()
        setupMap()
        setupObservers()
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Tints the status bar to match the top of this screen for as long as it is started.
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(),R.color.bid_details_start_gradient)
    }

    override fun onStop() {
        super.onStop()
        // On stop, the bar goes transparent when the IS_ACTIVE_BID argument is true and back to
        // the app background colour otherwise; a missing argument counts as false.
        if (arguments?.getBoolean("IS_ACTIVE_BID") == true) requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(),R.color.transparent)
        else requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(),R.color.app_background_two_color)
    }

    override fun getRootView(): View = rootView

    override fun log(msg: String) = MainApplication.log(msg)

    private fun setupViews() {
        with(rootView) {
            dragCard = findViewById(R.id.active_bid_details_drag_card)
            minimiseBtn = findViewById(R.id.minimise)
            minimiseBtn.setOnClickListener {
                // The second argument is whether the root view is currently VISIBLE. The
                // back-press path passes the fragment's isVisible instead.
                viewModel.onBackClicked(requireActivity(), this@BidDetailsFragment.rootView.visibility == View.VISIBLE)
            }
            backArrows = findViewById(R.id.active_bid_details_back_arrows)
            backClose = findViewById(R.id.active_bid_details_back_close)
            title =  findViewById(R.id.bid_details_title)

            swipeContainer = findViewById(R.id.swipe_container)
            mapMeterHolder = findViewById(R.id.map_meter_holder)
            contentMockMeter = findViewById(R.id.content_mock_meter)
            swipeView = findViewById(R.id.active_bid_details_swipe)
            // Swipe results go to onSwipeAction, and rejecting is allowed from the start; canSwipe
            // later decides whether swiping is possible at all.
            with(swipeView) {
                // The swipe layout moves the drag card itself, found here in the same tree as
                // dragCard.
                viewToMove = findViewById(R.id.active_bid_details_drag_card)
                setOnActionsListener {
                    viewModel.onSwipeAction(it)
                }
                setCanReject(true)
            }
            acceptArrows = findViewById(R.id.bid_arrows)
            rejectArrows = findViewById(R.id.skip_arrows)
            acceptText = findViewById(R.id.bid)
            rejectText = findViewById(R.id.skip)
            acceptingTextView = findViewById(R.id.acceptingText)
            rejectingTextView = findViewById(R.id.rejectingText)
            acceptBackground = findViewById(R.id.accepting_background)
            rejectBackground = findViewById(R.id.rejecting_background)

            timeIcon = findViewById(R.id.time_icon)
            surgeHolder = findViewById(R.id.surge)
            surgeAmount = findViewById(R.id.surge_amount)
            price = findViewById(R.id.price)
            priceHolder = findViewById(R.id.price_holder)
            timeHolder = findViewById(R.id.bid_details_time_holder)
            timeText = findViewById(R.id.bid_details_time_text)
            detailsHolder = findViewById(R.id.details_holder)
            incentiveHolder = findViewById(R.id.incentive_holder)
            incentivePay = findViewById(R.id.incentive_amount)
            dividerIncentive = findViewById(R.id.incentive_divider)
            cardDivider = findViewById(R.id.card_div)
            capabilitiesHolder = findViewById(R.id.capabilities_holder)
            luggageIcon = findViewById(R.id.luggage_icon)
            luggageText = findViewById(R.id.luggage_amount)
            passengerIcon = findViewById(R.id.passenger_icon)
            passengerText = findViewById(R.id.passenger_amount)
            highlyRatedPassenger = findViewById(R.id.passenger_good_icon)
            flightHolder = findViewById(R.id.flight_holder)
            flightStatus = findViewById(R.id.flight_status)
            flightNumber = findViewById(R.id.flight_number)
            flightTerminal = findViewById(R.id.flight_terminal)
            flightTime = findViewById(R.id.flight_time)
            noteHolder = findViewById(R.id.note_holder)
            noteText = findViewById(R.id.note)
            etaHolder = findViewById(R.id.eta_holder)
            etaText = findViewById(R.id.etaText)
            distanceText = findViewById(R.id.distance)
            totalLabel = findViewById(R.id.total)

            pickupMarkerAddress = findViewById(R.id.pickupMarkerAddress)
            // Both label views contain children with the same ids, so each child is searched
            // inside its own label and not from the root.
            pickUpMarkerDistance = pickupMarkerAddress.findViewById(R.id.marker_distance)
            pickUpMarkerEtaHolder = pickupMarkerAddress.findViewById(R.id.eta)
            pickUpMarkerEta = pickupMarkerAddress.findViewById(R.id.marker_time)
            pickUpEtaLoading = pickupMarkerAddress.findViewById(R.id.etaLoading)
            dropOffMarkerAddress = findViewById(R.id.dropOffMarkerAddress)
            dropOffMarkerDistance = dropOffMarkerAddress.findViewById(R.id.marker_distance)
            dropOffMarkerEtaHolder = dropOffMarkerAddress.findViewById(R.id.eta)
            dropOffMarkerEta = dropOffMarkerAddress.findViewById(R.id.marker_time)
            dropOffEtaLoading = dropOffMarkerAddress.findViewById(R.id.etaLoading)

            // The same inner marker id gets a pickup or a drop-off colour, which is the only
            // difference between the two labels' styling.
            pickupMarkerAddress.findViewById<View>(R.id.marker).setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.pickup_off_marker_bg))
            dropOffMarkerAddress.findViewById<View>(R.id.marker).setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.drop_off_marker_bg))

            stagesList = findViewById(R.id.stops)
            stagesHolder = findViewById(R.id.stages_holder)

            mapViewGroup = findViewById(R.id.google_map)
            mapHolder = findViewById(R.id.map_holder)
            challengeTitle = findViewById(R.id.challenge_title)
            challengeProgress = findViewById(R.id.challenge_progress)
            challengeTotal = findViewById(R.id.challenge_total)
            challengeIconList = findViewById(R.id.iconList)
            challengeHolder = findViewById(R.id.challenge_holder)
            challengeInnerHolder  = findViewById(R.id.challenge_inner_holder)
            // The inflated view is not attached yet, so rootView.rootView resolves to rootView
            // itself and the search covers the same tree.
            paymentTypeIcon = this@BidDetailsFragment.rootView.rootView.findViewById(R.id.payment_type_icon)
            paymentTypeText = this@BidDetailsFragment.rootView.rootView.findViewById(R.id.payment_type_text)
            capabilitiesIcon = this@BidDetailsFragment.rootView.rootView.findViewById(R.id.capabilities_icon)
            capabilitiesText = this@BidDetailsFragment.rootView.rootView.findViewById(R.id.capabilities_text)
        }
    }

    private fun setupMap() {
        // Without Google Maps the map and both labels are hidden and onMapReady never runs, so
        // mapView stays null.
        if (Configuration.isGoogleMaps()) {
            val mapFragment =
                childFragmentManager.findFragmentById(R.id.google_map) as SupportMapFragment
            // onMapReady is called once the map is ready.
            mapFragment.getMapAsync(this)
        } else {
            mapHolder.visibility = View.GONE
            pickupMarkerAddress.visibility = View.GONE
            dropOffMarkerAddress.visibility = View.GONE
        }
    }

    private fun setupObservers() {
        viewModel.apply {
            // The payment and capability views must be updated before the divider and holder
            // visibility is recomputed, because both checks read those views' visibility.
            paymentType.observe(viewLifecycleOwner) { type ->
                setupPaymentTypeAndCapabilities(type)
                // Divider and holder visibility depend on several views, so each observer that
                // changes one of them recomputes both.
                cardDivider.visibility = if (showCardDivider()) View.VISIBLE else View.GONE
                detailsHolder.visibility = if (showDetailsHolder()) View.VISIBLE else View.GONE
            }
            // The method reference passes each emitted colour int straight to setBackgroundColor.
            setDragCardColour.observe(viewLifecycleOwner, dragCard::setBackgroundColor)
            backBtnIcon.observe(viewLifecycleOwner) { showArrows ->
                backArrows.visibility = if (showArrows) View.VISIBLE else View.GONE
                backClose.visibility = if (!showArrows) View.VISIBLE else View.GONE
            }
            setTitleText.observe(viewLifecycleOwner) {
                title.text = it
            }
            canSwipe.observe(viewLifecycleOwner) {
                swipeContainer.visibility = if (it) View.VISIBLE else View.GONE
                title.visibility = if (it) View.VISIBLE else View.GONE
                swipeView.setCanSwipe(it)
            }
            setSwipeBackgrounds.observe(viewLifecycleOwner) {
                acceptBackground.setBackgroundColor(it.first)
                rejectBackground.setBackgroundColor(it.second)
            }
            setArrowAnimations.observe(viewLifecycleOwner) {
                acceptArrows.setAnimation(it.first)
                rejectArrows.setAnimation(it.second)
            }
            setAcceptSwipeText.observe(viewLifecycleOwner) {
                acceptText.text = it.accept
                acceptingTextView.text = it.accepting
                swipeView.setAcceptedText(it.accepted)
            }
            setRejectSwipeText.observe(viewLifecycleOwner) {
                rejectText.text = it.reject
                rejectingTextView.text = it.rejecting
                swipeView.setRejectedText(it.rejected)
            }
            // A -1 component keeps the mock meter's current measured size. Any other value is
            // raised to at least 1, so (-1, 0) keeps the width and gives a height of 1px.
            meterSize.observe(viewLifecycleOwner) {
                val width =
                    if (it.first == -1) contentMockMeter.width else it.first.coerceAtLeast(1)
                val height =
                    if (it.second == -1) contentMockMeter.height else it.second.coerceAtLeast(1)
                val params = LinearLayout.LayoutParams(width, height)
                contentMockMeter.layoutParams = params
            }
            // The loading indicator is shown along with each ETA holder; the duration and distance
            // observers hide it again once values arrive.
            showEtaOnMap.observe(viewLifecycleOwner) {
                pickUpMarkerEtaHolder.visibility = if (it.first) View.VISIBLE else View.GONE
                pickUpEtaLoading.visibility = if (it.first) View.VISIBLE else View.GONE
                dropOffMarkerEtaHolder.visibility = if (it.second) View.VISIBLE else View.GONE
                dropOffEtaLoading.visibility = if (it.second) View.VISIBLE else View.GONE
            }
            // Showing or hiding the ETA holder changes showTopDetails, so the divider and holder
            // are recomputed here.
            setEtaHolderVisible.observe(viewLifecycleOwner) {
                etaHolder.visibility = if (it) View.VISIBLE else View.GONE
                cardDivider.visibility = if (showCardDivider()) View.VISIBLE else View.GONE
                detailsHolder.visibility = if (showDetailsHolder()) View.VISIBLE else View.GONE
            }
            setEtaLabelVisible.observe(viewLifecycleOwner) {
                etaText.visibility = if (it) View.VISIBLE else View.GONE
                totalLabel.visibility = if (it) View.VISIBLE else View.GONE
                timeIcon.visibility = if (it) View.VISIBLE else View.GONE
            }
            setEtaLabelText.observe(viewLifecycleOwner) {
                etaText.text = it
            }
            setTotalLabelText.observe(viewLifecycleOwner) {
                totalLabel.text = it
            }
            setCapabilitiesHolderVisible.observe(viewLifecycleOwner) {
                capabilitiesHolder.visibility = if (it) View.VISIBLE else View.GONE
                cardDivider.visibility = if (showCardDivider()) View.VISIBLE else View.GONE
                detailsHolder.visibility = if (showDetailsHolder()) View.VISIBLE else View.GONE
            }
            setPassengerIconVisible.observe(viewLifecycleOwner) {
                passengerIcon.visibility = if (it) View.VISIBLE else View.GONE
            }
            setPassengerHighRatedVisible.observe(viewLifecycleOwner) {
                highlyRatedPassenger.visibility = if (it) View.VISIBLE else View.GONE
            }
            setPassengerText.observe(viewLifecycleOwner) {
                passengerText.text = it
            }
            setPassengerVisible.observe(viewLifecycleOwner) {
                passengerText.visibility = if (it) View.VISIBLE else View.GONE
            }
            setLuggageText.observe(viewLifecycleOwner) {
                luggageText.text = it
            }
            setLuggageVisible.observe(viewLifecycleOwner) {
                luggageIcon.visibility = if (it) View.VISIBLE else View.GONE
                luggageText.visibility = if (it) View.VISIBLE else View.GONE
            }
            setIncentiveHolderVisible.observe(viewLifecycleOwner) {
                incentiveHolder.visibility = if (it) View.VISIBLE else View.GONE
            }
            setIncentiveAmountText.observe(viewLifecycleOwner) {
                incentivePay.text = it
            }
            setIncentivePlusVisible.observe(viewLifecycleOwner) {
                dividerIncentive.visibility = if (it) View.VISIBLE else View.GONE
            }
            setSurgePriceHolderVisible.observe(viewLifecycleOwner) {
                surgeHolder.visibility = if (it) View.VISIBLE else View.GONE
                cardDivider.visibility = if (showCardDivider()) View.VISIBLE else View.GONE
                detailsHolder.visibility = if (showDetailsHolder()) View.VISIBLE else View.GONE
            }
            surgeAmount.observe(viewLifecycleOwner) {
                this@BidDetailsFragment.surgeAmount.text = it
            }
            setPriceText.observe(viewLifecycleOwner) {
                price.text = it
            }
            setPriceVisibility.observe(viewLifecycleOwner) {
                priceHolder.visibility = if (it) View.VISIBLE else View.GONE
                cardDivider.visibility = if (showCardDivider()) View.VISIBLE else View.GONE
                detailsHolder.visibility = if (showDetailsHolder()) View.VISIBLE else View.GONE
            }
            // The time holder is only ever shown here, never hidden. The leading space separates
            // the text from the icon beside it.
            setTimeText.observe(viewLifecycleOwner) {
                timeHolder.visibility = View.VISIBLE
                timeText.text = " $it"
            }
            distanceTotal.observe(viewLifecycleOwner) {
                distanceText.text = it
            }
            distanceTotalVisible.observe(viewLifecycleOwner) {
                distanceText.visibility = if (it) View.VISIBLE else View.GONE
            }
            // Receives the points to frame. The camera only moves after the pickup label's next
            // layout, so its height can be used as padding.
            mapLocation.observe(viewLifecycleOwner) {
                setupInitialCameraPosition(it)
            }
            routeOnMap.observe(viewLifecycleOwner) {
                setUpRoute(it)
            }
            // Labels are placed once the markers arrive, and the camera-move listener keeps them
            // placed from then on.
            journeyMarkers.observe(viewLifecycleOwner) {
                setUpMarkersOnMap()
                setUpOnCameraMove()
            }
            pickUpAddress.observe(viewLifecycleOwner) {
                pickupMarkerAddress.findViewById<TextView>(R.id.address).text = it
                pickupMarkerAddress.visibility = View.VISIBLE
                // New text changes the label's size, and getXY and the width check in
                // updateMarkerForPoint need that measured size, so placement waits for the next
                // layout.
                pickupMarkerAddress.doOnNextLayout { setUpMarkersOnMap() }
            }
            // A duration or distance arriving hides the loading indicator and re-places the label
            // after it has resized.
            pickUpDuration.observe(viewLifecycleOwner) {
                pickUpMarkerEta.visibility = View.VISIBLE
                pickUpMarkerEta.text = it
                pickUpEtaLoading.visibility = View.GONE
                pickUpMarkerEta.doOnNextLayout { setUpMarkersOnMap() }
            }
            pickUpDistance.observe(viewLifecycleOwner) {
                pickUpMarkerDistance.visibility = View.VISIBLE
                pickUpMarkerDistance.text = it
                pickUpEtaLoading.visibility = View.GONE
                pickUpMarkerDistance.doOnNextLayout { setUpMarkersOnMap() }
            }
            dropOffAddress.observe(viewLifecycleOwner) {
                dropOffMarkerAddress.findViewById<TextView>(R.id.address).text = it
                dropOffMarkerAddress.visibility = View.VISIBLE
                dropOffMarkerAddress.doOnNextLayout { setUpMarkersOnMap() }
            }
            dropOffDuration.observe(viewLifecycleOwner) {
                dropOffMarkerEta.visibility = View.VISIBLE
                dropOffMarkerEta.text = it
                dropOffEtaLoading.visibility = View.GONE
                dropOffMarkerEta.doOnNextLayout { setUpMarkersOnMap() }
            }
            dropOffDistance.observe(viewLifecycleOwner) {
                dropOffMarkerDistance.visibility = View.VISIBLE
                dropOffMarkerDistance.text = it
                dropOffEtaLoading.visibility = View.GONE
                dropOffMarkerDistance.doOnNextLayout { setUpMarkersOnMap() }
            }
            taxiLoc.observe(viewLifecycleOwner) {
                // The isAddedToMap check adds the taxi marker only once however often taxiLoc
                // emits. The marker object also follows the fragment lifecycle after that.
                if (!it.isAddedToMap) {
                    it.addMarker(mapView)
                    this@BidDetailsFragment.lifecycle.addObserver(it)
                }
            }
            // The stage section is hidden for an empty list, and the adapter builds the stop rows
            // directly into stagesList.
            jobStages.observe(viewLifecycleOwner) {
                stagesHolder.visibility = if (it.isNotEmpty()) View.VISIBLE else View.GONE
                stageAdapter.buildLayout(stagesList, it)
            }
            // With no journey the map and pickup label are hidden; the drop-off label's visibility
            // is left as it is.
            noJourney.observe(viewLifecycleOwner) {
                mapHolder.visibility = View.GONE
                pickupMarkerAddress.visibility = View.GONE
            }
            // The pair is destructured, and flight details are drawn only when both the data and
            // the number are present; otherwise the section is hidden.
            flightDataLiveData.observe(viewLifecycleOwner) { (flightData, flightNumber) ->
                if (flightData != null && flightNumber != null){
                    drawFlightStats(flightData, flightNumber)
                } else flightHolder.visibility = View.GONE
            }
            driverNote.observe(viewLifecycleOwner) {
                if (it.isNotEmpty()) {
                    noteHolder.visibility = View.VISIBLE
                    noteText.text = it
                } else noteHolder.visibility = View.GONE
            }
            // No booking found closes this screen through the view model.
            noBookingFoundLiveData.observe(viewLifecycleOwner) {
                viewModel.onCloseClicked(requireActivity())
            }
            onBidError.observe(viewLifecycleOwner, true) {
                val (messageId, overrideId) = it
                // A non-null overrideId switches the error dialog to a yes/cancel choice that can
                // resend the swipe. Without it the dialog only reports the message.
                val dialogClickHandling = if (overrideId != null) {
                    dialogClickForOverride()
                } else null
                if (dialogClickHandling != null) {
                    // The view model is told the override dialog is showing before it opens; both
                    // dialog buttons clear the flag again.
                    isShowingBidOverrideDialog(true)
                    (activity as MainActivity).showCustomMessageCloseDialog(
                        R.string.error,
                        messageId,
                        R.string.yes,
                        R.string.cancel,
                        dialogClickHandling
                    )
                } else
                    (activity as MainActivity).showCustomMessageCloseDialog(R.string.error, messageId,null)
            }
            // Returns the swipe card to its starting position, for example after an error.
            resetCard.observe(viewLifecycleOwner) {
                swipeView.reset()
            }
            challenge.observe(viewLifecycleOwner) {
                setupChallenge(it)
            }
        }
    }

    private fun setupChallenge(challenge: Challenge?) {
        // A null challenge leaves the section untouched, so it keeps whatever visibility the
        // layout gave it.
        challenge ?: return

        challengeProgress.visibility = View.GONE
        challengeTotal.visibility = View.GONE

        // A new layout manager is assigned on every call, while the adapter below is reused.
        challengeIconList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        // The adapter and its 80-unit item decoration are created only on the first call; later
        // calls swap the items, so decorations do not pile up on each emission.
        if (challengeIconList.adapter == null) {
            val adapter = ChallengeJobIconsAdapter()
            adapter.items = challenge.icons
            challengeIconList.adapter = adapter
            challengeIconList.addItemDecoration(ChallengeJobIconsAdapter.ItemDecorator(80))
        } else {
            (challengeIconList.adapter as ChallengeJobIconsAdapter).apply {
                this.items = challenge.icons
                notifyDataSetChanged()
            }
        }
        // With more than one icon a generic multi-challenge title replaces the single challenge
        // name.
        if (challenge.icons.size > 1) {
            challengeTitle.text = requireActivity().getString(R.string.mutli_challenge)
        } else {
            challengeTitle.text = challenge.name
        }
        challengeHolder.visibility = View.VISIBLE
    }

    /**
     * The positive click resends swipe action 2 with the override flag set to true, and both
     * buttons clear the view model's dialog flag.
     */
    private fun dialogClickForOverride() : DialogClickHandling {
        return object : DialogClickHandling() {
            override fun onPositiveClick(dialog: MaterialDialog) {
                viewModel.onSwipeAction(2, true)
                viewModel.isShowingBidOverrideDialog(false)
            }

            override fun onNegativeClick(dialog: MaterialDialog) {
                viewModel.isShowingBidOverrideDialog(false)
            }
        }
    }

    /**
     * The divider separates the top and bottom groups, so it needs both to be showing. For
     * example, ETA visible with capabilities hidden shows the holder but not the divider.
     */
    private fun showCardDivider() : Boolean = showTopDetails() && showBottomDetails()

    /**
     * The whole details holder is hidden only when neither group has anything visible.
     */
    private fun showDetailsHolder() : Boolean = showTopDetails() || showBottomDetails()

    /**
     * isVisible checks only each view's own visibility, not its parents'.
     */
    private fun showTopDetails() : Boolean = etaHolder.isVisible || priceHolder.isVisible || surgeHolder.isVisible || isPaymentTypeOrCapabilitiesVisible()

    private fun showBottomDetails() : Boolean = capabilitiesHolder.isVisible

    private fun isPaymentTypeOrCapabilitiesVisible() : Boolean = paymentTypeIcon.isVisible || paymentTypeText.isVisible || capabilitiesIcon.isVisible || capabilitiesText.isVisible

    /**
     * Draws the route as a 10px polyline, white in night mode and black otherwise. Nothing is
     * drawn when the route is null or the map is not ready.
     */
    private fun setUpRoute(routeModel: Route?) {
        routeModel ?: return
        mapView?.apply {
            val color = if (resources.getBoolean(R.bool.isNightModeResUsed)) Color.WHITE else Color.BLACK
            val polylineOptions: PolylineOptions =
                PolylineOptions().addAll(routeModel.points).color(color)
            addPolyline(polylineOptions.width(10f))
        }
    }

    private fun setupInitialCameraPosition(latLngs: List<LatLng>) {
        // The listener removes itself on its first call, so the camera is positioned once per
        // emission, after the pickup label has a measured height.
        pickupMarkerAddress.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                v.removeOnLayoutChangeListener(this)
                mapView?.apply {
                    try {
                        when {
                            // With several points, the padding is 16dp plus the pickup label's
                            // height. For a 60px label at density 2 that gives 32 + 60 = 92px on
                            // every side, keeping the label inside the view.
                            latLngs.size > 1 -> {
                                val builder = LatLngBounds.Builder()
                                for (latLng in latLngs) {
                                    builder.include(latLng)
                                }
                                val bounds = builder.build()
                                val padding = dpToPx(16) + pickupMarkerAddress.height
                                moveCamera(
                                    CameraUpdateFactory.newLatLngBounds(
                                        bounds,
                                        padding
                                    )
                                )
                            }
                            // A single point is centred at zoom 14; an empty list returns without
                            // moving the camera or placing labels.
                            latLngs.size == 1 -> {
                                moveCamera(
                                    CameraUpdateFactory.newLatLngZoom(
                                        latLngs.first(),
                                        DEFAULT_MAP_ZOOM
                                    )
                                )
                            }
                            else -> return
                        }
                        setUpMarkersOnMap()
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
            }
        })
    }

    /**
     * Every camera movement re-projects the pins to screen points so the labels follow them.
     */
    private fun setUpOnCameraMove() {
        mapView?.setOnCameraMoveListener {
            setUpMarkersOnMap()
        }
    }

    /**
     * Public and called from several layout callbacks. It does nothing until journeyMarkers holds
     * a value. Each call recomputes the label offsets, adds the stage icons and then moves the
     * labels to the pins' screen pixels.
     */
    fun setUpMarkersOnMap() {
        val markers = viewModel.journeyMarkers.value ?: return
        val pickUp = markers.pickUp
        val destination = markers.destination
        val isPrebooking = markers.isPrebooking
        setupMarkerPoints(pickUp, destination, markers.showDropOff, isPrebooking)
        if (pickUp != null) {
            // toScreenLocation turns the LatLng into pixel coordinates inside the map view.
            val startPoint = mapView?.projection?.toScreenLocation(pickUp)
            if(startPoint != null) {
                updateMarkerForPoint(
                    startPoint,
                    pickupMarkerAddress,
                    pickupAddressPoint
                )
            }
        }
        // The drop-off label is positioned only for prebookings; otherwise it stays where it was.
        val destinationNullCheck = if (isPrebooking) destination else null
        if (destinationNullCheck != null) {
            val endPoint = mapView?.projection?.toScreenLocation(destinationNullCheck)
            if(endPoint != null) {
                updateMarkerForPoint(
                    endPoint,
                    dropOffMarkerAddress,
                    dropOffAddressPoint
                )
            }
        }
    }

    /**
     * Runs once when the map is ready; until then every map call in this fragment is skipped
     * through the null mapView.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.mapView = googleMap
        try {
            // The style is chosen by the night-mode resource flag. A false return only logs a
            // message, and a thrown error is recorded, so the map is still set up either way.
            val isSuccess = googleMap.setMapStyle(
                MapStyleOptions.loadRawResourceStyle(
                    requireContext(),
                    if (resources.getBoolean(R.bool.isNightModeResUsed)) R.raw.night_style_json else R.raw.day_style_json
                )
            )

            if (!isSuccess) {
                MainApplication.log("Style parsing failed.")
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        // All gestures and controls are off, so the map acts as a static picture that only this
        // code moves.
        googleMap.uiSettings.setAllGesturesEnabled(false)
        googleMap.uiSettings.isIndoorLevelPickerEnabled = false
        googleMap.uiSettings.isZoomControlsEnabled = false
        googleMap.uiSettings.isRotateGesturesEnabled = false
        googleMap.uiSettings.isMyLocationButtonEnabled = false
        googleMap.uiSettings.isScrollGesturesEnabledDuringRotateOrZoom = false
        googleMap.uiSettings.isScrollGesturesEnabled = false
        googleMap.uiSettings.isMapToolbarEnabled = false
        // Returning true consumes marker taps, so the map's default tap handling does not run.
        googleMap.setOnMarkerClickListener { true }

        // Without any location permission the remaining map setup is skipped
        if (ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Only reached with a location permission. Without one, the zoom cap, the idle listener
        // and onMapLoaded are all skipped.
        googleMap.isMyLocationEnabled = false
        googleMap.isIndoorEnabled = false
        googleMap.isTrafficEnabled = false
        googleMap.setMaxZoomPreference(18f)
        // Each time the camera settles, the current zoom goes to the view model, or null if the
        // map has become unavailable.
        mapView?.setOnCameraIdleListener {
            viewModel.onZoomLevelChanged(mapView?.cameraPosition?.zoom)
        }
        viewModel.onMapLoaded()
    }

    /**
     * Picks which side of its pin each label sits on so the two labels point away from each other,
     * then adds the stage icons.
     */
    private fun setupMarkerPoints(
        pickUp: LatLng?,
        dropOff: LatLng?,
        showDropOff: Boolean,
        isPrebooking: Boolean
    ) {
        val pickUpLocation = pickUp?.asLocation("")
        val dropOffLocation = dropOff?.asLocation("")
        // Without a drop-off, the pickup offset uses CENTER. That gravity is neither TOP/BOTTOM
        // nor LEFT/RIGHT, so the offset is (0, 0), and the drop-off offset keeps its previous
        // value.
        if (dropOffLocation == null) {
            pickupAddressPoint = getXY(
                pickupMarkerAddress,
                Gravity.CENTER
            )
            setupMapStageIcons(pickUp, dropOff, showDropOff, isPrebooking)
            return
        }
        // Adding 360 and taking the remainder maps the bearing into 0..360, so -45 becomes 315.
        // With no pickup the bearing counts as 0.
        val pointsBearing = if (pickUpLocation != null) {
            (pickUpLocation.bearingTo(dropOffLocation) + 360) % 360
        } else 0f

        // Up means the drop-off lies roughly north of the pickup. For example, 315 gives true and
        // 180 gives false.
        val isTop    = pointsBearing < 90 || pointsBearing > 270

        // When the drop-off is up, the pickup label goes below its pin and the drop-off label
        // above; otherwise they swap.
        val pickUpTopPoint   = if (isTop) Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL else Gravity.TOP or Gravity.CENTER_HORIZONTAL
        val dropOffTopPoint  = if (isTop) Gravity.TOP or Gravity.CENTER_HORIZONTAL else Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL

        pickupAddressPoint = getXY(pickupMarkerAddress, pickUpTopPoint)
        dropOffAddressPoint = getXY(dropOffMarkerAddress, dropOffTopPoint)
        setupMapStageIcons(pickUp, dropOff, showDropOff, isPrebooking)
    }

    /**
     * Adds a pickup icon, and a drop-off icon when showDropOff is set. The prebooking flag chooses
     * the drop-off drawable over the final-stage drawable.
     */
    private fun setupMapStageIcons(pickUp: LatLng?, dropOff: LatLng?, showDropOff: Boolean, isPrebooking: Boolean) {
        pickUp?.let {
            val pickUpDescriptor = bitmapFromVector(R.drawable.job_offer_pick_up)
            val pickUpOptions = MarkerOptions()
                .position(it)
                .icon(pickUpDescriptor)
            mapView?.addMarker(pickUpOptions)
        }

        if(showDropOff) {
            dropOff?.let {
                val descriptor = bitmapFromVector(if (isPrebooking) R.drawable.job_offer_drop_off else R.drawable.job_offer_final_stage)
                val options = MarkerOptions()
                    .position(it)
                    .icon(descriptor)
                mapView?.addMarker(options)
            }
        }
    }

    /**
     * Rasterises the drawable at its intrinsic size into an ARGB_8888 bitmap, because the map's
     * marker icons accept bitmaps, not drawables.
     */
    private fun bitmapFromVector(@DrawableRes vectorResId: Int): BitmapDescriptor {
        val vectorDrawable = ContextCompat.getDrawable(requireContext(), vectorResId)
        // The !! throws if the resource id does not resolve to a drawable.
        vectorDrawable!!.setBounds(0, 0, vectorDrawable.intrinsicWidth, vectorDrawable.intrinsicHeight)
        val bitmap = Bitmap.createBitmap(vectorDrawable.intrinsicWidth, vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        vectorDrawable.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    // Offset of the address label from the marker point; axes without a TOP/BOTTOM or LEFT/RIGHT gravity stay at 0
    private fun getXY(markerAddress: View?, gravity: Int): Point  {
        // The pin is treated as a 40dp circle centred on its point, so half of it (-20dp) is the
        // pin's top or left edge relative to that point.
        val circleWidth = getDPToPixels(40).toInt()
        val circleHeight = getDPToPixels(40).toInt()
        val halfCircleX = -(circleWidth/2F)
        val halfCircleY = -(circleHeight/2F)
        var x = 0F
        var y = 0F
        markerAddress?.apply {
            val markerWidth = width.toFloat()
            val markerHeight = height.toFloat()
            // A label's offset is measured from the pin point to the label's top-left corner; a
            // null label yields (0, 0).
            y = when(gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                // TOP puts the label's bottom 12dp above the circle. For a 50dp-tall label, y =
                // -20 - (50 + 12) = -82dp.
                Gravity.TOP -> halfCircleY - (markerHeight + getDPToPixels(12))
                // BOTTOM starts the label 8dp below the circle's top edge, giving y = -20 + 8 =
                // -12dp.
                Gravity.BOTTOM -> halfCircleY + getDPToPixels(8)
                else -> 0F
            }
            // The calls in this fragment pass only CENTER or CENTER_HORIZONTAL, so x stays 0 for
            // them.
            when(gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.LEFT -> x = halfCircleX + circleWidth - markerWidth + getDPToPixels(8)
                Gravity.RIGHT -> x = halfCircleX - getDPToPixels(8)
            }
        }
        return Point(x.toInt(), y.toInt())
    }

    /**
     * Moves a label by translation so its top-left corner sits at the pin's screen point plus the
     * offset, clamped horizontally inside the map.
     */
    private fun updateMarkerForPoint(mPoint: Point?, markerAddress: View?, addressPoint: Point?) {
        if (mPoint == null) {
            markerAddress?.visibility = View.INVISIBLE
            return
        }
        if (markerAddress != null && addressPoint != null) {
            // A zero width means the label has not been laid out yet; the doOnNextLayout callbacks
            // call back in once it has a size.
            if (markerAddress.width == 0) return
            markerAddress.visibility = View.VISIBLE

            // Translation is relative to the label's layout position, so the screen point works as
            // an offset only while the labels are laid out at the map's origin.
            var markerAddressX = mPoint.x.toFloat() + addressPoint.x
            val markerAddressY = mPoint.y.toFloat() + addressPoint.y
            val markerAddressWidth = markerAddress.width.toFloat() + markerAddressX
            val mapHolderWidth = mapHolder.width

            // Keep the address label within the horizontal bounds of the map
            when {
                // The first two branches apply only to offsets wider than MARKER_PADDING. A label
                // starting between -MARKER_PADDING and LEFT_MARKER_EDGE snaps to LEFT_MARKER_EDGE,
                // and one further left is shifted right by LEFT_MARKER_EDGE + MARKER_PADDING.
                addressPoint.x.toFloat() > MARKER_PADDING && markerAddressX < LEFT_MARKER_EDGE && markerAddressX > -MARKER_PADDING -> markerAddressX = LEFT_MARKER_EDGE
                addressPoint.x.toFloat() > MARKER_PADDING && markerAddressX <= -MARKER_PADDING -> markerAddressX += (LEFT_MARKER_EDGE + MARKER_PADDING)
                // A label whose right edge passes the map width minus both margins is pulled back.
                // At density 1 with a 1000px map and a 300px label at x = 800, the end (1100)
                // exceeds 962, so x = 1000 - 300 - 8 - 30 = 662.
                addressPoint.x.toFloat() <= MARKER_PADDING && markerAddressWidth > mapHolderWidth - MARKER_EDGE - MARKER_PADDING -> markerAddressX = mapHolderWidth - markerAddress.width - MARKER_EDGE - MARKER_PADDING
            }

            // Values are written only when they change, so the frequent camera-move calls leave
            // labels that are already in place untouched.
            if(markerAddress.translationX != markerAddressX) markerAddress.translationX = markerAddressX
            if(markerAddress.translationY != markerAddressY) markerAddress.translationY = markerAddressY
        }
    }

    /**
     * Fills the flight section: number, a coloured status, the terminal (or a default) and the
     * estimated arrival time, falling back to the scheduled time.
     */
    private fun drawFlightStats(flightContent: FlightContent, number: String) {
        flightHolder.visibility = View.VISIBLE
        flightNumber.text = number
        val statusString: String
        val statusColor: Int
        when(flightContent.status) {
            FlightStatus.SCHEDULED -> {
                statusString = getString(R.string.flight_scheduled)
                statusColor = ContextCompat.getColor(requireContext(),R.color.flight_good)
            }
            FlightStatus.EN_ROUTE,
            FlightStatus.ON_TIME,
            FlightStatus.ON_TIME_AND_EN_ROUTE,
            FlightStatus.ACTIVE -> {
                // The delay is estimated minus scheduled arrival, so a negative value means early;
                // with no estimate it is 0, which counts as on time.
                val delayMillis = if(flightContent.estimatedArrivalTime != null) {
                    flightContent.estimatedArrivalTime.timeInMillis - flightContent.scheduledArrivalTime.timeInMillis
                } else 0L
                // The hours and minutes are taken from the absolute delay, so early and late
                // flights format the same way.
                val ontimeMillis = delayMillis * -1
                var diffInHours  : Long
                var diffInMinutes : Long
                if (delayMillis >= 0) {
                    diffInHours = TimeUnit.MILLISECONDS.toHours(delayMillis)
                    diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(delayMillis)
                } else {
                    diffInHours = TimeUnit.MILLISECONDS.toHours(ontimeMillis)
                    diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(ontimeMillis)
                }
                // Minutes are total minutes, so the hour part is subtracted. A delay of 5,400,000
                // ms gives 1 hour and 90 - 60 = 30 minutes.
                val diffInMin = if (diffInHours > 0) {
                    getString(R.string.format_time_hours_mins,
                        diffInHours,
                        diffInMinutes - diffInHours * 60)
                } else {
                    getString(R.string.format_time_mins,
                        diffInMinutes)
                }
                // More than 10 minutes late is a bad delay, more than 1 minute a minor delay, and
                // 0 up to 1 minute on time. Anything earlier is shown as early, so 5 minutes early
                // (-300,000 ms) shows the early text with 5 minutes.
                if(delayMillis > 1000*60*10) {
                    statusString = getString(R.string.flight_delayed,
                        diffInMin
                    )
                    statusColor = ContextCompat.getColor(requireContext(),R.color.flight_bad)
                } else if(delayMillis > 1000*60) {
                    statusString = getString(R.string.flight_delayed,
                        diffInMin)
                    statusColor = ContextCompat.getColor(requireContext(),R.color.flight_minor_delay)
                } else if(delayMillis >= 0 && ontimeMillis <= 1000*60) {
                    statusString = getString(R.string.flight_on_time)
                    statusColor = ContextCompat.getColor(requireContext(),R.color.flight_good)
                } else {
                    statusString = getString(
                        R.string.flight_early,
                        diffInMin)
                    statusColor = ContextCompat.getColor(requireContext(),R.color.flight_good)
                }
            }
            FlightStatus.UNKNOWN -> {
                // The raw status text from the data is shown when present, with a generic unknown
                // string otherwise.
                statusString = flightContent.originalStatus.run {
                    if (isNullOrEmpty()) getString(R.string.flight_unknown)
                    else this
                }
                statusColor = ContextCompat.getColor(requireContext(),R.color.flight_bad)
            }
            FlightStatus.REDIRECT -> {
                statusString = getString(R.string.flight_redirected)
                statusColor = ContextCompat.getColor(requireContext(),R.color.flight_bad)
            }
            FlightStatus.LANDED -> {
                statusString = getString(R.string.flight_landed)
                statusColor = ContextCompat.getColor(requireContext(),R.color.flight_good)
            }
            FlightStatus.DIVERTED -> {
                statusString = getString(R.string.flight_diverted)
                statusColor = ContextCompat.getColor(requireContext(),R.color.flight_bad)
            }
            FlightStatus.CANCELLED -> {
                statusString = getString(R.string.flight_cancelled)
                statusColor = ContextCompat.getColor(requireContext(),R.color.flight_bad)
            }
            FlightStatus.NOT_OPERATIONAL -> {
                statusString = getString(R.string.flight_not_operational)
                statusColor = ContextCompat.getColor(requireContext(),R.color.flight_bad)
            }
            else -> {
                // Any other status shows no text, in white.
                statusString = ""
                statusColor = Color.WHITE
            }
        }
        flightStatus.text = statusString
        flightStatus.setTextColor(statusColor)
        // A null or empty terminal falls back to the default terminal string.
        val arrivalGate = if (flightContent.terminal.isNullOrEmpty()) getString(R.string.default_terminal) else flightContent.terminal
        flightTerminal.text = getString(R.string.flight_terminal, arrivalGate)
        // The time is formatted in the device's short time style and default locale.
        val estimatedTime = flightContent.estimatedArrivalTime?.time ?: flightContent.scheduledArrivalTime?.time
        flightTime.text = DateFormat
            .getTimeInstance(DateFormat.SHORT, Locale.getDefault())
            .format(estimatedTime)
    }

    /**
     * Shows the capabilities text when it is non-empty and the payment type's name and icon when
     * one is set. The middle divider appears only when both are shown.
     */
    private fun setupPaymentTypeAndCapabilities(details: PaymentType) {
        val div = rootView.findViewById<View>(R.id.payment_type_div_middle)
        val hasCapabilities = details.capabilities.isNotEmpty()

        capabilitiesIcon.visibility = if (hasCapabilities) View.VISIBLE else View.GONE
        capabilitiesText.visibility = if (hasCapabilities) View.VISIBLE else View.GONE
        if(hasCapabilities) capabilitiesText.text = details.capabilities

        val hasPaymentMethod = details.paymentType != null
        paymentTypeIcon.visibility = if (hasPaymentMethod) View.VISIBLE else View.GONE
        paymentTypeText.visibility = if (hasPaymentMethod) View.VISIBLE else View.GONE
        if(details.paymentType != null) {
            // The payment type supplies resource ids for its label and icon, resolved through each
            // view's own context.
            paymentTypeText.text = paymentTypeText.context.getText(details.paymentType!!.getDetails().name)
            paymentTypeIcon.setImageDrawable(paymentTypeIcon.context.getDrawable(details.paymentType!!.getDetails().image))
        }

        div.visibility = if (hasCapabilities && details.paymentType != null) View.VISIBLE else View.GONE
    }

    /**
     * Back handling is delegated to the view model, which gets this fragment's visibility; the
     * Boolean it returns is passed straight back to the caller.
     */
    override fun onBackPressed(): Boolean =
        viewModel.onBackClicked(requireActivity(), isVisible)

    /**
     * The retry overloads forward to the hosting activity's retry dialog, and return null or do
     * nothing when there is no base activity.
     */
    override fun retry(response: WebAPIConnection.ResponseObject): UUID? =
        baseActivity?.retryDialog(response)

    override fun retry(response: RalvirexMessenger.ResponseObject): UUID? =
        baseActivity?.retryDialog(response)

    override fun retry(response: WebAPIConnection.ResponseObject, uuid: UUID) {
        baseActivity?.retryDialog(response, uuid)
    }

    override fun retry(response: RalvirexMessenger.ResponseObject, uuid: UUID) {
        baseActivity?.retryDialog(response, uuid)
    }

}
