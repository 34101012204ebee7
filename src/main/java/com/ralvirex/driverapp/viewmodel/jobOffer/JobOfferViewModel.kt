/*
 * Runs the job offer screen for both a normal job offer and a follow-on booking, and picks
 * JobOfferController or UserEnquiryController from the "Follow_On_Booking" argument. onCreate
 * attaches this object as a listener and registers controller observers, then calls buildJobOffer.
 * buildJobOffer copies job data from the controllers into a JobModel and pushes it into the
 * LiveData fields the view watches. Route requests go to DirectionSubject under string tags and
 * come back through result(), which fills the map and the ETA labels. Location updates and the
 * flight stats reply arriving in doAfter update the same fields. arguments and the providers must
 * be set before onCreate, and onDestroy undoes every attachment that onCreate makes.
 */
package com.ralvirex.driverapp.viewmodel.jobOffer

import android.location.Location
import android.os.Bundle
import android.text.SpannableString
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.asLiveData
import com.ralvirex.driverapp.adapter.JobDetailsStagesAdapter
import com.ralvirex.driverapp.adapter.OfferDetailsAdapter
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController
import com.ralvirex.driverapp.businesslogic.jobhistory.models.GhostJob
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.controllers.JobOfferController
import com.ralvirex.driverapp.controllers.LocationController
import com.ralvirex.driverapp.controllers.MeterDeviceController
import com.ralvirex.driverapp.controllers.UserEnquiryController
import com.ralvirex.driverapp.data.FlightStats
import com.ralvirex.driverapp.data.Route
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.DirectionSubject
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import com.ralvirex.driverapp.util.VehicleMarker
import com.ralvirex.driverapp.util.post
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider
import com.google.android.gms.maps.model.LatLng
import java.util.TimerTask
import java.util.UUID
import org.koin.core.component.inject
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings
import com.ralvirex.driverapp.controllers.OfferController
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.util.isNullIsland
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import android.app.Application
import com.ralvirex.driverapp.adapter.JobDetailsStagesAdapter.JobDetailStagesUI
import com.ralvirex.driverapp.adapter.JobDetailsStagesAdapter.StageType.DROP_OFF
import com.ralvirex.driverapp.adapter.JobDetailsStagesAdapter.StageType.PICK_UP
import com.ralvirex.driverapp.adapter.JobDetailsStagesAdapter.StageType.VIA
import com.ralvirex.driverapp.adapter.OfferDetailsAdapter.JobDetailUI
import com.ralvirex.driverapp.util.UtilMethods.toLatLng
import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.text.Spannable
import android.text.style.StyleSpan
import androidx.core.content.ContextCompat
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Passenger
import com.ralvirex.driverapp.controllers.SoundController
import com.ralvirex.driverapp.util.JobDataItem
import com.ralvirex.driverapp.util.Timer
import com.ralvirex.driverapp.util.UtilMethods.asLatLng
import com.ralvirex.driverservice.RalvirexJob
import java.util.Locale
import com.ralvirex.driverapp.businesslogic.jobhistory.models.JobStage
import com.ralvirex.driverapp.businesslogic.jobhistory.models.PaymentType
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig
import com.ralvirex.driverapp.data.FlightData
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.serialization.Serializable


/**
 * Implements several listener interfaces so the controllers, the direction subject and the web
 * connection can call back into this view model.
 * ChallengeProgress is nested rather than inner, so it holds no reference to this view model.
 */
class JobOfferViewModel : BaseInjectionViewModel(), JobOfferController.Listener,
                          UserEnquiryController.Listener,
                          DirectionSubject.Listener,
                          LocationController.Listener,
                          WebAPIConnection.CommandListener {

    /**
     * Fixed settings: the voice-countdown length, the route tags, and the tag sets that decide
     * which job items appear in which part of the offer.
     */
    companion object {
        /**
         * Number of ticks cancelTimerTick counts before a voice accept or reject is carried out.
         * It is also the second value of every jobVoiceTimerTick pair.
         */
        private const val VOICE_COMMAND_TIMEOUT = 5

        /**
         * These hold the same strings that calculateRoutes passes to directionSubject.route and
         * that result() compares against, so a route reply can be matched to its request.
         */
        private const val ROUTE_TAG_MAP = "JobOfferViewModel_Map"
        private const val ROUTE_TAG_ETA_FULL = "JobOfferViewModel_Eta_Full"
        private const val ROUTE_TAG_ETA_PICKUP = "JobOfferViewModel_Eta_Pickup"
        private const val ROUTE_TAG_ETA_DROP_OFF = "JobOfferViewModel_Eta_Drop_Off"

        /**
         * Items with these tags are shown in the offer header. buildRalvirexJobStage leaves them
         * out so they are not listed twice. The trailing toSet() on a set gives back the same
         * members, and both keep declaration order.
         */
        private val headerTags = setOf(JobController.StageTag.IS_CASH_JOB,
                                       JobController.StageTag.IS_CARD_JOB,
                                       JobController.StageTag.IS_CUSTOMER_ACCOUNT_JOB,
                                       JobController.StageTag.PASSENGER_RELIABILITY_RATING,
                                       JobController.StageTag.PRICE,
                                       JobController.StageTag.COST,
                                       JobController.StageTag.LUGGAGE,
                                       JobController.StageTag.NUMBER_OF_PASSENGERS,
                                       JobController.StageTag.FLIGHT_NUMBER).toSet()

        /**
         * Address-related tags. They are also left out of the details list by
         * buildRalvirexJobStage.
         */
        private val addressTags = setOf(JobController.StageTag.POSTCODE_AND_ZONE,
                                        JobController.StageTag.PICKUP_ZONE).toSet()

        /**
         * buildRalvirexJobPassengers turns these tags into detail rows in this order.
         * buildRalvirexJobStage excludes them, so each appears only once.
         */
        private val passengerTags = setOf(JobController.StageTag.PASSENGER_NAME,
                                          JobController.StageTag.PASSENGER_PHONE,
                                          JobController.StageTag.DROP_OFF_TIME,
                                          JobController.StageTag.YOUR_REFERENCE,
                                          JobController.StageTag.OUR_REFERENCE,
                                          JobController.StageTag.DRIVER_NOTE).toSet()
    }

    /**
     * Resolved through Koin's inject(). isSuperJob reads it while the view model is being
     * constructed, so it is resolved at that point.
     */
    internal val incentiveController: IncentiveController by inject()
    private val meterController: MeterDeviceController by inject()

    /**
     * Created in onCreate. Any method that touches jobModel before onCreate throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var jobModel: JobModel
    /**
     * Pending task that plays the spoken prompt. It is cancelled on stop, on accept, on reject and
     * before any reschedule, so at most one prompt is waiting.
     */
    private var speechTimer: TimerTask? = null
    /**
     * Text for playTextToSpeech. While it is null, nothing is spoken.
     */
    private var speech: String? = null
    /**
     * Supplies the context that mainActivity casts. Without it, mainActivity is null, and the
     * meter hiding and speech steps do nothing.
     */
    private var contextProvider: ContextProvider? = null
    /**
     * Used only by doAfter to resend a flight stats request whose response is marked for retry.
     */
    private var retryProvider: RetryProvider? = null
    /**
     * Id of the outstanding flight stats request. doAfter matches responses against it and clears
     * it once a matching reply arrives.
     */
    private var flightStatsUUID: UUID? = null
    /**
     * Pending tick of the voice cancel countdown. cancelVoiceCommand cancels it.
     */
    private var voiceCommandTimeOut: TimerTask? = null
    /**
     * Read for "Follow_On_Booking" and "Booking_Id". Its mode decides which controller onCreate
     * attaches to, and onDestroy must find the same mode to detach from that controller.
     */
    var arguments: Bundle? = null

    val showLoading = MutableLiveData<Boolean>()
    val mapButtonVisible = MutableLiveData<Boolean>()
    val setTimerVisible = MutableLiveData<Boolean>()

    val setTimerMax = MutableLiveData<Int>()
    val setTimerProgress = MutableLiveData<Int>()
    /**
     * In result(), a pickup-only route sets only the second flag and a drop-off-only route sets
     * only the third. A full route sets all three. calculateRoutes clears all three when no ETA
     * route is requested.
     */
    val setEtaHolderVisible = MutableLiveData<Triple<Boolean, Boolean, Boolean>>()
    val setEtaLabelVisible = MutableLiveData(false)
    val setEtaLabelText = MutableLiveData<String>()
    val setPaymentTypeLabelVisible = MutableLiveData<Boolean>()
    val setPaymentTypeLabelText = MutableLiveData<String>()

    val setPenaltyTimeVisible = MutableLiveData<Boolean>()
    val setPenaltyTimeText = MutableLiveData<String>()
    val setPassengerIconVisible = MutableLiveData<Boolean>()
    val setPassengerHighRatedVisible = MutableLiveData<Boolean>()
    val setPassengerText = MutableLiveData<String?>()
    val setPassengerVisible = MutableLiveData<Boolean>()
    val setLuggageText = MutableLiveData<String?>()
    val setLuggageVisible = MutableLiveData<Boolean>()
    val setIncentiveHolderVisible = MutableLiveData<Boolean>()
    val setPartIncentiveHolderVisible = MutableLiveData<Boolean>()
    val setIncentiveAmountText = MutableLiveData<String>()
    val setIncentiveCountText = MutableLiveData<SpannableString>()
    val setIncentivePlusVisible = MutableLiveData<Boolean>()
    val setSurgePriceHolderVisible = MutableLiveData<Boolean>()
    val surgeAmountText = MutableLiveData<String>()
    val setPriceText = MutableLiveData<String>()
    val setPriceVisibility = MutableLiveData<Boolean>()
    val setAllowReject = MutableLiveData<Boolean>()
    val hasVias = MutableLiveData<Boolean>()
    val distanceTotal = MutableLiveData<String>()
    val distanceTotalVisible = MutableLiveData(false)

    /**
     * Points the map should fit, paired with whether the map had loaded when they were posted.
     * onMapLoaded reposts the last value with true.
     */
    var mapLocation = MutableLiveData<Pair<List<LatLng>, Boolean>>()
    /**
     * Last directions result for the map, paired with the map-loaded flag in the same way as
     * mapLocation.
     */
    var routeOnMap = MutableLiveData<Pair<Route, Boolean>>()
    var journeyMarkers = MutableLiveData<JourneyUI>()
    /**
     * Posted only when there is no pickup route point, so the map centres on the driver alone.
     */
    var showDriverLocationOnly = MutableLiveData<LatLng>()

    val addressPlateText = MutableLiveData<String>()
    val pickUpAddress: MutableLiveData<String?> = MutableLiveData()
    val dropOffAddress: MutableLiveData<String?> = MutableLiveData()

    val pickupMarkerVisible = MutableLiveData<Boolean>()
    val dropOffMarkerVisible = MutableLiveData<Boolean>()

    val addressPlateVisible = MutableLiveData<Boolean>()
    val pickUpDistance = MutableLiveData<String>()
    val pickUpDuration = MutableLiveData<String>()
    val dropOffDistance = MutableLiveData<String>()
    val dropOffDuration = MutableLiveData<String>()
    /**
     * Created once by updateVehicleMarker. Later locations update the existing marker in place and
     * do not post a new one.
     */
    val taxiLoc = MutableLiveData<VehicleMarker>()

    val showExpandedDetails = MutableLiveData<Boolean>()
    val jobStages = MutableLiveData<List<JobDetailsStagesAdapter.JobDetailStagesUI>>()
    val jobDetails = MutableLiveData<List<OfferDetailsAdapter.JobDetailUI>>()
    /**
     * Pair of the chosen flight content and the flight number. Both are null when the job has no
     * usable flight number.
     */
    val flightDataLiveData = MutableLiveData<Pair<FlightStats.FlightContent?, String?>>()

    val offerTitleText = MutableLiveData<String>()
    private var isMapLoaded = false

    val voiceCommandsAllowed: SingleObserverConsumableLiveData<Boolean> = SingleObserverConsumableLiveData()
    val jobAcceptedViaVoiceCommand: SingleObserverConsumableLiveData<Boolean> =
        SingleObserverConsumableLiveData()
    val jobRejectedViaVoiceCommand: SingleObserverConsumableLiveData<Boolean> =
        SingleObserverConsumableLiveData()
    val jobAcceptingViaVoice: SingleObserverConsumableLiveData<Boolean> =
        SingleObserverConsumableLiveData()
    val jobRejectingViaVoice: SingleObserverConsumableLiveData<Boolean> =
        SingleObserverConsumableLiveData()
    /**
     * Pair of seconds passed and total seconds for the voice cancel countdown. It starts at (0, 5)
     * and is reset to that by startVoiceCancelTimeout.
     */
    val jobVoiceTimerTick = MutableLiveData(Pair(0, VOICE_COMMAND_TIMEOUT))

    val challenge = SingleObserverConsumableLiveData<ChallengeProgress?>()
    /**
     * Flow from incentiveController turned into LiveData. setupSuperJob starts the check whose
     * result arrives here.
     */
    val isSuperJob: LiveData<Pair<Boolean, String>> = incentiveController.isSuperJob.asLiveData()
    val dispatchSource: MutableLiveData<GhostJob.DispatchSource> =
        MutableLiveData(GhostJob.DispatchSource.None)

    /**
     * Set by the reject callbacks. Once it is true, getBookingId returns null for the rest of this
     * view model's life.
     */
    private var rejected: Boolean = false

    /**
     * Last zoom reported by onZoomLevelChanged. It is read only when the vehicle marker is first
     * created.
     */
    private var currentMapZoomLevel: Float = 14f

    /**
     * These observers are kept in fields because onCreate registers them with observeForever,
     * which is not tied to a lifecycle. onDestroy must remove the very same instances, or the
     * controllers keep calling into this view model.
     */
    private val timeOutObserver = Observer<Unit> { logTimeOut() }

    private val acceptVoiceObs = Observer<Boolean> { acceptVoice(it) }

    private val rejectVoiceObs = Observer<Boolean> { rejectVoice(it) }

    /**
     * Fires when the controller hears a spoken cancel, so cancelVoiceCommand logs it as
     * voice-triggered.
     */
    private val cancelVoiceObs = Observer<Boolean> { cancelVoiceCommand(true) }

    private val isVoiceCommandsActiveObs = Observer<Boolean> { voiceCommandsAllowed.post(it) }

    /**
     * Last location that onLocationUpdated accepted. It is separate from
     * LocationController.prevLocation, which calculateRoutes reads.
     */
    private var prevLocation: Location? = null

    private val context: Context
        get() = MainApplication.getContext()

    private val directionSubject: DirectionSubject
        get() = DataStore.getDirectionSubject()

    private val driverSettings: DriverSettings
        get() = ApiConfiguration.driverSettings

    /**
     * False when arguments is null or the key is missing, so a screen without arguments runs as a
     * normal job offer.
     */
    fun isFollowOnBooking(): Boolean {
        return arguments?.getBoolean("Follow_On_Booking") == true
    }

    /**
     * Both controllers implement OfferController. Calls that work the same in both modes go
     * through this accessor and need no branch.
     */
    private fun getController(): OfferController {
        return if (isFollowOnBooking()) UserEnquiryController else JobOfferController
    }

    /**
     * Returns null when there are no arguments or the offer has been rejected. Bundle.getLong
     * gives 0 for a missing key, so the elvis only matters when arguments is null.
     */
    fun getBookingId(): Long? {
        if(arguments==null) return null
        val id = arguments?.getLong("Booking_Id") ?: return null
        return if (rejected) null else id
    }

    /**
     * The steps run in order. The JobModel is created first because every later setup step writes
     * to it. The listener is attached to the controller for this mode, and the controller
     * observers are registered on that same controller. The meter is hidden, and the direction,
     * location and web listeners are attached. When the offer is already being rejected, the
     * screen only marks itself rejected and builds nothing.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        jobModel = JobModel()
        if (isFollowOnBooking()) {
            UserEnquiryController.attach(this)
        } else {
            JobOfferController.attach(this)
        }
        getController().timedOut.observeForever(timeOutObserver)
        getController().jobAcceptedViaVoice.observeForever(acceptVoiceObs)
        getController().jobRejectedViaVoice.observeForever(rejectVoiceObs)
        getController().jobCommandCanceled.observeForever(cancelVoiceObs)
        getController().isVoiceCommandsActive.observeForever(isVoiceCommandsActiveObs)
        mainActivity?.getInternalMeter()?.forceHideMeter()
        directionSubject.attach(this)
        LocationController.attach(this)
        WebAPIConnection.attach(this)

        if (!isFollowOnBooking() && JobOfferController.isRejecting()) {
            onJobRejecting()
            return
        }
        // setUpRejectData reads this flag, not the arguments.
        jobModel.followOnBooking=isFollowOnBooking()
        //UI setup
        buildJobOffer()
        // The setting value "2" opens the expanded details list first. Without maps, the list is
        // always expanded and the map button is hidden.
        val initialOfferView =
            SettingsController.initialOfferView == "2"
        showExpandedDetails.postValue(Configuration.isNoneMaps() || initialOfferView)
        mapButtonVisible.postValue(!Configuration.isNoneMaps())

        // Each press of the meter's middle button accepts the offer. The collection runs in
        // viewModelScope and lasts as long as that scope.
        viewModelScope.launch {
            meterController.meterMiddleButton.collect(object : FlowCollector<Unit> {
                override suspend fun emit(value: Unit) {
                    acceptJobOffer()
                }
            })
        }
    }

    /**
     * Mirrors onCreate. Each listener and observer is removed from the controller chosen by the
     * same arguments, so arguments must not change the mode between the two calls.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        if (isFollowOnBooking()) {
            UserEnquiryController.remove(this)
        } else {
            JobOfferController.remove(this)
        }
        getController().timedOut.removeObserver(timeOutObserver)
        getController().jobAcceptedViaVoice.removeObserver(acceptVoiceObs)
        getController().jobRejectedViaVoice.removeObserver(rejectVoiceObs)
        getController().jobCommandCanceled.removeObserver(cancelVoiceObs)
        getController().isVoiceCommandsActive.removeObserver(isVoiceCommandsActiveObs)
        LocationController.remove(this)
        directionSubject.remove(this)
        WebAPIConnection.remove(this)

    }

    /**
     * Runs when the screen comes back. If the offer is no longer active, it hands over to the main
     * activity: a canceled enquiry for a follow-on booking, acceptance when a current job exists,
     * and rejection otherwise.
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        if (isFollowOnBooking()) {
            if (!UserEnquiryController.isOffering()) {
                mainActivity?.onUserEnquiryCanceled()
                return
            }
        }else{
            val job = JobController.getJob()
            if (!JobOfferController.isOffering() && job != null) {
                mainActivity?.onJobAccepted(job)
                return
            } else if (!JobOfferController.isOffering()) {
                mainActivity?.onJobRejected()
                return
            }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        // Stops a queued prompt from speaking while the screen is not visible.
        speechTimer?.cancel()
    }

    /**
     * Returns a lambda, so the name reflects the arguments at the time it is called, not when
     * getScreenName ran.
     */
    override fun getScreenName(): () -> String =
        { if (isFollowOnBooking()) "Follow On Booking" else "Job Offer" }

    override fun getClassName(): String {
        return javaClass.name
    }

    fun setContextProvider(contextProvider: ContextProvider) {
        this.contextProvider = contextProvider
    }

    fun setRetryProvider(retryProvider: RetryProvider) {
        this.retryProvider = retryProvider
    }

    fun onShowMapViewClicked() {
        // Without maps there is no map view to switch to, so the call is ignored.
        if (Configuration.isNoneMaps()) return
        analyticsController.logAction(this, "CloseList")
        showExpandedDetails.postValue(false)
    }

    fun onCancelVoiceCommandClicked() {
        cancelVoiceCommand(false)
    }

    /**
     * Direction 2 accepts the offer and every other value rejects it. The voice flag is only
     * passed on to analytics and to acceptJobOffer.
     */
    fun onSwipeAction(direction: Int, voice: Boolean = false) {
        when (direction) {
            2 -> acceptJobOffer(voice)
            else -> {
                analyticsController.logAction(
                    this, "Reject", arrayOf("Voice_Command" to voice.toString())
                )
                if (isFollowOnBooking()) {
                    UserEnquiryController.rejectUserEnquiry(true)
                }else {
                    JobOfferController.rejectJob(true)
                }
            }
        }
    }
    fun onZoomLevelChanged(zoom: Float?) {
        // A null zoom keeps the previous level, which starts at 14.
        if (zoom != null)
            currentMapZoomLevel = zoom
    }

    fun onShowDetailViewClicked(fromMenu: Boolean = false) {
        if (fromMenu) {
            analyticsController.logAction(this, "ListViewBurger")
        } else {
            analyticsController.logAction(this, "ListViewMore")
        }
        showExpandedDetails.postValue(true)
    }

    /**
     * Sets isMapLoaded, then reposts any map data posted before loading with the flag now true.
     * With a pickup route point, it shows the pickup and drop-off markers and the journey.
     * Otherwise it shows the pickup address as text, or hides everything, and centres on the
     * driver. A follow-on booking whose job has not arrived stops after setting the flag;
     * onJobDetails calls this again later.
     */
    fun onMapLoaded() {
        isMapLoaded = true
        if(isFollowOnBooking() && UserEnquiryController.job==null) return
        routeOnMap.value?.let { routeOnMap.postValue(it.copy(second = isMapLoaded)) }
        mapLocation.value?.let { mapLocation.postValue(Pair(it.first, isMapLoaded)) }
        val hasPickup: Boolean = jobModel.pickUpRouteLatLng != null
        // Checked only inside the pickup branch. A drop-off marker is never shown without a pickup
        // marker.
        val hasDropOff: Boolean = jobModel.dropOffRouteLatLng != null
        if (hasPickup) {
            pickUpAddress.postValue(jobModel.pickUpAddress)
            pickupMarkerVisible.postValue(true)
            if (hasDropOff) {
                dropOffAddress.postValue(jobModel.dropOffAddress)
                dropOffMarkerVisible.postValue(true)
            }
            addressPlateVisible.postValue(false)
            // The final stage of the driver's current job is passed on only for a follow-on
            // booking, and only when isNullIsland() is false for it.
            val finalStage = UtilMethods.toLatLng(JobController.getFinalStage())
            val finalStageLatLng =
                if (finalStage.isNullIsland() || !isFollowOnBooking()) null else finalStage
            journeyMarkers.postValue(
                JourneyUI(
                    jobModel.pickUpRouteLatLng!!,
                    jobModel.dropOffRouteLatLng,
                    jobModel.viasRouteLatLngs,
                    finalStageLatLng
                )
            )
        } else {
            // The pickup location is withheld but its address text is known, so the address
            // appears on a plate instead of a marker.
            if (!jobModel.pickUpAddress.isNullOrEmpty()) {
                val pickUp = jobModel.pickUpAddress!!
                addressPlateText.postValue(pickUp)
                addressPlateVisible.postValue(true)
            } else {
                addressPlateVisible.postValue(false)
                dropOffMarkerVisible.postValue(false)
                pickupMarkerVisible.postValue(false)
            }
            // Skipped when the driver location cannot be converted.
            UtilMethods.toLatLng(LocationController.location)?.let { showDriverLocationOnly.postValue(it) }
        }
        updateVehicleMarker()
    }

    /**
     * Called from onCreate, onJobOffered, onUserEnquired and onJobDetails, so it must cope with
     * running repeatedly. The timer maximum and first tick are posted before the early return, so
     * the countdown shows even while loading. setupJobData fills jobModel first, and every later
     * setup step reads from it.
     */
    private fun buildJobOffer() {
        offerTitleText.postValue(
            context.getString(if (isFollowOnBooking()) R.string.follow_on_booking else R.string.empty_job_offer)
        )
        if(isFollowOnBooking()) {
            setTimerMax.postValue(UserEnquiryController.maxSecondsBeforeRejecting)
            onUserEnquiryTick()
        } else {
            setTimerMax.postValue(JobOfferController.maxSecondsBeforeRejecting)
            onJobOfferTick()
        }
        setTimerVisible.postValue(true)

        // A follow-on booking can be offered before its job data exists. The screen shows loading
        // until onUserEnquired calls this again.
        if (isFollowOnBooking() && UserEnquiryController.job == null){
            showLoading.postValue(true)
            return
        }
        showLoading.postValue(false)

        setupJobData()
        setUpRejectPenalty()
        setupIncentive()
        setupTextToSpeech()
        setupFlight()
        setupJobDetailsCard()
        // Set by setupJobData only in job offer mode. A follow-on booking keeps the model's
        // default of None.
        dispatchSource.postValue(jobModel.dispatchSource)
    }

  /**
   * A penalty under 60 is shown in seconds, and otherwise in whole minutes rounded up. For
   * example, 45 shows 45, 90 gives ceil(1.5) = 2 minutes, and 120 also gives 2. Zero or a negative
   * value hides the label.
   */
  private fun setUpRejectPenalty() {
    setAllowReject.postValue(jobModel.showRejectButton)
    if (jobModel.rejectPenaltyTime > 0) {
      setPenaltyTimeVisible.postValue(true)
      setPenaltyTimeText.postValue(
        if (jobModel.rejectPenaltyTime < 60) context.getString(
          R.string.reject_penalty_new_offer_second,
          jobModel.rejectPenaltyTime
        )
        else context.getString(
          R.string.reject_penalty_new_offer_minute,
          Math.ceil(jobModel.rejectPenaltyTime / 60.toDouble()).toInt()
        )
      )
    } else setPenaltyTimeVisible.postValue(false)
  }

  /**
   * Rows are appended to jobModel.details after the rows setupJobData rebuilt there.
   */
  private fun setupJobDetailsCard() {
    // Runs calculateRoutes first, which also builds the initial stage list. It then fills the
    // luggage, passenger and payment labels and appends matching rows to the details list before
    // posting it.
    calculateRoutes()
    hasVias.postValue(jobModel.hasVia)
    // buildInfo returns whether the value was shown, and the passenger result also drives the
    // passenger icon.
    buildInfo(jobModel.luggage, setLuggageText, setLuggageVisible)
    val showPassenger = buildInfo(jobModel.passengers, setPassengerText, setPassengerVisible)
    setPassengerHighRatedVisible.postValue(jobModel.passengerHighlyRated)
    // For a highly rated passenger, the icon is always shown and the passenger label keeps the
    // visibility that buildInfo set. Otherwise, the icon follows whether there is a passenger
    // count.
    if (jobModel.passengerHighlyRated) {
      setPassengerIconVisible.postValue(true)
    } else {
      setPassengerVisible.postValue(showPassenger)
      setPassengerIconVisible.postValue(showPassenger)
    }
    // In job offer mode, these flags are true only for items marked as shown before accept. In a
    // follow-on booking, they come straight from the payment type.
    val jobPayText = jobModel.isShowCashJob || jobModel.isShowCardJob || jobModel.isShowAccountJob
    if (jobModel.paymentType == JobController.PaymentType.None) setPaymentTypeLabelVisible.postValue(false)
    else {
      // The payment type name is wrapped in parentheses. It is shown only when one of the three
      // flags is set, even though the text is always posted.
      setPaymentTypeLabelText.postValue("(" + context.getString(jobModel.paymentType.textId) + ")")
      setPaymentTypeLabelVisible.postValue(jobPayText)
    }
    // The payment row uses the same two conditions as the visible label, so the list and the
    // header agree.
    if (jobModel.paymentType != JobController.PaymentType.None && jobPayText)
      jobModel.details.add(
        JobDetailUI(
          R.string.job_offer_payment,
          context.getString(jobModel.paymentType.textId),
          null,
          jobModel.paymentType.icon
        )
      )
    if (jobModel.luggage != null)
      jobModel.details.add(
        JobDetailUI(
          R.string.luggage,
          jobModel.luggage!!,
          "faw-suitcase"
        )
      )
    if (jobModel.passengers != null)
      jobModel.details.add(
        JobDetailUI(
          R.string.job_offer_passenger,
          jobModel.passengers!!,
          highlyRated = jobModel.passengerHighlyRated
        )
      )

    // Posts the jobModel.details list instance itself, not a copy.
    jobDetails.postValue(jobModel.details)
  }

  /**
   * Starts the countdown for accepting and asks the controller to listen for a spoken cancel. The
   * countdown pauses the offer's own timeout.
   */
  private fun acceptVoice(accepted: Boolean) {
    jobAcceptingViaVoice.postValue(accepted)
    startVoiceCancelTimeout(true)
    getController().listenForCancelVoiceCommand()
  }

  /**
   * Same as acceptVoice, but the countdown ends in a rejection.
   */
  private fun rejectVoice(rejected: Boolean) {
    jobRejectingViaVoice.postValue(rejected)
    startVoiceCancelTimeout(false)
    getController().listenForCancelVoiceCommand()
  }

  /**
   * Stops the countdown, resumes the offer timeout and clears both in-progress flags. It starts
   * listening for a new command again only if the offer is still active. The flag is true when the
   * cancel came by voice and false when it came from the button.
   */
  private fun cancelVoiceCommand(voice: Boolean) {
    analyticsController.logAction(this, "Cancel", Pair("Voice_Command", voice.toString()))
    voiceCommandTimeOut?.cancel()
    getController().resumeTimeOutTimer()
    jobAcceptingViaVoice.postValue(false)
    jobRejectingViaVoice.postValue(false)
    if (!isOffering()) return
    getController().listenForVoiceCommand(jobModel.showRejectButton)
  }

  private fun isOffering() =
    if (isFollowOnBooking()) UserEnquiryController.isOffering() else JobOfferController.isOffering()

  /**
   * Asks for two kinds of routes. For the map, the points are the driver's position(s), then the
   * pickup, vias and drop-off route points. For the ETA labels, the points are the driver, the
   * pickup, all vias and the drop-off. For a follow-on booking, the current job's final stage
   * stands for the driver's position. Example: previous fix P, current fix A, pickup K, via V,
   * drop-off D give [P, A, K, V, D] for the map.
   */
  private fun calculateRoutes() {
    // Map and ETA Routing
    val driverToPickupPoint = toLatLng(JobController.getFinalStage()).let {
      if (it.isNullIsland()) null else it
    }
    val lastKnownLocation =
      if (isFollowOnBooking()) listOf(driverToPickupPoint) else listOf(
        toLatLng(LocationController.prevLocation ?: LocationController.location),
        toLatLng(LocationController.location)
      )
    // With no usable pickup route point, nothing is routed and the map falls back to the driver
    // location alone. listOfNotNull drops locations that could not be converted.
    val allAddresses = if (jobModel.pickUpRouteLatLng.isNullIsland()) emptyList() else listOfNotNull(
      *lastKnownLocation.toTypedArray(),
      jobModel.pickUpRouteLatLng,
      *jobModel.viasRouteLatLngs.toTypedArray(),
      jobModel.dropOffRouteLatLng
    ).filterNot { it.isNullIsland() }.toMutableList()

    // A route needs at least two points. A single point, such as the driver alone, only recentres
    // the map.
    if (allAddresses.size > 1) {
      if (driverSettings.isDirectionsEnabled)
        directionSubject.route("JobOfferViewModel_Map", allAddresses)
      mapLocation.postValue(allAddresses to isMapLoaded)
    } else toLatLng(LocationController.location)?.let {
      mapLocation.postValue(listOf(it) to isMapLoaded)
    }

    // ETA labels
    val positions: Pair<String, List<LatLng>>? = if (driverSettings.showPickupDuration() ||
      driverSettings.showPickupDistance()
    ) {
      if (driverSettings.isDirectionsEnabled && !jobModel.pickUpLatLng.isNullIsland()) {
        val (driverLatLng, pickupLatLng) = if (isFollowOnBooking())
          Pair(driverToPickupPoint, driverToPickupPoint)
        else {
          val lastKnown = LocationController.prevLocation ?: LocationController.location
          Pair(
            toLatLng(lastKnown),
            toLatLng(LocationController.location)
          )
        }
        // The list opens with two driver points: the previous and current fixes, or the final
        // stage twice. Leg 0 is therefore driver to driver, leg 1 is driver to pickup, and legs
        // from 2 onward run from the pickup to the drop-off. result() relies on these indices.
        val driverToPickUp =
          if (driverLatLng.isNullIsland() || jobModel.dropOffLatLng.isNullIsland()) null else listOfNotNull(
            driverLatLng,
            pickupLatLng,
            jobModel.pickUpLatLng,
            *jobModel.viasLatLngs.toTypedArray(), jobModel.dropOffLatLng
          ).filterNot { it.isNullIsland() }.toMutableList()
        when {
          //Full Routing  ETA labels
          driverToPickUp != null -> "JobOfferViewModel_Eta_Full" to driverToPickUp
          //Driver to pickup ETA labels
          !driverLatLng.isNullIsland() -> "JobOfferViewModel_Eta_Pickup" to listOfNotNull(
            driverLatLng,
            pickupLatLng,
            jobModel.pickUpLatLng,
            *jobModel.viasLatLngs.toTypedArray()
          ).filterNot { it.isNullIsland() }.toMutableList()
          //Drop off ETA labels if driver is NullIsland
          !jobModel.dropOffLatLng.isNullIsland() -> "JobOfferViewModel_Eta_Drop_Off" to listOfNotNull(
            jobModel.pickUpLatLng,
            *jobModel.viasLatLngs.toTypedArray(), jobModel.dropOffLatLng
          ).filterNot { it.isNullIsland() }.toMutableList()
          else -> null
        }
      } else null
    } else null
    // With no ETA route to request, all three ETA holders are hidden.
    if (positions != null) directionSubject.route(positions.first, positions.second, false)
    else setEtaHolderVisible.postValue(Triple(false, false, false))
    // EOF ETA labels
    if (jobStages.value == null) setupStagesAddresses("", "")
  }

  /**
   * Lists pickup, vias and drop-off in that order. Vias never get an ETA. If the pickup or
   * drop-off address is missing but other stages exist, a generic label stands in for it, so the
   * list still starts with a pickup and ends with a drop-off. Example: vias only [V1] becomes
   * [pickup label, V1, destination label], while no addresses at all gives an empty list.
   */
  private fun setupStagesAddresses(pickupETA: String, dropOffETA: String) {
    val tempModel: MutableList<JobDetailStagesUI> = mutableListOf()
    jobModel.pickUpAddress?.let { tempModel.add(JobDetailStagesUI(it, pickupETA, PICK_UP)) }
    jobModel.viaAddressList.forEach { tempModel.add(JobDetailStagesUI(it, "", VIA)) }
    jobModel.dropOffAddress?.let { tempModel.add(JobDetailStagesUI(it, dropOffETA, DROP_OFF)) }
    if (jobModel.pickUpAddress == null && tempModel.isNotEmpty())
      tempModel.add(0, JobDetailStagesUI(context.getString(R.string.pickup), pickupETA, PICK_UP))
    if (jobModel.dropOffAddress == null && tempModel.isNotEmpty())
      tempModel.add(JobDetailStagesUI(context.getString(R.string.destination), dropOffETA, DROP_OFF))
    jobStages.postValue(tempModel)
  }

  /**
   * With a flight number, a stats request is sent and its id is kept for doAfter. Without one, the
   * flight card is cleared at once.
   */
  private fun setupFlight() {
    UtilMethods.getFlightNumber(jobModel.flightNumber)?.let {
      flightStatsUUID = WebAPIConnection.getFlightStats(it)
    } ?: run {
      flightDataLiveData.postValue(null to null)
    }
  }

    /**
     * For each passenger tag in order, collects that tag's item from every job stage and keeps the
     * ones marked as shown before accept. A tag with none left is skipped. The row takes its name
     * from the first item, and its value is the distinct trimmed values joined with ", ". Example:
     * values "A " and "A" on two stages give one row with "A".
     */
    private fun buildRalvirexJobPassengers(job: RalvirexJob?): List<OfferDetailsAdapter.JobDetailUI> =
        if (job != null) {
            passengerTags.map { headerTag ->
                JobController.getJobStages()
                    ?.mapNotNull { JobController.getStageItem(it, headerTag) }
                    ?.filter { it.isShowBeforeAccept }
                    .takeUnless(List<JobDataItem>?::isNullOrEmpty)
                    ?.let { info ->
                        OfferDetailsAdapter.JobDetailUI(
                            nameStringId = info.first().name,
                            valueString = info.map { it.value.trim() }.toSet().joinToString()
                        )
                    }
            }.filterNotNull()
        } else listOf()

    /**
     * One row per field in a fixed order, each merging that field across all passengers.
     */
    private fun buildJobPassengers(passengers: List<Passenger>): List<OfferDetailsAdapter.JobDetailUI> =
        mutableListOf<OfferDetailsAdapter.JobDetailUI>().apply {
            addPassengerInfo(passengers, R.string.passenger_name) { it.name }
            addPassengerInfo(passengers, R.string.passenger_phone_number) { it.telephone }
            addPassengerInfo(passengers, R.string.driver_note) { it.note }
            addPassengerInfo(passengers, R.string.drop_off_time) { it.dropOffTime }
            addPassengerInfo(passengers, R.string.your_reference) { it.yourReference }
            addPassengerInfo(passengers, R.string.our_reference) { it.ourReference }
            addPassengerInfo(passengers, R.string.account_information, ::getAccountInfo)
        }

    /**
     * Trims each passenger's value, removes duplicates, then drops null and empty entries.
     * Example: "x", " x", null and "" become the set {x, null, ""} and then [x], giving one row
     * "x". When nothing is left, no row is added.
     */
    private fun MutableList<OfferDetailsAdapter.JobDetailUI>.addPassengerInfo(
        passengers: List<Passenger>,
        nameStringId: Int,
        field: (Passenger) -> String?
    ) {
        passengers.map { passenger ->
            field(passenger)?.trim()
        }
            .toSet()
            .filter { it.isNullOrEmpty().not() }
            .takeUnless(List<String?>::isEmpty)
            ?.let { value ->
                add(
                    OfferDetailsAdapter.JobDetailUI(
                        nameStringId = nameStringId,
                        valueString = value.joinToString()
                    )
                )
            }
    }

    /**
     * Extras, capabilities and booking reference rows. Each value goes through toString(), so a
     * non-text field is shown as its string form.
     */
    private fun buildJobStage(job: Job): List<OfferDetailsAdapter.JobDetailUI> =
        mutableListOf<OfferDetailsAdapter.JobDetailUI>().apply {
            addStageInfo(R.string.extras, job.extras)
            addStageInfo(R.string.job_types, job.capabilities)
            addStageInfo(R.string.job_reference, job.bookingID)
        }

    private fun MutableList<OfferDetailsAdapter.JobDetailUI>.addStageInfo(
        nameStringId: Int,
        field: Any?
    ) {
        // A null, empty or all-whitespace value adds no row.
        field?.toString()
            ?.trim()
            ?.takeUnless(String::isEmpty)
            ?.also { info ->
                add(
                    OfferDetailsAdapter.JobDetailUI(
                        nameStringId = nameStringId,
                        valueString = info
                    )
                )
            }
    }

    /**
     * Takes every job item shown before accept whose tag is not in the header, address or
     * passenger sets and whose value is not empty. It turns each into a row with a trimmed value
     * and drops repeated rows using JobDetailUI equality.
     */
    private fun buildRalvirexJobStage(): List<OfferDetailsAdapter.JobDetailUI> =
        JobController.getJobItemList()
            .filter { it.isShowBeforeAccept }
            .filter {
                it.tag !in listOf(
                    headerTags.map { it.tag },
                    addressTags.map { it.tag },
                    passengerTags.map { it.tag }
                ).flatten()
            }
            .filter { it.value.isNullOrEmpty().not() }
            .map { OfferDetailsAdapter.JobDetailUI(it.name, it.value.trim()) }
            .distinct()

    /**
     * A job counts as single when incentiveTotal is null, 0 or 1. The full incentive holder shows
     * for a single job or when progress has reached the total. Otherwise the partial holder shows
     * with a progress count. Example: total 3 and progress 3 show the full holder, while total 3
     * and progress 1 show the partial holder with "1/3".
     */
    private fun setupIncentive() {
        val isSingleJob = (jobModel.incentiveTotal ?: 0) <= 1
        val showFullIncentive =
            isSingleJob || jobModel.incentiveTotal == jobModel.incentiveProgress

        setIncentiveHolderVisible.postValue(jobModel.hasIncentive && showFullIncentive)
        setIncentivePlusVisible.postValue(jobModel.hasIncentive && showFullIncentive)

        setPartIncentiveHolderVisible.postValue(jobModel.hasIncentive && !showFullIncentive)

        // getCurrencyString passes null through, so a missing display price posts null text and
        // hides the price.
        setPriceText.postValue(getCurrencyString(jobModel.displayPrice))
        setPriceVisibility.postValue(jobModel.displayPrice != null)

        if (jobModel.hasIncentive) {
            setIncentiveAmountText.postValue(getCurrencyString(jobModel.incentiveAmount))

            if (!isSingleJob) {
                // The span covers only the progress digits. For "12/20", the first two characters
                // are bold.
                setIncentiveCountText.postValue(
                    SpannableString("${jobModel.incentiveProgress}/${jobModel.incentiveTotal}").apply {
                        setSpan(
                            StyleSpan(Typeface.BOLD),
                            0,
                            jobModel.incentiveProgress.toString().length,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }
                )
            }
        }

        // The surge amount is the part of cost above the pre-surge price. The multiplier is 1 +
        // percentage/100, the original price is cost divided by the multiplier and truncated, and
        // the amount is cost minus that. Example: cost 1300 at 30 gives 1.3, then 1000, then 300.
        // Cost 1000 at 30 gives 769 and 231. cost and surgePercentage must be set whenever
        // hasSurge is true, as setUpInventiveData does.
        setSurgePriceHolderVisible.postValue(jobModel.hasSurge && jobModel.displayPrice != null)

        if (jobModel.hasSurge) {
            val multiplier =
                jobModel.surgePercentage?.times(0.01)?.plus(1.0) // create factor (Eg 30 -> 1.3)

            val originalPrice = (jobModel.cost!! / multiplier!!).toLong()

            surgeAmountText.postValue(getCurrencyString(jobModel.cost!! - originalPrice))
        }
    }

    /**
     * Runs for a follow-on booking or when the job is not an expected booking-code job. With voice
     * commands enabled and the microphone allowed, a spoken question is queued. Otherwise, if
     * spoken offers are enabled and an address is available, "at <address>" is queued in lower
     * case. The delay is the no-loop offer sound's duration plus 1000, so speech follows the
     * sound. That sound must have an entry in soundDuration.
     */
    private fun setupTextToSpeech() {
        if (isFollowOnBooking() || !JobController.isExpectedBookingCodeJob()) {
            val isMicPermissionsGranted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED

            if (getController().isVoiceCommandsEnabled && isMicPermissionsGranted) {
                speech = context.getString(R.string.job_offer_question_new)
                speechTimer?.cancel()

                speechTimer = Timer.schedule(
                    SoundController.soundDuration[SoundController.SoundType.JOB_OFFER_NO_LOOP]!! + 1000
                ) { playTextToSpeech() }
            } else if (SettingsController.ttsEnabled) {
                if (mainActivity?.textToSpeech != null) {
                    val pickupAddress = getController().getTtsAddress()

                    speech = null

                    if (pickupAddress != null) {
                        speech =
                            context.getString(R.string.job_offer_at) + " " + pickupAddress.lowercase(
                                Locale.ROOT
                            )

                        speechTimer?.cancel()

                        speechTimer = Timer.schedule(
                            SoundController.soundDuration[SoundController.SoundType.JOB_OFFER_NO_LOOP]!! + 1000
                        ) { playTextToSpeech() }
                    }
                }
            }
        }
    }

    /**
     * Runs later from the timer, so it checks again that there is text and the offer is still
     * active. When speech ends, it either starts listening for a voice command, if the offer is
     * still on, or tells the controller speaking is complete.
     */
    private fun playTextToSpeech() {
        if (speech != null && isOffering()) {
            val textToSpeech = mainActivity?.textToSpeech ?: return
            textToSpeech.setOnUtteranceProgressListener(object :
                UtteranceProgressListener() {
                override fun onStart(utteranceId: String) {}

                override fun onDone(utteranceId: String) {
                    if (getController().isVoiceCommandsEnabled) {
                        if (!isOffering()) return

                        getController().listenForVoiceCommand(jobModel.showRejectButton)
                    } else {
                        getController().setTtsComplete()
                    }
                }

                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String) {}
            })
            try {
                // QUEUE_FLUSH drops anything already queued. The utterance id is the same one
                // onJobAccepted uses.
                textToSpeech.speak(
                    speech,
                    TextToSpeech.QUEUE_FLUSH,
                    null,
                    "jobOfferPickup"
                )
            } catch (e: Exception) {
                System.out.print(e.stackTrace)
            }
        }
    }

    /**
     * A null or empty value hides the label and leaves its text unchanged. The return value tells
     * the caller whether the label is shown.
     */
    private fun buildInfo(
        info: String?,
        infoLabelText: MutableLiveData<String?>,
        infoLabel: MutableLiveData<Boolean>
    ): Boolean {
        return if (!info.isNullOrEmpty()) {
            infoLabelText.postValue(info)
            infoLabel.postValue(true)
            true
        } else {
            infoLabel.postValue(false)
            false
        }
    }

    /**
     * Both code and account give "code, account". Only one gives that one, and neither gives null,
     * which addPassengerInfo then skips.
     */
    private fun getAccountInfo(passenger: Passenger?): String? {
        return when {
            passenger?.accountCode.isNullOrEmpty().not()
                    && passenger?.account.isNullOrEmpty().not() -> {
                "${passenger?.accountCode}, ${passenger?.account}"
            }

            passenger?.accountCode.isNullOrEmpty().not() -> {
                passenger?.accountCode
            }

            passenger?.account.isNullOrEmpty().not() -> {
                passenger?.account
            }

            else -> null
        }
    }

    private fun getCurrencyString(value: Long?): String? {
        return value?.let { DataStore.getCurrencyString(it) }
    }

    /**
     * Null when there is no provider or its context is null. A context that is not a MainActivity
     * makes the cast throw.
     */
    private val mainActivity: MainActivity?
        get() = (contextProvider?.context as MainActivity?)

    /**
     * Only a normal job offer shows the driver's vehicle. No marker is drawn when the position
     * fails isNullIsland(). The first call creates the marker with the current zoom, and later
     * calls move the existing marker.
     */
    private fun updateVehicleMarker() {
        if (isFollowOnBooking()) return

        val location = LocationController.location
        val position = location?.asLatLng()

        if (position.isNullIsland()) return

        if (taxiLoc.value == null) {
            taxiLoc.postValue(VehicleMarker(position!!, location!!.bearing, currentMapZoomLevel))
        } else {
            taxiLoc.value?.updateMarker(position!!, location!!.bearing)
        }
    }

    /**
     * Set up the passengers and jobs
     */
    private fun setupJobData() {
        // Both lists are cleared because buildJobOffer can run repeatedly. setupJobDetailsCard
        // adds more rows after this.
        jobModel.details.clear()
        jobModel.stageOnlyDetails.clear()
        if (isFollowOnBooking()) {
            // Without a follow-on job nothing else is set up
            UserEnquiryController.job?.let { job ->
                val pickUpStage =
                    job.getStagesNotNull().find { it.stageType === JobStage.StageType.PICKUP }
                val dropOffStage = job.getStagesNotNull().findLast { it.stageType === JobStage.StageType.DESTINATION }

                jobModel.bookingId = job.bookingID
                UtilMethods.toLatLng(pickUpStage?.jobAddress).isNullIsland().let {
                    jobModel.pickUpLatLng = if (it) null else UtilMethods.toLatLng(pickUpStage?.jobAddress)
                }

                UtilMethods.toLatLng(dropOffStage?.jobAddress).isNullIsland().let {
                    jobModel.dropOffLatLng = if (it) null else UtilMethods.toLatLng(dropOffStage?.jobAddress)
                }

                jobModel.pickUpAddress = UserEnquiryController.getStageAddress(pickUpStage)
                jobModel.dropOffAddress = UserEnquiryController.getStageAddress(dropOffStage)
                jobModel.pickUpRouteLatLng = jobModel.pickUpLatLng
                jobModel.dropOffRouteLatLng = jobModel.dropOffLatLng
                // Via points that fail isNullIsland() are dropped, and via addresses that are
                // empty are dropped separately. The two lists can therefore differ in length.
                jobModel.viasLatLngs = job.getStagesNotNull().filter {
                    it != pickUpStage && it != dropOffStage
                }.mapNotNull {
                    UtilMethods.toLatLng(it.jobAddress).takeUnless { it.isNullIsland() }
                }.toMutableList()
                jobModel.viasRouteLatLngs = jobModel.viasLatLngs
                jobModel.viaAddressList = job.getStagesNotNull().filter {
                    it != pickUpStage && it != dropOffStage
                }.mapNotNull {
                    it.jobAddress.address.takeIf { !it.isNullOrEmpty() }
                }.toMutableList()
                jobModel.hasVia = jobModel.viaAddressList.isNotEmpty()

                jobModel.details.addAll(buildJobStage(job))
                jobModel.details.addAll(buildJobPassengers(job.getPassengersNotNull()))

                jobModel.passengers = job.passengerCount?.toString()
                jobModel.luggage = job.luggage?.toString()
                // Each flag reflects the payment type directly, so at most one of the three is
                // true.
                jobModel.isShowCashJob = job.getPaymentType() == PaymentType.CASH
                jobModel.isShowCardJob = job.getPaymentType() == PaymentType.PREPAY
                jobModel.isShowAccountJob = job.getPaymentType() == PaymentType.ACCOUNT
                jobModel.flightNumber = job.flightNumber
                // A loyalty prepay job shows the reward type regardless of its payment type.
                jobModel.paymentType = when {
                    job.isLoyaltyPrePay() -> JobController.PaymentType.Reward
                    else -> JobController.PaymentType.get(job.getPaymentType())
                }
                jobModel.passengerHighlyRated = job.isPassengerReliability()

                challengeUI(job)
            } ?: return
        } else {
            // In job offer mode, the pickup is the first stage and the drop-off is the final
            // stage.
            val pickUpStage = JobController.getFirstStage()
            val dropOffStage = JobController.getFinalStage()
            val job = JobController.getJob()

            jobModel.bookingId = job?.BookingID
            jobModel.pickUpLatLng = UtilMethods.toLatLng(pickUpStage).takeUnless { it.isNullIsland() }
            // The pickup point is always kept for the ETA route. The map route point is kept only
            // when the pickup address may be shown before accept.
            jobModel.pickUpRouteLatLng = if (pickUpStage?.ShowAddressBeforeAccept == true) jobModel.pickUpLatLng else null
            // The drop-off is dropped entirely when its address is hidden before accept, so both
            // ETA and map routes lack it.
            jobModel.dropOffLatLng =
                if (dropOffStage?.ShowAddressBeforeAccept == true) UtilMethods.toLatLng(dropOffStage)
                    .takeUnless { it.isNullIsland() } else null
            jobModel.dropOffRouteLatLng = jobModel.dropOffLatLng
            jobModel.pickUpAddress = pickUpStage?.let { JobOfferController.getStageAddress(it).second }
            jobModel.dropOffAddress = dropOffStage?.let { JobOfferController.getStageAddress(it).second }
            // viasLatLngs covers every via for ETA routing. viasRouteLatLngs below keeps only vias
            // shown before accept, for the map.
            jobModel.viasLatLngs = JobController.getJobStages()?.filter {
                it != pickUpStage && it != dropOffStage
            }?.map {
                UtilMethods.toLatLng(it).takeUnless { it.isNullIsland() }
            }?.mapNotNull {
                it
            }?.toMutableList() ?: arrayListOf()
            jobModel.viasRouteLatLngs = JobController.getJobStages()?.filter {
                it != pickUpStage && it != dropOffStage && it.ShowAddressBeforeAccept
            }?.map {
                UtilMethods.toLatLng(it).takeUnless { it.isNullIsland() }
            }?.mapNotNull {
                it
            }?.toMutableList() ?: arrayListOf()
            jobModel.viaAddressList = JobController.getJobStages()?.filter {
                it != pickUpStage && it != dropOffStage
            }?.mapNotNull {
                JobOfferController.getStageAddress(it).second
            }?.toMutableList() ?: arrayListOf()
            jobModel.hasVia = jobModel.viaAddressList.isNotEmpty()

            // The stage rows are also kept apart in stageOnlyDetails, without the passenger rows
            // added next.
            val stageDetailsItems = buildRalvirexJobStage()
            jobModel.stageOnlyDetails.addAll(stageDetailsItems)
            jobModel.details.addAll(stageDetailsItems)
            jobModel.details.addAll(buildRalvirexJobPassengers(JobController.getJob()))
            // Passengers, luggage and flight number come from items on the pickup stage. Each is
            // used only if it is shown before accept and not empty.
            jobModel.passengers = JobController.getStageItem(pickUpStage, JobController.StageTag.NUMBER_OF_PASSENGERS)
                ?.takeIf { it.isShowBeforeAccept && it.value.isNotEmpty() }?.value
            jobModel.luggage = JobController.getStageItem(pickUpStage, JobController.StageTag.LUGGAGE)
                ?.takeIf { it.isShowBeforeAccept && it.value.isNotEmpty() }?.value
            // True when the item exists, is shown before accept and has a non-null value.
            jobModel.isShowCashJob = JobController.getJobItem(JobController.StageTag.IS_CASH_JOB)
                ?.takeIf { it.isShowBeforeAccept }?.value != null
            jobModel.isShowCardJob = JobController.getJobItem(JobController.StageTag.IS_CARD_JOB)
                ?.takeIf { it.isShowBeforeAccept }?.value != null
            jobModel.isShowAccountJob = JobController.getJobItem(JobController.StageTag.IS_CUSTOMER_ACCOUNT_JOB)
                ?.takeIf { it.isShowBeforeAccept }?.value != null
            jobModel.paymentType = JobController.getPaymentType()
            jobModel.passengerHighlyRated = JobController.isPassengerHighlyRated()
            jobModel.flightNumber = JobController.getStageItem(pickUpStage, JobController.StageTag.FLIGHT_NUMBER)
                ?.takeIf { it.isShowBeforeAccept && it.value.isNotEmpty() }?.value
            jobModel.dispatchSource =
                GhostJob.DispatchSource.fromShort(JobController.getJob()?.dispatchSource?.toShort())

            challengeUI(JobController.getJob())
        }
        // Runs for both modes, after the job fields above are set.
        setUpRejectData()
        setUpInventiveData()
        setupSuperJob()
    }

    /**
     * Skipped when incentives are hidden or the job has no challenge name. ChallengeUpdate
     * receives this view model and runs in viewModelScope.
     */
    private fun challengeUI(job: Job) {
        if (!driverSettings.showIncentives()) return

        val challengeName = job.challengeName ?: return
        val challengeIconIds = job.challengeIconIds

        viewModelScope.launch {
            with(ChallengeUpdate(challengeName, challengeIconIds, this@JobOfferViewModel)) { update() }
        }
    }

    /**
     * Same gating for a normal job offer, with the challenge progress taken from the offered job.
     */
    private fun challengeUI(job: RalvirexJob?) {
        if (!driverSettings.showIncentives()) return

        val challengeProgress = job?.challengeProgress ?: return

        viewModelScope.launch {
            with(ChallengeInfoUpdate(challengeProgress, this@JobOfferViewModel)) { update() }
        }
    }

    /**
     * Both jobs and the mode are passed along, and the answer arrives through isSuperJob.
     */
    private fun setupSuperJob() {
        if (!driverSettings.showIncentives()) return

        viewModelScope.launch {
            incentiveController.checkIsSuperJobWithImage(
                isFollowOnBooking(), UserEnquiryController.job, JobController.getJob()?.MiscFlags
            )
        }
    }

    /**
     * For a follow-on booking, the earning is the cost and the display price is the price, or the
     * cost if there is no price. For a normal offer, the price is shown if its item is visible
     * before accept, otherwise the cost if its item is visible, otherwise nothing. A discount the
     * driver is paid is added to the shown amount: 1000 plus 200 shows 1200. Surge and incentive
     * are flagged only when an amount is shown.
     */
    private fun setUpInventiveData() {
        if (isFollowOnBooking()) {
            val job = UserEnquiryController.job ?: return
            jobModel.cost = job.getEarning()
            jobModel.displayPrice = job.price ?: job.cost
            jobModel.hasSurge = job.getSurgePercentageNotNull() > 0 && jobModel.displayPrice != null
            jobModel.surgePercentage = job.getSurgePercentageNotNull()
            jobModel.hasIncentive = job.getIncentiveAmountNotNull() > 0 && jobModel.displayPrice != null
            jobModel.incentiveAmount = job.getIncentiveAmountNotNull()
            jobModel.incentiveTotal = job.getIncentiveTotalNotNull()
            jobModel.incentiveProgress = job.getIncentiveProgressNotNull()
        } else {
            val job = JobController.getJob() ?: return
            val showPrice = JobController.getJobItem(JobController.StageTag.PRICE)?.isShowBeforeAccept ?: false
            val showCost = JobController.getJobItem(JobController.StageTag.COST)?.isShowBeforeAccept ?: false
            jobModel.displayPrice = if (showPrice) {
                JobController.getPrice().toLong()
            } else if (showCost) {
                job.Cost.toLong()
            } else null
            if(JobController.isDriverPaidDiscount() && jobModel.displayPrice != null){
                jobModel.displayPrice  = jobModel.displayPrice!! + (JobController.getDiscount())
            }
            jobModel.cost = job.Cost.toLong()
            jobModel.surgePercentage = job.surgePercentage
            jobModel.hasSurge = jobModel.surgePercentage != 0 && jobModel.displayPrice != null
            jobModel.hasIncentive = job.incentive != null && jobModel.displayPrice != null
            // Without an incentive, amount, total and progress are 0. setupIncentive then treats
            // the job as single.
            jobModel.incentiveAmount = if(job.incentive != null) job.incentive!!.amount.toLong() else 0L
            jobModel.incentiveTotal = if(job.incentive != null) job.incentive!!.total.toInt() else 0
            jobModel.incentiveProgress = if(job.incentive != null) job.incentive!!.progress.toInt() else 0
        }
    }

    /**
     * A follow-on booking can always be rejected without penalty. Otherwise, a dispatch type of 1
     * always allows rejecting, and any other type follows the manual-reject setting. The penalty
     * comes from the job, or 0 without one.
     */
    private fun setUpRejectData() {
        if(jobModel.followOnBooking){
            jobModel.showRejectButton = true
            jobModel.rejectPenaltyTime = 0
        } else {
            val job = JobController.getJob()
            jobModel.rejectPenaltyTime = job?.RejectPenaltyTime ?: 0
            jobModel.showRejectButton = if (job != null && job.DispatchType == 1.toByte()) {
                true
            } else {
                driverSettings.allowManualRejectBooking()
            }
        }
    }

    /**
     * Called from a swipe, the meter button and the voice countdown. The voice flag only reaches
     * analytics.
     */
    internal fun acceptJobOffer(voice: Boolean = false){
        analyticsController.logAction(this, "Accept", ("Voice_Command" to voice.toString()))
        if(isFollowOnBooking()) {
            UserEnquiryController.acceptUserEnquiry()
        }else {
            JobOfferController.acceptJob()
        }
    }

    override fun onJobRejecting() {
        // getBookingId returns null from now on.
        rejected = true
    }

    override fun onJobRejected() {
        // Also stops any pending prompt from being spoken after the rejection.
        rejected = true
        speechTimer?.cancel()
    }

    override fun onUserEnquiryRejected() {
        // An enquiry rejection takes both steps at once.
        onJobRejecting()
        onJobRejected()
    }

    override fun onUserEnquired() {
        buildJobOffer()
    }

    override fun onJobOffered(aJob: RalvirexJob?) {
        buildJobOffer()
    }

    override fun onUserEnquiryTick() {
        // Elapsed seconds: maximum minus remaining. Example: 30 and 12 give 18.
        setTimerProgress.postValue(
            UserEnquiryController.maxSecondsBeforeRejecting - UserEnquiryController.secondsBeforeRejecting
        )
    }

    override fun onJobOfferTick() {
        setTimerProgress.postValue(
            JobOfferController.maxSecondsBeforeRejecting - JobOfferController.secondsBeforeRejecting
        )
    }

    // Reads out the pickup address once accepted, when it was hidden in the offer
    override fun onJobAccepted(aJob: RalvirexJob?) {
        // A pending prompt is cancelled first, and follow-on bookings or disabled speech stop
        // here. The utterance listener is cleared before speaking, so its onDone does not start
        // listening for voice commands after acceptance.
        speechTimer?.cancel()
        if(isFollowOnBooking()) return
        if (!SettingsController.ttsEnabled) return
        val textToSpeech = mainActivity?.textToSpeech ?: return
        val pickup = aJob?.Stages?.firstOrNull { it.Type == RalvirexJob.StageType.PICKUP } ?: return
        if (pickup.ShowAddressBeforeAccept) return
        val address = pickup.Address
        if (address.isEmpty()) return
        val atLocation = context.getString(R.string.job_at)
        val addressString = address.lowercase(Locale.getDefault())
        val text = "$atLocation $addressString"
        textToSpeech.setOnUtteranceProgressListener(null)
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "jobOfferPickup")
    }

    override fun onJobDetails() {
        buildJobOffer()
        // If the map loaded first, the map setup is replayed now.
        if (isMapLoaded) {
            onMapLoaded()
        }
    }

    override fun onUserEnquiryAccepted() {
        speechTimer?.cancel()
    }

    /**
     * Null results are ignored. Map results reset the points to fit and the drawn route. ETA
     * results fill the ETA holders, the totals and the stage list.
     */
    override fun result(tag: String, routeResult: Route?) {
        if (routeResult == null) return

        if (tag == "JobOfferViewModel_Map") {
            val latLngList = if (isFollowOnBooking()) {
                // The points to fit include the driver or final stage, every stage route point and
                // every point of the route, so the whole path stays in view.
                listOfNotNull(
                    UtilMethods.toLatLng(JobController.getFinalStage()), jobModel.pickUpRouteLatLng,
                    jobModel.dropOffRouteLatLng,
                    *jobModel.viasRouteLatLngs.toTypedArray(),
                    *routeResult.points.toTypedArray()
                )
            } else {
                listOfNotNull(
                    UtilMethods.toLatLng(LocationController.prevLocation),
                    UtilMethods.toLatLng(LocationController.location), jobModel.pickUpRouteLatLng,
                    jobModel.dropOffRouteLatLng,
                    *jobModel.viasRouteLatLngs.toTypedArray(),
                    *routeResult.points.toTypedArray()
                )
            }

            mapLocation.postValue(
                Pair(
                    latLngList.filterNot { it.isNullIsland() }.toMutableList(),
                    isMapLoaded
                )
            )
            routeOnMap.postValue(Pair(routeResult, isMapLoaded))

            updateVehicleMarker()
        } else if (tag == "JobOfferViewModel_Eta_Pickup" || tag == "JobOfferViewModel_Eta_Drop_Off" || tag == "JobOfferViewModel_Eta_Full") {
            val showTime = driverSettings.showPickupDuration()
            val showDistance = driverSettings.showPickupDistance()
            val showViews = showTime || showDistance

            when (tag) {
                "JobOfferViewModel_Eta_Pickup" -> {
                    setEtaHolderVisible.postValue(Triple(false, showViews, false))

                }
                "JobOfferViewModel_Eta_Drop_Off" -> {
                    setEtaHolderVisible.postValue(Triple(false, false, showViews))
                }
                "JobOfferViewModel_Eta_Full" -> {
                    setEtaHolderVisible.postValue(Triple(showViews, showViews, showViews))
                }
            }
            if (tag == "JobOfferViewModel_Eta_Full") {
                // The totals cover the whole route. TimeUnit truncates, so 359 seconds show as 5
                // minutes.
                setEtaLabelVisible.postValue(showTime)
                setEtaLabelText.postValue(context.getString(R.string.format_time_mins, TimeUnit.SECONDS.toMinutes(routeResult.duration)))
                distanceTotalVisible.postValue(showDistance)
                distanceTotal.postValue(
                    "(" + UtilMethods.formatDistance(
                        routeResult.distance,
                        LocaleConfig.useMiles,
                        context
                    ) + ")"
                )
            }
            var pickUpTimeDistanceStrFull = ""

            // The pickup leg is legs[1] because the requested points begin with two driver points.
            // Leg 0 runs between them. The minutes come from integer division, so 299 seconds give
            // 4.
            if (tag == "JobOfferViewModel_Eta_Pickup" || tag == "JobOfferViewModel_Eta_Full") {
                val pickupLeg = routeResult.legs[1]
                val fDistance = pickupLeg.distance
                val fDuration = pickupLeg.duration
                val formatDistance = if (showDistance) {
                    UtilMethods.formatDistance(
                        fDistance.toLong(),
                        LocaleConfig.useMiles,
                        context
                    )
                } else ""
                pickUpDistance.postValue(formatDistance)
                val pickUpTimeStrIn = if (showTime) {
                    context.getString(R.string.format_time_mins, fDuration.toLong() / 60)
                } else ""
                pickUpDuration.postValue(pickUpTimeStrIn)


                // Time and distance combine as "time (distance)", "(distance)" or "time". The text
                // stays empty when neither is shown.
                if (pickUpTimeStrIn.isNotEmpty() && formatDistance.isNotEmpty()) {
                    pickUpTimeDistanceStrFull = "$pickUpTimeStrIn ($formatDistance)"
                } else if (pickUpTimeStrIn.isEmpty() && formatDistance.isNotEmpty()) {
                    pickUpTimeDistanceStrFull = "($formatDistance)"
                } else if (pickUpTimeStrIn.isNotEmpty() && formatDistance.isEmpty()) {
                    pickUpTimeDistanceStrFull = pickUpTimeStrIn
                }
            }

            var dropOffTimeDistanceStrFull = ""
            if (tag == "JobOfferViewModel_Eta_Drop_Off" || tag == "JobOfferViewModel_Eta_Full") {
                // A drop-off-only request starts at the pickup, so all its legs count. A full
                // request skips the two driver legs. Example: full leg durations [10, 240, 600,
                // 300] sum from index 2 to 900 seconds, or 15 minutes.
                val index = if (tag == "JobOfferViewModel_Eta_Drop_Off") {
                    0
                } else {
                    2
                }
                val legs = routeResult.legs.slice(index..routeResult.legs.lastIndex)

                var fDistance = 0.0
                legs.forEach {
                    fDistance += it.distance
                }

                var fDuration = 0.0
                legs.forEach {
                    fDuration += it.duration
                }

                val formatDistance = if (showDistance) {
                    UtilMethods.formatDistance(
                        fDistance.toLong(),
                        LocaleConfig.useMiles,
                        context
                    )
                } else ""
                dropOffDistance.postValue(formatDistance)
                val dropOffTimeStrIn = if (showTime) {
                    context.getString(R.string.format_time_mins, fDuration.toLong() / 60)
                } else {
                    ""
                }
                dropOffDuration.postValue(dropOffTimeStrIn)

                if (dropOffTimeStrIn.isNotEmpty() && formatDistance.isNotEmpty()) {
                    dropOffTimeDistanceStrFull = "$dropOffTimeStrIn ($formatDistance)"
                } else if (dropOffTimeStrIn.isEmpty() && formatDistance.isNotEmpty()) {
                    dropOffTimeDistanceStrFull = "($formatDistance)"
                } else if (dropOffTimeStrIn.isNotEmpty() && formatDistance.isEmpty()) {
                    dropOffTimeDistanceStrFull = dropOffTimeStrIn
                }
            }
            // Rebuilds the stage list with the new ETAs. This replaces the blank list that
            // calculateRoutes posted.
            setupStagesAddresses(pickUpTimeDistanceStrFull, dropOffTimeDistanceStrFull)
            updateVehicleMarker()
        }
    }

    override fun onUserEnquiryCanceled() {
        //no op
    }

    /**
     * Accepted moves redo both route requests and move the vehicle marker. A follow-on booking
     * without a job only records the location.
     */
    override fun onLocationUpdated(location: Location?) {
        val prevLocation = this.prevLocation
        // Moves under 50 m are ignored. The distance is measured from the last accepted fix, not
        // the last update, so slow drift still triggers once it adds up to 50 m. The first fix is
        // always accepted and becomes prevLocation.
        if (location == null || (prevLocation != null && location.distanceTo(prevLocation) < 50.0f)) {
            return
        }
        this.prevLocation = location
        if (isFollowOnBooking() && UserEnquiryController.job == null) {
            return
        }
        calculateRoutes()
        updateVehicleMarker()
    }

    /**
     * Picks the scheduled flight whose airport is nearest the pickup point. Ties in distance go to
     * the arrival time closest to pickupTime. distanceTmp starts at -1, so the first candidate is
     * always taken. Example: two airports both 3000 m away with arrivals 20 and 5 minutes off
     * choose the 5-minute one. Exact distance ties are needed for the time rule to apply.
     */
    private fun handleFlightStats(flightData: FlightData) {
        val flightStats: FlightStats? = flightData.flightStats

        var bestFlightContent: FlightStats.FlightContent? = null
        if (flightStats != null) {
            // find appropriate flight content
            val flightLocation =
                UtilMethods.toLocation("flightData", flightData.latitude, flightData.longitude)
            var timeDiffTmp: Long = -1L

            /* find any suitable flightInfo. in order to determine which flightInfo is most suitable:
               1) smallest distance between airport and pickup point
               2) smallest time between arrivalTime and pickupTime
             */
            val contentFil = flightStats.content.filter { it.scheduledArrivalTime != null }.toList()

            var distanceTmp: Double = -1.0
            for (content in contentFil) {
                val distance = flightLocation.distanceTo(
                    UtilMethods.toLocation(
                        "airport",
                        content.latitude,
                        content.longitude
                    )
                )
                val timeDiff =
                    abs(flightData.pickupTime.timeInMillis - content.scheduledArrivalTime.timeInMillis)

                if (distanceTmp == -1.0 || distance < distanceTmp || distance.toDouble() == distanceTmp && timeDiff < timeDiffTmp) {
                    bestFlightContent = content
                    timeDiffTmp = timeDiff
                    distanceTmp = distance.toDouble()
                }
            }
        }

        // Posts null content with the flight number when no entry has a scheduled arrival.
        flightDataLiveData.postValue(Pair(bestFlightContent, flightData.flightNumber))
    }

    /**
     * Returns true and handles the response only when it matches the flight stats request. Any
     * other response gives false. On success, the pickup point, or 0,0 without one, and the
     * current time are the reference for choosing a flight. A retry stores the new request id so
     * the next reply still matches. A failure without retry just clears the id.
     */
    override fun doAfter(responseObject: WebAPIConnection.ResponseObject): Boolean {
        if (UtilMethods.isMessage(flightStatsUUID, responseObject)) {
            flightStatsUUID = null

            if (responseObject.isSuccess) {
                if (responseObject.isSuccess) {
                    val flightData = FlightData()
                    flightData.flightStats = responseObject.response as FlightStats
                    flightData.flightNumber = flightData.flightStats.flightNumber
                    val latLng = jobModel.pickUpLatLng
                    flightData.latitude = latLng?.latitude ?: 0.0
                    flightData.longitude = latLng?.longitude ?: 0.0
                    flightData.pickupTime = Calendar.getInstance()

                    handleFlightStats(flightData)
                }
            } else if (responseObject.isRetry) {
                val retryProvider = this.retryProvider
                if (retryProvider != null) {
                    flightStatsUUID = retryProvider.retry(responseObject)
                }
            }

            return true
        }

        return false
    }

    private fun logTimeOut() {
        analyticsController.logAction(this, "TimeOut")
    }

    /**
     * Resets the counter to (0, 5) and pauses the offer timeout so the offer cannot expire during
     * the cancel window. It then schedules the first tick.
     */
    private fun startVoiceCancelTimeout(forAccept: Boolean) {
        jobVoiceTimerTick.postValue(Pair(0, VOICE_COMMAND_TIMEOUT))
        getController().pauseTimeOutTimer()
        voiceCommandTimeOut = Timer.schedule(1000L) { cancelTimerTick(forAccept) }
    }

    /**
     * Each tick adds one to the count and reschedules itself until the count reaches
     * VOICE_COMMAND_TIMEOUT. Counts 1 to 4 reschedule, and count 5 accepts or rejects.
     * cancelVoiceCommand stops the chain by cancelling voiceCommandTimeOut.
     */
    private fun cancelTimerTick(forAccept: Boolean) {
        val secondsPassed = (jobVoiceTimerTick.value?.first ?: 0) + 1
        jobVoiceTimerTick.postValue(Pair(secondsPassed, VOICE_COMMAND_TIMEOUT))
        if (secondsPassed != VOICE_COMMAND_TIMEOUT) {
            voiceCommandTimeOut = Timer.schedule(1000L) { cancelTimerTick(forAccept) }
        } else {
            // swipe direction: 2 accepts the job, 1 rejects it
            if (forAccept) {
                jobAcceptedViaVoiceCommand.postValue(true)
                onSwipeAction(2, true)
            } else {
                jobRejectedViaVoiceCommand.postValue(true)
                onSwipeAction(1, true)
            }
        }
    }

    // Serializable challenge state: the challenge's name, its bookings goal,
    // its current progress and its icon identifiers.
    @Serializable
    data class ChallengeProgress  (
        var challengeName: String? = null,
        var bookingsGoal: Short? = 0,
        var currentProgress: Short? = 0,
        var iconIds: MutableList<String> = mutableListOf<String>()
    ) {

    }

    /**
     * Mutable holder filled by setupJobData, setUpRejectData and setUpInventiveData, and read by
     * every other setup step. Fields ending in RouteLatLng feed the map. The plain LatLng fields
     * feed the ETA route and, in job offer mode, can include stages whose addresses are hidden
     * before accept.
     */
    class JobModel {
        var bookingId: Long? = null
        var passengers: String? = null
        var luggage: String? = null
        var isShowCashJob: Boolean = false
        var isShowCardJob: Boolean = false
        var isShowAccountJob: Boolean = false
        var paymentType: JobController.PaymentType = JobController.PaymentType.None
        var passengerHighlyRated: Boolean = false
        var hasVia: Boolean = false
        /**
         * Every via point, used for ETA routing.
         */
        var viasLatLngs: List<LatLng> = ArrayList()
        /**
         * Only vias that may be shown before accept, used on the map.
         */
        var viasRouteLatLngs: List<LatLng> = ArrayList()
        var pickUpLatLng: LatLng? = null
        var dropOffLatLng: LatLng? = null
        var pickUpRouteLatLng: LatLng? = null
        var dropOffRouteLatLng: LatLng? = null
        /**
         * Rows for the details list. setupJobData rebuilds it and setupJobDetailsCard adds to it.
         */
        var details: MutableList<OfferDetailsAdapter.JobDetailUI> = ArrayList()
        /**
         * Stage rows only, without passenger or payment rows. Filled only for a normal job offer.
         */
        var stageOnlyDetails: MutableList<OfferDetailsAdapter.JobDetailUI> = ArrayList()
        /**
         * In seconds. setUpRejectPenalty switches to minutes at 60.
         */
        var rejectPenaltyTime: Int = 0
        var showRejectButton: Boolean = false
        var followOnBooking: Boolean = false
        var hasSurge: Boolean = false
        var incentiveAmount: Long? = null
        var incentiveTotal: Int? = null
        var incentiveProgress: Int? = null
        var hasIncentive: Boolean = false
        var surgePercentage: Int? = null
        var cost: Long? = null
        var displayPrice: Long? = null
        var pickUpAddress: String? = null
        var dropOffAddress: String? = null
        var viaAddressList: MutableList<String> = mutableListOf()
        var flightNumber: String? = null
        var challengeInfo: ChallengeProgress? = null
        var dispatchSource: GhostJob.DispatchSource = GhostJob.DispatchSource.None

    }

    /**
     * Markers for the map. The pickup is always present, and finalStage is set only for a
     * follow-on booking.
     */
    data class JourneyUI(
        var pickUp: LatLng,
        val destination: LatLng?,
        val vias: List<LatLng>,
        val finalStage: LatLng?
    )
}
