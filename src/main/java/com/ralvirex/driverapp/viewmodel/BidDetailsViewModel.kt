/*
 * Backs the bid details screen for either an active bid or a prebooking, chosen by the
 * IS_ACTIVE_BID argument, and turns the matching job into LiveData values that the view observes.
 * On create it subscribes observers to the matching bid controller, attaches itself to the
 * direction and web API listeners, and builds a JobModel from the job. On destroy it removes those
 * same subscriptions, split the same way. Route results arriving in result fill in ETAs, distances
 * and map points, and flight responses arriving in doAfter pick the nearest airport entry. Swipes
 * and the meter's middle button send bid, skip, remove, release or reject calls to the
 * controllers.
 */
package com.ralvirex.driverapp.viewmodel

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.text.format.DateUtils
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope

import com.afollestad.materialdialogs.MaterialDialog
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.JobDetailsStagesAdapter.JobDetailStagesUI
import com.ralvirex.driverapp.adapter.JobDetailsStagesAdapter.StageType
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.ralvirex.driverapp.businesslogic.jobhistory.models.JobStage
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig
import com.ralvirex.driverapp.businesslogic.utils.scheduledPickupDate
import com.ralvirex.driverapp.controllers.ActiveBidController
import com.ralvirex.driverapp.controllers.AnalyticsController
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.controllers.JobOfferController
import com.ralvirex.driverapp.controllers.LocationController
import com.ralvirex.driverapp.controllers.MeterDeviceController
import com.ralvirex.driverapp.controllers.PreBookingBidController
import com.ralvirex.driverapp.controllers.SoundController
import com.ralvirex.driverapp.controllers.StatusController
import com.ralvirex.driverapp.controllers.ZonesController
import com.ralvirex.driverapp.data.FlightData
import com.ralvirex.driverapp.data.FlightStats
import com.ralvirex.driverapp.data.FlightStats.FlightContent
import com.ralvirex.driverapp.data.Route
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.interfaces.DialogClickHandling
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.RalvirexMessenger
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.DirectionSubject
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.util.VehicleMarker
import com.ralvirex.driverapp.util.isNullIsland
import com.ralvirex.driverapp.view.AddressCardBuilder
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider
import com.google.android.gms.maps.model.LatLng

import java.text.DateFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlin.math.abs

import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

import org.koin.core.component.get
import org.koin.core.component.inject

/**
 * Each implemented interface brings one callback: DirectionSubject.Listener delivers result,
 * LocationController.Listener delivers onLocationUpdated, and WebAPIConnection.CommandListener
 * delivers doAfter.
 */
class BidDetailsViewModel : BaseInjectionViewModel(), DirectionSubject.Listener, LocationController.Listener, WebAPIConnection.CommandListener {

    companion object {
        /**
         * Each directionSubject.route request carries one of these tags, and result uses the tag
         * to decide how to read the route. With FULL, legs[1] ends at the pickup and legs from
         * index 2 onward follow it. With PART, every leg belongs to the job. MAP routes only feed
         * the drawn map.
         */
        private const val ROUTE_TAG_PART_ETAS = "ActiveBidDetailsViewModel_Part_Etas"
        private const val ROUTE_TAG_FULL_ETAS = "ActiveBidDetailsViewModel_Full_Etas"
        private const val ROUTE_TAG_MAP = "ActiveBidDetailsViewModel_Map"

        /**
         * Keys read from arguments by the mode getters below. When a key is missing, the flags
         * read false and BOOKING_ID reads 0.
         */
        const val IS_ACTIVE_BID = "IS_ACTIVE_BID"
        const val IS_BID_BUSY = "IS_BID_BUSY"
        const val BOOKING_ID = "BOOKING_ID"
        const val IS_ASSIGNED_PREBOOKING = "IS_ASSIGNED_PREBOOKING"
    }

    /**
     * Map marker data. showDropOff is true for busy active bids and for prebookings, as set in
     * onMapLoaded.
     */
    data class JourneyUI(var pickUp: LatLng?, val destination: LatLng?, val showDropOff: Boolean, val isPrebooking: Boolean)

    data class PaymentType(
        var capabilities: String = "",
        var paymentType: AddressCardBuilder.PaymentType? = null
    )

    /**
     * Flat copy of the job that setupJobData fills and every later setup step reads. The *Route
     * fields are set equal to the point fields. viasRoute is assigned the same list instance as
     * viasLatLng, so changing one changes the other.
     */
    class JobModel {
        var pickUp: LatLng? = null
        var viasLatLng: MutableList<LatLng> = mutableListOf()
        var viasRoute: MutableList<LatLng> = mutableListOf()
        var dropOff: LatLng? = null
        var pickUpRoute: LatLng? = null
        var dropOffRoute: LatLng? = null

        var pickUpAddress: String? = null
        var viaAddressList: MutableList<String> = mutableListOf()
        var dropOffAddress: String? = null

        var passengers: String? = null
        var passengerHighlyRated: Boolean = false
        var luggage: String? = null

        /**
         * cost and displayPrice both hold job.cost when it is positive and null otherwise. A null
         * displayPrice hides the price and turns off both surge and incentive.
         */
        var cost: Long? = null
        var displayPrice: Long? = null
        var surgePercentage: Int? = null
        var incentiveAmount: Long? = null

        var hasSurge: Boolean = false
        var hasIncentive: Boolean = false

        var challenge: Challenge? = null
    }

    data class RejectSwipeText(
        var reject: String,
        var rejecting: String,
        var rejected: String
    )

    data class AcceptSwipeText(
        var accept: String,
        var accepting: String,
        var accepted: String
    )

    /**
     * Filled by setupChallenges only after every icon lookup has finished.
     */
    data class Challenge(val name: String, val icons: List<String>)

    /**
     * Updated from map zoom callbacks. It is read only when updateVehicleMarker creates the first
     * vehicle marker.
     */
    private var currentMapZoomLevel = 14f

    /**
     * The first value applies to active bids and the second to prebookings; setupJobDetailsCard
     * always sets the unused one to false.
     */
    val showEtaOnMap = MutableLiveData<Pair<Boolean, Boolean>>()
    val setEtaHolderVisible = MutableLiveData<Boolean>()
    val setEtaLabelVisible = MutableLiveData(false)
    val setEtaLabelText = MutableLiveData<String>()

    val setPassengerIconVisible = MutableLiveData<Boolean>()
    val setPassengerHighRatedVisible = MutableLiveData<Boolean>()
    val setPassengerText = MutableLiveData<String>()
    val setPassengerVisible = MutableLiveData<Boolean>()

    val setCapabilitiesHolderVisible = MutableLiveData<Boolean>()

    val setLuggageText = MutableLiveData<String>()
    val setLuggageVisible = MutableLiveData<Boolean>()

    val setIncentiveHolderVisible = MutableLiveData<Boolean>()
    val setIncentiveAmountText = MutableLiveData<String>()
    val setIncentivePlusVisible = MutableLiveData<Boolean>()

    val setSurgePriceHolderVisible = MutableLiveData<Boolean>()
    val surgeAmount = MutableLiveData<String>()
    val setPriceText = MutableLiveData<String>()
    val setPriceVisibility = MutableLiveData<Boolean>()
    val setTimeText = MutableLiveData<String>()

    val distanceTotal = MutableLiveData<String>()
    val distanceTotalVisible = MutableLiveData(false)

    /**
     * Points the map should frame. It holds the stop points first and, after a MAP route arrives,
     * also the route's polyline points.
     */
    var mapLocation: MutableLiveData<List<LatLng>> = MutableLiveData()
    var routeOnMap: MutableLiveData<Route> = MutableLiveData()
    var journeyMarkers: MutableLiveData<JourneyUI> = MutableLiveData()
    val noJourney = MutableLiveData<Unit>()

    val pickUpAddress = MutableLiveData<String>()
    val dropOffAddress = MutableLiveData<String>()

    val pickUpDistance = MutableLiveData<String>()
    val pickUpDuration = MutableLiveData<String>()
    val dropOffDistance = MutableLiveData<String>()
    val dropOffDuration = MutableLiveData<String>()

    val taxiLoc = MutableLiveData<VehicleMarker>()

    val jobStages = MutableLiveData<MutableList<JobDetailStagesUI>>()

    val paymentType = MutableLiveData<PaymentType>()

    val backBtnIcon = MutableLiveData<Boolean>()

    val meterSize = MutableLiveData<Pair<Int, Int>>()

    val canSwipe = MutableLiveData<Boolean>()
    val setSwipeBackgrounds = MutableLiveData<Pair<Int, Int>>()
    val setArrowAnimations = MutableLiveData<Pair<Int, Int>>()

    val setAcceptSwipeText = MutableLiveData<AcceptSwipeText>()
    val setRejectSwipeText = MutableLiveData<RejectSwipeText>()

    val setDragCardColour = MutableLiveData<Int>()

    val setTitleText = MutableLiveData<String>()
    val setTotalLabelText = MutableLiveData<String>()

    val flightDataLiveData = MutableLiveData<Pair<FlightContent?, String>>()

    val driverNote = MutableLiveData<String>()
    val noBookingFoundLiveData = MutableLiveData<Unit>()
    /**
     * Posted when the driver cancels the reject-penalty dialog, so the swiped card returns to
     * rest.
     */
    val resetCard = SingleObserverConsumableLiveData<Unit>()

    val challenge = SingleObserverConsumableLiveData<Challenge>()

    /**
     * Every mode getter reads from this bundle on each access, so it must be set before onCreate.
     * Changing it between onCreate and onDestroy would remove observers from the wrong controller.
     */
    var arguments: Bundle? = null
    private var contextProvider: ContextProvider? = null

    /**
     * Id of the outstanding flight stats request. doAfter matches responses against it, clears it
     * when one arrives, and replaces it with the retry's id on retry.
     */
    private var flightStatsUUID: UUID? = null

    private var retryProvider: RetryProvider? = null

    /**
     * Throws if setContextProvider has not supplied a provider, so every method that reads context
     * depends on that setup.
     */
    internal val context: Context
        get() = contextProvider!!.getContext()

    private val activeBidController: ActiveBidController = ActiveBidController.instance
    internal val prebookingBidController: PreBookingBidController = PreBookingBidController.instance

    private val meterController by inject<MeterDeviceController>()

    private val directionSubject: DirectionSubject
        get() = DataStore.getDirectionSubject()

    private val driverSettings: DriverSettings
        get() = ApiConfiguration.getDriverSettings()

    private val isBusyActiveBid: Boolean
        get() = StatusController.isBusy && isActiveBid

    /**
     * Any screen not flagged as an active bid is treated as a prebooking, including one opened
     * with no arguments.
     */
    private val isPrebooking: Boolean
        get() = !isActiveBid

    private val isBidBusy: Boolean
        get() = arguments?.getBoolean(IS_BID_BUSY) ?: false

    /**
     * Bundle.getLong returns 0 for a missing key, so this is null only when arguments is null.
     */
    internal val bookingId: Long?
        get() = arguments?.getLong(BOOKING_ID)

    private val isActiveBid: Boolean
        get() = arguments?.getBoolean(IS_ACTIVE_BID) ?: false

    private val isAssignedPrebooking: Boolean
        get() = arguments?.getBoolean(IS_ASSIGNED_PREBOOKING) ?: false

    private val jobModel = JobModel()

    private val onCloseObserver = Observer<Unit> {
        this.onCloseClicked(context as MainActivity)
    }

    /**
     * Retries each queued request through the retry provider, then empties the delivered list, so
     * a later delivery of the same list does not retry them again. Nothing is retried if no retry
     * provider is set.
     */
    private val onRetryWebAPIObserver = Observer<MutableList<Pair<WebAPIConnection.ResponseObject, UUID>>> { responseObjects ->
        responseObjects.forEach {
            retryProvider?.retry(it.first, it.second)
        }
        responseObjects.clear()
    }

    private val onRetryRalvirexObserver = Observer<MutableList<Pair<RalvirexMessenger.ResponseObject, UUID>>> { messageList ->
        messageList.forEach {
            retryProvider?.retry(it.first, it.second)
        }
        messageList.clear()
    }

    private val onErrorPrebookingReleaseObserver = Observer<Int> { errorMessage ->
        (context as MainActivity).showCustomMessageCloseDialog(R.string.error, errorMessage, null)
    }

    private val onErrorPrebookingRejectObserver = Observer<Unit> {
        (context as MainActivity).showCustomMessageCloseDialog(R.string.error, R.string.error_message, null)
    }

    /**
     * Asks before releasing a prebooking. Only the positive button calls release, and only when a
     * booking id is present.
     */
    private val onPrebookingReleaseDialogObserver = Observer<Unit> {
        (context as MainActivity).showCustomMessageCloseDialog(
            R.string.prebooking_release_offline_title,
            R.string.prebooking_release_offline_text,
            R.string.prebooking_release_offline_button_yes,
            R.string.no,
            object : DialogClickHandling() {
                override fun onPositiveClick(dialog: MaterialDialog) {
                    this@BidDetailsViewModel.bookingId?.let {
                        this@BidDetailsViewModel.prebookingBidController.release(it)
                    }
                }
                override fun onNegativeClick(dialog: MaterialDialog) {}
            })
    }

    /**
     * Releases right away, without the confirmation that the dialog observer shows.
     */
    private val onPrebookingReleaseBidObserver = Observer<Unit> {
        this.bookingId?.let {
            this.prebookingBidController.release(it)
        }
    }

    /**
     * The set of observers registered here depends on isActiveBid, and onDestroy uses the same
     * check to remove them. directionSubject and WebAPIConnection are attached before
     * buildJobOffer, whose route and flight requests report back through those listeners.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)

        if (isActiveBid) {
            activeBidController.onCloseBidDetails.observeForever(onCloseObserver, true)
            activeBidController.onRetryWebAPI.observeForever(onRetryWebAPIObserver, true)
        } else {
            prebookingBidController.onRetryWebAPI.observeForever(onRetryWebAPIObserver, true)
            prebookingBidController.onRetryRalvirex.observeForever(onRetryRalvirexObserver, true)

            prebookingBidController.onErrorRelease.observeForever(onErrorPrebookingReleaseObserver)
            prebookingBidController.onCloseBidDetails.observeForever(onCloseObserver, true)
            prebookingBidController.onReleaseDialog.observeForever(onPrebookingReleaseDialogObserver)

            prebookingBidController.onReleaseBid.observeForever(onPrebookingReleaseBidObserver)
            prebookingBidController.onReject.observeForever(onErrorPrebookingRejectObserver, true)
        }

        directionSubject.attach(this)
        WebAPIConnection.attach(this)
        buildJobOffer()

        // Each press of the meter's middle button places a bid without a conflict override, unless
        // the override dialog is showing. The collection stops when viewModelScope is cancelled.
        viewModelScope.launch {
            meterController.meterMiddleButton.collect {
                if (!showingOverrideDialog) {
                    bookingId?.let { id -> onBid(id, false) }
                }
            }
        }
    }

    /**
     * The close is logged only while a job offer is in progress.
     */
    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        if (JobOfferController.isOffering()) {
            analyticsController.logAction(this, AnalyticsController.ACTION.CLOSE, "Job Offer")
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)

        if (isActiveBid) {
            activeBidController.onCloseBidDetails.removeObserver(onCloseObserver)
            activeBidController.onRetryWebAPI.removeObserver(onRetryWebAPIObserver)
        } else {
            prebookingBidController.onRetryWebAPI.removeObserver(onRetryWebAPIObserver)
            prebookingBidController.onRetryRalvirex.removeObserver(onRetryRalvirexObserver)
            prebookingBidController.onCloseBidDetails.removeObserver(onCloseObserver)

            prebookingBidController.onReleaseBid.removeObserver(onPrebookingReleaseBidObserver)
            prebookingBidController.onReleaseDialog.removeObserver(onPrebookingReleaseDialogObserver)
            prebookingBidController.onErrorRelease.removeObserver(onErrorPrebookingReleaseObserver)
            prebookingBidController.onReject.removeObserver(onErrorPrebookingRejectObserver)
        }

        directionSubject.remove(this)
        WebAPIConnection.remove(this)
    }

    /**
     * The swipe and title UI is rebuilt on every start. If the job can no longer be found by its
     * booking id, the view is told through noBookingFoundLiveData.
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        setupUI()

        if (job == null) {
            noBookingFoundLiveData.postValue(Unit)
        }
    }

    /**
     * A null zoom keeps the last known level.
     */
    fun onZoomLevelChanged(zoom: Float?) {
        if (zoom != null) {
            currentMapZoomLevel = zoom
        }
    }

    /**
     * Re-posts the stored route and map points so a map that has just loaded draws them. The
     * marker destination depends on the mode: a prebooking uses the drop-off, an idle active bid
     * uses the driver's current location, and a busy active bid uses the current job's final
     * stage, or null at null island. Journey markers need both a pickup coordinate and a pickup
     * address; otherwise noJourney is posted.
     */
    fun onMapLoaded() {
        routeOnMap.value?.let { etasRoute ->
            routeOnMap.postValue(etasRoute)
        }

        mapLocation.value?.let { location ->
            mapLocation.postValue(location)
        }

        val isPickUpAvailable = jobModel.pickUp != null && !jobModel.pickUpAddress.isNullOrEmpty()
        val destination = if (isPrebooking) {
            jobModel.dropOffRoute
        } else if (!isBusyActiveBid) {
            UtilMethods.toLatLng(LocationController.location)
        } else {
            val destination = UtilMethods.toLatLng(JobController.getFinalStage())
            if (destination.isNullIsland()) null else destination
        }

        if (isPickUpAvailable) {
            pickUpAddress.postValue(jobModel.pickUpAddress)
            journeyMarkers.postValue(JourneyUI(jobModel.pickUp, destination, isBusyActiveBid || isPrebooking, isPrebooking))
            // start animation of vehicle once journey markers are plotted.
            updateVehicleMarker()
        } else {
            noJourney.postValue(Unit)
        }

        // The drop-off address is shown here only for prebookings that have both an address and a
        // real drop-off point.
        if (isPrebooking && !jobModel.dropOffAddress.isNullOrEmpty() && !jobModel.dropOffRoute.isNullIsland()) {
            dropOffAddress.postValue(jobModel.dropOffAddress)
        }
    }

    /**
     * The bid-busy sound stops whether or not an activity is passed. Logging and removing the
     * fragment happen only when the activity is not null.
     */
    fun onCloseClicked(activity: FragmentActivity?) {
        SoundController.stopSound(SoundController.SoundType.BID_BUSY)

        activity?.let {
            analyticsController.logAction(
                this, AnalyticsController.ACTION.CLOSE,
                "BackDueToJobOffer" to JobOfferController.isOffering().toString()
            )
            (activity as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.BID_DETAILS)
        }
    }

    /**
     * Returns false after closing a visible screen. Returns true, without closing, when the screen
     * is not visible.
     */
    fun onBackClicked(activity: FragmentActivity, isVisible: Boolean): Boolean {
        SoundController.stopSound(SoundController.SoundType.BID_BUSY)
        return if (isVisible) {
            onCloseClicked(activity)
            false
        } else {
            true
        }
    }

    /**
     * Set by the view while the bid override dialog is open. The meter button collector ignores
     * presses while it is true.
     */
    internal var showingOverrideDialog = false
    fun isShowingBidOverrideDialog(showing: Boolean) {
        showingOverrideDialog = showing
    }

    /**
     * A direction value of 2 places a bid, and any other value takes the reject side. On the
     * reject side an active bid is skipped, an unassigned prebooking is removed, and an assigned
     * prebooking is rejected, after a confirmation dialog when a penalty disclaimer is configured.
     * Nothing happens without a booking id.
     */
    fun onSwipeAction(direction: Int, overridePrebookingConflict: Boolean = false) {
        val bookingId = this.bookingId ?: return
        when (direction) {
            2 -> {
                onBid(bookingId, overridePrebookingConflict)
            }
            else -> {
                when {
                    isActiveBid -> {
                        analyticsController.logAction(
                            this, AnalyticsController.ACTION.ACTIVE_REJECT,
                            "IsBidBusy" to driverSettings.isBidBusy.toString()
                        )

                        // A true result from skipBid ends the swipe. A false result shows an error
                        // toast and closes the screen.
                        if (activeBidController.skipBid(bookingId)) {
                            return
                        } else {
                            Toast.makeText(context, R.string.error_message, Toast.LENGTH_LONG).show()
                            onCloseClicked(context as MainActivity)
                        }
                    }
                    !isAssignedPrebooking -> {
                        prebookingBidController.removeBid(bookingId)
                    }
                    else -> {
                        val disclaimer = driverSettings.bidForPrebookingsPenaltyDisclaimer
                        if (disclaimer.isNullOrEmpty()) {
                            prebookingBidController.reject(bookingId)
                        } else {
                            (context as MainActivity).showCustomMessageCloseDialog(
                                context.getString(R.string.prebooking_cancel),
                                disclaimer,
                                context.getString(R.string.prebooking_cancel_yes),
                                context.getString(R.string.prebooking_cancel_no),
                                object : DialogClickHandling() {
                                    override fun onNegativeClick(dialog: MaterialDialog) {
                                        resetCard.postValue(Unit)
                                    }

                                    override fun onPositiveClick(dialog: MaterialDialog) {
                                        prebookingBidController.reject(bookingId)
                                    }
                                })
                        }
                    }
                }
            }
        }
    }

    /**
     * For prebookings, the accept swipe releases an assigned booking and otherwise bids, passing
     * the conflict override through. For active bids it logs the bid and calls bidForJob, and a
     * false result shows an error toast and closes the screen.
     */
    internal fun onBid(bookingId: Long, overridePrebookingConflict: Boolean) {
        if (!isActiveBid) {
            if (isAssignedPrebooking) {
                prebookingBidController.release(bookingId)
            } else {
                prebookingBidController.bid(bookingId, overridePrebookingConflict)
            }
            return
        }

        analyticsController.logAction(
            this, AnalyticsController.ACTION.ACTIVE_BID,
            "IsBidBusy" to driverSettings.isBidBusy.toString()
        )

        if (activeBidController.bidForJob(bookingId)) {
            return
        } else {
            Toast.makeText(context, R.string.error_message, Toast.LENGTH_LONG).show()
            onCloseClicked(context as MainActivity)
        }
    }

    /**
     * Rebuilds the size, title, swipe colours, arrow animations and labels from the mode flags.
     */
    private fun setupUI() {
        backBtnIcon.postValue(isBidBusy)

        // meterSize is width to height plus top padding. If resources are null, a fixed padding of
        // 24 is added instead. -1 to -1 signals a hidden meter.
        if (UtilMethods.isMeterVisible) {
            val meterHeight = UtilMethods.getMeterHeight(context)
            val meterWidth = UtilMethods.getInternalMeterWidth()
            context.resources?.getDimensionPixelSize(R.dimen.meter_top_padding)?.let {
                meterSize.postValue(meterWidth to meterHeight + it)
            } ?: run {
                meterSize.postValue(meterWidth to meterHeight + 24)
            }
        } else {
            meterSize.postValue(-1 to -1)
        }

        setTitleText.postValue((if (isAssignedPrebooking) "" else context.getString(R.string.bid_to_win)))

        val swipeBackgrounds = Pair(
            ContextCompat.getColor(context, if (isAssignedPrebooking) R.color.green else R.color.bid_accept_background),
            ContextCompat.getColor(context, if (isAssignedPrebooking) R.color.red else R.color.bid_reject_background)
        )

        val swipeArrowAnimations = Pair(
            if (isAssignedPrebooking) R.raw.green_arrows else R.raw.blue_arrows,
            if (isAssignedPrebooking) R.raw.red_arrows else R.raw.grey_arrows
        )

        val acceptSwipe = AcceptSwipeText(
            context.getString(if (isAssignedPrebooking) R.string.release else R.string.bid),
            context.getString(if (isAssignedPrebooking) R.string.releasing else R.string.bidding),
            context.getString(if (isAssignedPrebooking) R.string.released else R.string.sent_bid)
        )

        // For each reject label the bid-busy wording wins over the assigned-prebooking wording,
        // and remove is the fallback.
        val rejectSwipe = RejectSwipeText(
            when {
                isBidBusy -> context.getString(R.string.skip)
                isAssignedPrebooking -> context.getString(R.string.reject)
                else -> context.getString(R.string.remove)
            },
            when {
                isBidBusy -> context.getString(R.string.skipping)
                isAssignedPrebooking -> context.getString(R.string.rejecting)
                else -> context.getString(R.string.removing)
            },
            when {
                isBidBusy -> context.getString(R.string.bid_skipped)
                isAssignedPrebooking -> context.getString(R.string.rejected)
                else -> context.getString(R.string.bid_removed)
            }
        )

        setSwipeBackgrounds.postValue(swipeBackgrounds)

        setArrowAnimations.postValue(swipeArrowAnimations)

        setAcceptSwipeText.postValue(acceptSwipe)

        setRejectSwipeText.postValue(rejectSwipe)

        // A pickup today shows only the short time. If subtracting one day from the pickup lands
        // on today, the time gets the tomorrow prefix. Otherwise the short date is put in front.
        // For example, a pickup tomorrow at 09:00 minus 24 hours falls today, so it shows the
        // tomorrow string and then 09:00.
        if (isPrebooking) {
            job?.scheduledPickupDate?.let {
                var time = DateFormat.getTimeInstance(DateFormat.SHORT).format(it.time)

                if (!DateUtils.isToday(it.timeInMillis)) {
                    time = if (DateUtils.isToday(it.timeInMillis - DateUtils.DAY_IN_MILLIS)) {
                        "${context.getString(R.string.tomorrow)} $time"
                    } else {
                        "${DateFormat.getDateInstance(DateFormat.SHORT).format(it.time)} $time"
                    }
                }

                setTimeText.postValue(time)
            }
        }
    }

    /**
     * Moves the driver's car only on idle active bids with a known location. The first call posts
     * a new marker at the stored zoom level. Later calls update the existing marker in place
     * without posting, so observers see no new value.
     */
    private fun updateVehicleMarker() {
        val lastLocation = LocationController.location
        if (!isBusyActiveBid && !isPrebooking && lastLocation != null) {
            val latLng = LatLng(lastLocation.latitude, lastLocation.longitude)
            if (taxiLoc.value == null) {
                val marker = VehicleMarker(latLng, lastLocation.bearing, currentMapZoomLevel)
                taxiLoc.postValue(marker)
            } else {
                taxiLoc.value?.updateMarker(latLng, lastLocation.bearing)
            }
        }
    }

    /**
     * setupJobData must run first because the other setup steps read jobModel. The stage list
     * posted here has empty ETA text, which result replaces once a route arrives. canSwipe is
     * posted only for active bids, with booking id 0 used when there is none.
     */
    private fun buildJobOffer() {
        setupJobData()
        setupIncentive()
        setupJobDetailsCard()
        setupFlight()
        setupChallenges()

        val list = mutableListOf<JobDetailStagesUI>()

        jobModel.pickUpAddress?.let {
            list.add(JobDetailStagesUI(it, "", StageType.PICK_UP))
        }
        jobModel.viaAddressList.forEach {
            list.add(JobDetailStagesUI(it, "", StageType.VIA))
        }
        jobModel.dropOffAddress?.let {
            list.add(JobDetailStagesUI(it, "", StageType.DROP_OFF))
        }

        jobStages.postValue(list)

        driverNote.postValue(job?.passengers?.firstOrNull()?.note ?: "")

        if (isActiveBid) {
            canSwipe.postValue(activeBidController.canBid(bookingId ?: 0L))
        }
    }

    /**
     * Runs only when the job exists, incentives are enabled, and both a challenge name and icon
     * ids are present. One child coroutine is started per icon id, and joinAll waits for all of
     * them, so the Challenge is posted only after every icon has been appended. Icons are appended
     * as each lookup finishes.
     */
    private fun setupChallenges() {
        val job = job ?: return
        if (!driverSettings.showIncentives()) return

        if (job.challengeName != null && job.challengeIconIds != null) {

            viewModelScope.launch {
                val incentives = get<IncentiveController>()
                val icons = mutableListOf<String>()
                job.challengeIconIds!!.map {
                    viewModelScope.launch {
                        icons += incentives.getImageForId(it)
                    }
                }.joinAll()
                jobModel.challenge = Challenge(job.challengeName!!, icons)
                challenge.postValue(jobModel.challenge!!)
            }

        }
    }

    /**
     * Looked up again on every access, from the active bid cache by booking id or from the
     * prebooking controller, so two reads in one method can return different jobs.
     */
    private val job: Job?
        get() = if (isActiveBid) {
            DataStore.getActiveBidCache().values.firstOrNull { it.bookingID == arguments?.getLong(BOOKING_ID) }
        } else {
            prebookingBidController.getJob(bookingId, isAssignedPrebooking)
        }

    /**
     * Pickup is the first PICKUP stage and drop-off is the last DESTINATION stage. Every other
     * stage, including extra pickups or destinations, counts as a via. Null-island coordinates
     * become null. Vias with empty addresses are left out of viaAddressList, so it can be shorter
     * than viasLatLng and its indexes need not match.
     */
    private fun setupJobData() {
        val job = job ?: return

        val pickUpStage = job.getStagesNotNull().firstOrNull { stage -> stage.stageType == JobStage.StageType.PICKUP }
        val dropOffStage = job.getStagesNotNull().findLast { stage -> stage.stageType == JobStage.StageType.DESTINATION }
        val viaStages = job.getStagesNotNull().filter { stage -> stage != pickUpStage && stage != dropOffStage }

        jobModel.pickUp = UtilMethods.toLatLng(pickUpStage).let { if (it.isNullIsland()) null else it }
        jobModel.dropOff = UtilMethods.toLatLng(dropOffStage).let { if (it.isNullIsland()) null else it }

        jobModel.pickUpAddress = getStageAddress(pickUpStage)
        jobModel.dropOffAddress = getStageAddress(dropOffStage)

        jobModel.pickUpRoute = jobModel.pickUp
        jobModel.dropOffRoute = jobModel.dropOff
        jobModel.viasLatLng = viaStages.mapNotNull { UtilMethods.toLatLng(it).let { stage -> if (stage.isNullIsland()) null else stage } }.toMutableList()
        jobModel.viasRoute = jobModel.viasLatLng

        jobModel.viaAddressList = viaStages.mapNotNull { getStageAddress(it).ifEmpty { null } }.toMutableList()

        jobModel.passengers = job.passengerCount?.toString()
        jobModel.passengerHighlyRated = job.isPassengerReliability()
        jobModel.luggage = job.luggage?.toString()

        // Zero or negative costs become null.
        jobModel.cost = job.cost.let { cost -> if (cost != null && cost > 0) cost else null }
        jobModel.displayPrice = job.cost.let { cost -> if (cost != null && cost > 0) cost else null }
        jobModel.hasSurge = ((job.getSurgePercentageNotNull() > 0) && (jobModel.displayPrice != null))
        jobModel.surgePercentage = job.getSurgePercentageNotNull()

        jobModel.hasIncentive = ((job.getIncentiveAmountNotNull() > 0) && (jobModel.displayPrice != null))
        jobModel.incentiveAmount = job.getIncentiveAmountNotNull()
    }

    /**
     * A null stage gives an empty string, and a null zone counts as zone 0, meaning no zone. With
     * both an address and a zone, the zone name goes in brackets after the address. With only a
     * zone, the zone name is used. Otherwise the address is used as it is, even if empty.
     */
    private fun getStageAddress(stage: JobStage?): String {
        if (stage == null) return ""

        val address = stage.address.orEmpty()
        val zoneCode: Short = stage.zone ?: 0

        return when {
            address.isNotEmpty() && zoneCode != 0.toShort() -> "$address (${ZonesController.getZoneNameFromId(zoneCode)})"
            address.isEmpty() && zoneCode != 0.toShort() -> ZonesController.getZoneNameFromId(zoneCode)
            else -> address
        }
    }

    private fun setupIncentive() {
        setIncentiveHolderVisible.postValue(jobModel.hasIncentive)
        setIncentivePlusVisible.postValue(jobModel.hasIncentive)

        setPriceText.postValue(getCurrencyString(jobModel.displayPrice))
        setPriceVisibility.postValue(jobModel.displayPrice != null)

        if (jobModel.hasIncentive) {
            setIncentiveAmountText.postValue(getCurrencyString(jobModel.incentiveAmount))
        }

        setSurgePriceHolderVisible.postValue(jobModel.hasSurge && (jobModel.displayPrice != null))

        // Treats cost as already including the surge. With cost 1200 and surge 20, percentIncrease
        // is 1.2 and the base is 1000, so 200 is posted as the surge amount. toLong truncates the
        // base, so any fraction is added to the surge portion.
        if (jobModel.hasSurge) {
            val percentIncrease = (jobModel.surgePercentage!! * .01) + 1
            val calculatedAmount = (jobModel.cost!! / percentIncrease).toLong()
            surgeAmount.postValue(getCurrencyString(jobModel.cost!! - calculatedAmount))
        }
    }

    /**
     * The first matching case decides whether ETAs are shown. A missing pickup rules them out. A
     * busy active bid needs a final stage, an idle active bid needs a current location, and a
     * prebooking needs a drop-off.
     */
    private fun setupJobDetailsCard() {
        val pickUp = jobModel.pickUpRoute

        val tempDropOff = UtilMethods.toLatLng(JobController.getFinalStage())
        val currentLocation = UtilMethods.toLatLng(LocationController.location)
        val displayEtaOnMap = when {
            pickUp.isNullIsland() -> false
            isBusyActiveBid && !tempDropOff.isNullIsland() -> true
            !isBusyActiveBid && isActiveBid && !currentLocation.isNullIsland() -> true
            isPrebooking && !jobModel.dropOffRoute.isNullIsland() -> true // If job has drop off always show the route ETA
            else -> false
        }

        if (isPrebooking) {
            showEtaOnMap.postValue(Pair(false, displayEtaOnMap))
        } else {
            showEtaOnMap.postValue(Pair(displayEtaOnMap, false))
        }

        val mapList: MutableList<LatLng>

        // The points to frame depend on the mode: a prebooking uses every stop, a busy active bid
        // uses the final stage and the pickup, and an idle active bid uses the previous position,
        // the current position and the pickup. Null points are dropped.
        if (isPrebooking) {
            mapList = listOfNotNull(jobModel.pickUpRoute, *jobModel.viasRoute.toTypedArray(), jobModel.dropOffRoute).toMutableList()
        } else if (isBusyActiveBid) {
            mapList = listOfNotNull(tempDropOff, jobModel.pickUpRoute).toMutableList()
        } else {
            val prevLocation = UtilMethods.toLatLng(LocationController.prevLocation)
            mapList = listOfNotNull(prevLocation, currentLocation, jobModel.pickUpRoute).toMutableList()
        }

        mapLocation.postValue(mapList)
        if (displayEtaOnMap) {
            directionSubject.route(ROUTE_TAG_MAP, mapList)
        }

        // For active bids, the first two points form the leading leg and legs[1] runs into the
        // pickup, matching how result reads FULL routes. A busy bid repeats the final stage. An
        // idle bid starts at the previous location, or the current one if none.
        val etaRouteMarkers = if (displayEtaOnMap) {
            val tag: String
            val etaMarkers: MutableList<LatLng>
            if (isPrebooking) {
                tag = ROUTE_TAG_PART_ETAS
                etaMarkers = listOfNotNull(jobModel.pickUpRoute, *jobModel.viasRoute.toTypedArray(), jobModel.dropOffRoute).toMutableList()
            } else {
                if (isBusyActiveBid) {
                    tag = if (tempDropOff.isNullIsland()) ROUTE_TAG_PART_ETAS else ROUTE_TAG_FULL_ETAS
                    etaMarkers = listOfNotNull(tempDropOff, tempDropOff, jobModel.pickUpRoute, *jobModel.viasRoute.toTypedArray(), jobModel.dropOffRoute).toMutableList()
                } else {
                    tag = if (currentLocation.isNullIsland()) ROUTE_TAG_PART_ETAS else ROUTE_TAG_FULL_ETAS
                    val prevLocation = LocationController.prevLocation

                    // If the previous location is null then use the current location instead
                    val origin = UtilMethods.toLatLng(prevLocation ?: LocationController.location)

                    etaMarkers = listOfNotNull(
                        origin,
                        currentLocation,
                        jobModel.pickUpRoute,
                        *jobModel.viasRoute.toTypedArray(),
                        jobModel.dropOffRoute
                    ).toMutableList()
                }
            }
            Pair(tag, etaMarkers)
        } else {
            setEtaHolderVisible.postValue(false)
            null
        }

        etaRouteMarkers?.let {
            directionSubject.route(it.first, it.second, false)
        }

        // A highly rated passenger forces the passenger icon on, leaving the passenger text
        // visibility as buildInfo set it. The capabilities holder shows if any of the three is
        // shown.
        val luggageVisible = buildInfo(jobModel.luggage, setLuggageText, setLuggageVisible)
        val passengerVisible = buildInfo(jobModel.passengers, setPassengerText, setPassengerVisible)

        setPassengerHighRatedVisible.postValue(jobModel.passengerHighlyRated)
        if (jobModel.passengerHighlyRated) {
            setPassengerIconVisible.postValue(true)
        } else {
            setPassengerVisible.postValue(passengerVisible)
            setPassengerIconVisible.postValue(passengerVisible)
        }

        setCapabilitiesHolderVisible.postValue(
            luggageVisible || passengerVisible || jobModel.passengerHighlyRated
        )

        val job = job
        val capabilities = job?.capabilities ?: ""
        // Payment methods are matched without regard to case. An unknown or missing method still
        // posts the capabilities, with no payment type.
        val paymentType = when (job?.paymentMethod?.uppercase(Locale.ROOT)) {
            "CASH" -> PaymentType(capabilities, AddressCardBuilder.PaymentType.CASH)
            "CARD" -> PaymentType(capabilities, AddressCardBuilder.PaymentType.CARD)
            "LOYALTY" -> PaymentType(capabilities, AddressCardBuilder.PaymentType.LOYALTY)
            "ACCOUNT" -> PaymentType(capabilities, AddressCardBuilder.PaymentType.ACCOUNT)
            else -> PaymentType(capabilities)
        }

        this.paymentType.postValue(paymentType)
    }

    /**
     * Empty or null info hides the label without touching its text. Returns whether the label is
     * shown.
     */
    private fun buildInfo(info: String?, infoLabelText: MutableLiveData<String>, infoLabel: MutableLiveData<Boolean>): Boolean {
        val visible: Boolean
        if (info.isNullOrEmpty()) {
            infoLabel.postValue(false)
            visible = false
        } else {
            infoLabelText.postValue(info)
            infoLabel.postValue(true)
            visible = true
        }
        return visible
    }

    private fun getCurrencyString(value: Long?): String? =
        value?.let {
            DataStore.getCurrencyString(it)
        }

    /**
     * Returns a lambda, so the name is worked out from the arguments at the time it is called.
     */
    override fun getScreenName(): () -> String {
        return {
            if (isPrebooking) "Prebooking Detail" else "Active Bid Detail"
        }
    }

    override fun getClassName(): String = javaClass.name

    /**
     * A request is sent only if a flight number can be read from the job. Its id is stored for
     * doAfter to match.
     */
    private fun setupFlight() {
        val job = job ?: return

        UtilMethods.getFlightNumber(job.flightNumber)?.let { flightNumber ->
            flightStatsUUID = WebAPIConnection.getFlightStats(flightNumber)
        }
    }

    /**
     * Null routes are ignored. ETA routes fill the totals and the per-stage ETAs. MAP routes feed
     * the drawn route and map framing.
     */
    override fun result(tag: String, routeResult: Route?) {
        if (routeResult == null) return

        when (tag) {
            ROUTE_TAG_FULL_ETAS, ROUTE_TAG_PART_ETAS -> {
                setTotalLabelText.postValue(
                    context.getString(
                        if (tag == ROUTE_TAG_FULL_ETAS) R.string.total else R.string.job
                    )
                )

                // Both the total duration and the total distance need their setting turned on and
                // a drop-off on the job.
                val isDurationVisible = driverSettings.showPickupDuration() && (jobModel.dropOffRoute != null)
                setEtaLabelVisible.postValue(isDurationVisible)
                // The route duration is in seconds and is truncated to whole minutes; for example,
                // 1559 seconds shows as 25.
                setEtaLabelText.postValue("(${context.getString(R.string.format_time_mins, TimeUnit.SECONDS.toMinutes(routeResult.duration))})")

                val isDistanceVisible = driverSettings.showPickupDistance() && (jobModel.dropOffRoute != null)
                distanceTotalVisible.postValue(isDistanceVisible)
                distanceTotal.postValue(UtilMethods.formatDistance(routeResult.distance, LocaleConfig.useMiles, context))

                setEtaHolderVisible.postValue(isDurationVisible || isDistanceVisible)

                // Without a pickup, only the totals are shown.
                if (jobModel.pickUp.isNullIsland()) {
                    return
                }

                // Populate the job etas in the job card
                // Pick up distance
                var currentPickUpDurationInfo = ""
                // Only FULL routes have a leg into the pickup (legs[1]). Its seconds are divided
                // by 60 with truncation.
                if (tag == ROUTE_TAG_FULL_ETAS) {
                    val pickUpDistance = UtilMethods.formatDistance(routeResult.legs[1].distance.toLong(), LocaleConfig.useMiles, context)
                    pickUpDistance.let {
                        this.pickUpDistance.postValue(it)
                    }

                    val pickUpDuration = context.getString(R.string.format_time_mins, routeResult.legs[1].duration.toLong() / 60)
                    pickUpDuration.let {
                        this.pickUpDuration.postValue(it)
                    }
                    currentPickUpDurationInfo = "$pickUpDuration ($pickUpDistance)"
                }

                // drop off distance and duration
                var currentDropOffInfo = ""
                // FULL routes add up the legs from index 2 to the end, and PART routes add up
                // every leg. For example, FULL leg distances of 0, 3000, 5000 and 2000 give 3000
                // to the pickup and 7000 to the drop-off.
                if ((jobModel.dropOff != null) && !jobModel.dropOff.isNullIsland()) {
                    val legList = if (tag == ROUTE_TAG_FULL_ETAS) routeResult.legs.slice(2..(routeResult.legs.lastIndex)) else routeResult.legs

                    var distance = 0.0
                    legList.forEach { leg ->
                        distance += leg.distance
                    }

                    var duration = 0.0
                    legList.forEach { leg ->
                        duration += leg.duration
                    }

                    val dropOffDistance = UtilMethods.formatDistance(distance.toLong(), LocaleConfig.useMiles, context)
                    dropOffDistance.let {
                        this.dropOffDistance.postValue(it)
                    }

                    val dropOffDuration = context.getString(R.string.format_time_mins, duration.toLong() / 60)
                    dropOffDuration.let {
                        this.dropOffDuration.postValue(it)
                    }
                    currentDropOffInfo = "$dropOffDuration ($dropOffDistance)"
                }

                // Rebuilds the stage list with ETA text on the pickup and drop-off. Vias get none.
                val list = mutableListOf<JobDetailStagesUI>()

                jobModel.pickUpAddress?.let {
                    list.add(JobDetailStagesUI(it, currentPickUpDurationInfo, StageType.PICK_UP))
                }
                jobModel.viaAddressList.forEach {
                    list.add(JobDetailStagesUI(it, "", StageType.VIA))
                }
                jobModel.dropOffAddress?.let {
                    list.add(JobDetailStagesUI(it, currentDropOffInfo, StageType.DROP_OFF))
                }

                jobStages.postValue(list)

                updateVehicleMarker()
            }

            // Adds the route's polyline points to the stop points, so the map frames both the
            // stops and the drawn route.
            ROUTE_TAG_MAP -> {
                val mapList = (if (isBusyActiveBid)
                    listOfNotNull(UtilMethods.toLatLng(JobController.getFinalStage()), jobModel.pickUpRoute, *routeResult.points.toTypedArray())
                else if (isPrebooking)
                    listOfNotNull(jobModel.pickUpRoute, *jobModel.viasRoute.toTypedArray(), jobModel.dropOffRoute, *routeResult.points.toTypedArray())
                else {
                    val prevLocation = UtilMethods.toLatLng(LocationController.prevLocation)
                    val currentLocation = UtilMethods.toLatLng(LocationController.location)
                    listOfNotNull(prevLocation, currentLocation, jobModel.pickUpRoute, *routeResult.points.toTypedArray())
                }).toMutableList()

                mapLocation.postValue(mapList)

                routeOnMap.postValue(routeResult)

                updateVehicleMarker()
            }
        }
    }

    /**
     * Returns true, consuming the response, only when it answers the outstanding flight request;
     * other responses return false. The id is cleared first, so a failed response without a retry
     * ends the request.
     */
    override fun doAfter(responseObject: WebAPIConnection.ResponseObject): Boolean {
        return if (UtilMethods.isMessage(flightStatsUUID, responseObject)) {
            flightStatsUUID = null
            // Handle flight stats

            // If it was successful, process it
            if (responseObject.isSuccess) {
                if (responseObject.isSuccess) {
                    val flightData = FlightData()
                    // If the job has gone, the response is still consumed without posting
                    // anything.
                    val job = job ?: return true

                    flightData.flightStats = (responseObject.response as FlightStats)
                    flightData.flightNumber = flightData.flightStats.flightNumber

                    // A missing start address gives coordinates of 0.0, which handleFlightStats
                    // then measures airport distances from.
                    val startAddress = UtilMethods.toLatLng(job.getStartAddress())
                    flightData.latitude = startAddress?.latitude ?: 0.0
                    flightData.longitude = startAddress?.longitude ?: 0.0

                    flightData.pickupTime = job.scheduledPickupDate
                    handleFlightStats(flightData)
                }
            } else if (responseObject.isRetry && retryProvider != null) {
                flightStatsUUID = retryProvider!!.retry(responseObject)
            }
            true
        } else {
            false
        }
    }

    /**
     * Among entries that have a scheduled arrival, chooses the airport nearest the pickup point. A
     * tie in distance goes to the arrival closest in time to the pickup, in either direction. -1.0
     * marks that nothing has been chosen yet. For example, two airports both 10 km away with
     * arrivals 30 and 10 minutes from pickup give the second. If no entry qualifies, null is
     * posted with the flight number.
     */
    private fun handleFlightStats(flightData: FlightData) {
        val airportFlightStatsObject = if (flightData.flightStats != null) {
            var nearestFlightContent: FlightContent? = null
            val activeBidLocation = UtilMethods.toLocation("flightData", flightData.latitude, flightData.longitude)
            var lastDistance = -1.0
            var lastTime: Long = -1
            // Iterate through the content list which includes all list of potential airports
            flightData.flightStats.content.filter { flightStats ->
                flightStats.scheduledArrivalTime != null
            }.forEach { eachFlightStats ->
                val airport = UtilMethods.toLocation("airport", eachFlightStats.latitude, eachFlightStats.longitude)
                // Check all the airports and find the nearest one
                val airportDistance = activeBidLocation.distanceTo(airport)
                // get the time difference in millisecond(s) between the pickup time and the arrival time of the job
                val timeDifference = abs(flightData.pickupTime.timeInMillis - eachFlightStats.scheduledArrivalTime.timeInMillis)
                // Check whether the distance is smaller or of the distance is equal and time is smaller
                if ((lastDistance == -1.0) || (airportDistance < lastDistance) || ((airportDistance.toDouble() == lastDistance) && (timeDifference < lastTime))) {
                    lastDistance = airportDistance.toDouble()
                    lastTime = timeDifference
                    nearestFlightContent = eachFlightStats
                }
            }
            nearestFlightContent
        } else {
            null
        }

        flightDataLiveData.postValue(Pair(airportFlightStatsObject, flightData.flightNumber))
    }

    /**
     * The location argument is unused; the marker reads LocationController.location itself.
     */
    override fun onLocationUpdated(location: Location?) {
        updateVehicleMarker()
    }

    fun setContextProvider(contextProvider: ContextProvider?) {
        this.contextProvider = contextProvider
    }

    fun setRetryProvider(retryProvider: RetryProvider) {
        this.retryProvider = retryProvider
    }

    /**
     * Exposes the prebooking controller's bid error stream directly, so errors reach the view even
     * on active bid screens that observe it.
     */
    val onBidError: SingleObserverConsumableLiveData<Pair<Int, Long?>> get() = prebookingBidController.onErrorBid
}
