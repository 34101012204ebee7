package com.ralvirex.driverapp.viewmodel.jobOffer

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings
import com.ralvirex.driverapp.businesslogic.jobhistory.models.GhostJob
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.controllers.JobOfferController
import com.ralvirex.driverapp.controllers.LocationController
import com.ralvirex.driverapp.controllers.OfferController
import com.ralvirex.driverapp.controllers.UserEnquiryController
import com.ralvirex.driverapp.data.Route
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.DirectionSubject
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.util.isNullIsland
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider
import com.google.android.gms.maps.model.LatLng
import java.util.TimerTask
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

// This file shows part 2 of 9 of the JobOfferViewModel class. This part holds the
// fields, the lifecycle callbacks, the map and UI state updates, and the job offer setup.
// Members used here and declared in other parts:
//   private fun getMeterController(): MeterDeviceController
//   private fun setUpRejectPenalty()
//   private fun setupJobDetailsCard()
//   private fun cancelVoiceCommand(voice: Boolean)
//   private fun setupFlight()
//   private fun setupIncentive()
//   private fun setupTextToSpeech()
//   private fun getMainActivity(): MainActivity?
//   private fun updateVehicleMarker()
//   private fun setupJobData()
//   private fun acceptJobOffer(voice: Boolean)
//   fun onJobRejecting()
//   fun onUserEnquiryTick()
//   fun onJobOfferTick()
//   class ChallengeProgress
//   class JobModel
//   class JourneyUI
class JobOfferViewModel : BaseInjectionViewModel(),
    JobOfferController.Listener, UserEnquiryController.Listener,
    DirectionSubject.Listener, LocationController.Listener,
    WebAPIConnection.CommandListener {

    private lateinit var contextProvider: ContextProvider
    private lateinit var retryProvider: RetryProvider

    private fun getContext(): Context {
        return MainApplication.getContext()
    }

    private fun getDirectionSubject(): DirectionSubject {
        return DataStore.getDirectionSubject()
    }

    private fun getDriverSettings(): DriverSettings {
        return ApiConfiguration.getDriverSettings()
    }

    fun isFollowOnBooking(): Boolean {
        return arguments?.getBoolean("Follow_On_Booking") == true
    }

    /**
     * The controller is picked from the arguments on every call, so the arguments must be set
     * before onCreate and stay unchanged until onDestroy. Otherwise observers added to one
     * controller would be removed from the other and left attached.
     */
    private fun getController(): OfferController {
        return if (isFollowOnBooking()) UserEnquiryController else JobOfferController
    }

    lateinit var jobModel: JobModel
    val showLoading = MutableLiveData<Boolean>()
    val mapButtonVisible = MutableLiveData<Boolean>()
    val setTimerVisible = MutableLiveData<Boolean>()
    val setTimerMax = MutableLiveData<Int>()
    var mapLocation = MutableLiveData<Pair<List<@JvmSuppressWildcards LatLng>, Boolean>>()
    var routeOnMap = MutableLiveData<Pair<Route, Boolean>>()
    var journeyMarkers = MutableLiveData<JourneyUI>()
    var showDriverLocationOnly = MutableLiveData<LatLng>()
    val addressPlateText = MutableLiveData<String>()
    val pickUpAddress = MutableLiveData<String>()
    val dropOffAddress = MutableLiveData<String>()
    val pickupMarkerVisible = MutableLiveData<Boolean>()
    val dropOffMarkerVisible = MutableLiveData<Boolean>()
    val addressPlateVisible = MutableLiveData<Boolean>()
    val showExpandedDetails = MutableLiveData<Boolean>()
    val offerTitleText = MutableLiveData<String>()
    val jobAcceptingViaVoice = SingleObserverConsumableLiveData<Boolean>()
    val jobRejectingViaVoice = SingleObserverConsumableLiveData<Boolean>()
    val jobVoiceTimerTick = MutableLiveData<Pair<Int, Int>>()
    val challenge = SingleObserverConsumableLiveData<ChallengeProgress>()
    private var isMapLoaded = false
    var arguments: Bundle? = null
    private var speechTimer: TimerTask? = null
    private var rejected = false

    private var currentMapZoomLevel = 14f

    val isSuperJob: LiveData<Pair<Boolean, String>> = MutableLiveData()
    val dispatchSource = MutableLiveData<GhostJob.DispatchSource>()

    fun getBookingId(): Long? {
        // Bundle.getLong returns 0 for a missing key, so a bundle without a booking id gives 0
        // rather than null.
        if(arguments==null) return null
        val id = arguments?.getLong("Booking_Id") ?: return null
        // Once rejected, no booking id is reported, even though the arguments still hold one.
        return if (rejected) null else id
    }

    /**
     * A timeout rejects exactly like a manual swipe, but the log records Timeout as true.
     */
    private val timeOutObserver = Observer<Unit> {
        if (isFollowOnBooking()) {
            UserEnquiryController.rejectUserEnquiry(true)
            analyticsController.logAction(this, "Reject",
                arrayOf("Voice_Command" to "false", "Timeout" to "true"))
        } else {
            JobOfferController.rejectJob(true)
            analyticsController.logAction(this, "Reject",
                arrayOf("Voice_Command" to "false", "Timeout" to "true"))
        }
    }

    private val acceptVoiceObs = Observer<Boolean> { accept ->
        analyticsController.logAction(this, "Accept",
            arrayOf("Command_Source" to "Voice", "Confirmed" to accept.toString()))
        jobAcceptingViaVoice.postValue(accept)
        // Declining the voice accept posts null to the tick, which clears the voice countdown
        // instead of accepting.
        if (accept) acceptJobOffer(true) else jobVoiceTimerTick.setValue(null)
    }

    private val rejectVoiceObs = Observer<Boolean> { reject ->
        analyticsController.logAction(this, "Reject",
            arrayOf("Command_Source" to "Voice", "Confirmed" to reject.toString()))
        jobRejectingViaVoice.postValue(reject)
        // 1 is passed here because onSwipeAction rejects for any direction other than 2.
        if (reject) onSwipeAction(1, true) else jobVoiceTimerTick.setValue(null)
    }

    private val cancelVoiceObs = Observer<Boolean> { cancelVoiceCommand(true) }

    private val isVoiceCommandsActiveObs = Observer<Boolean> { active ->
        if (!active) jobVoiceTimerTick.setValue(null)
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        jobModel = JobModel()
        if (isFollowOnBooking()) {
            UserEnquiryController.attach(this as UserEnquiryController.Listener)
        } else {
            JobOfferController.attach(this as JobOfferController.Listener)
        }
        // observeForever is not tied to any lifecycle, so each of these five observers needs the
        // matching removeObserver in onDestroy or it keeps this view model alive.
        getController().timedOut.observeForever(timeOutObserver)
        getController().jobAcceptedViaVoice.observeForever(acceptVoiceObs)
        getController().jobRejectedViaVoice.observeForever(rejectVoiceObs)
        getController().jobCommandCanceled.observeForever(cancelVoiceObs)
        getController().isVoiceCommandsActive.observeForever(isVoiceCommandsActiveObs)
        getMainActivity()?.getInternalMeter()?.forceHideMeter()
        getDirectionSubject().attach(this)
        LocationController.attach(this)
        WebAPIConnection.attach(this)

        // If a job offer is already being rejected, setup stops here. Listeners and observers stay
        // registered so onDestroy can still remove them, but buildJobOffer and the follow-on flag
        // on the model are skipped.
        if (!isFollowOnBooking() && JobOfferController.isRejecting()) {
            onJobRejecting()
            return
        }
        jobModel.followOnBooking=isFollowOnBooking()
        //UI setup
        buildJobOffer()
        val initialOfferView =
            SettingsController.getInitialOfferView() == "2"
        // The expanded details start open when maps are turned off or the initial offer view
        // setting is "2".
        showExpandedDetails.postValue(Configuration.isNoneMaps() || initialOfferView)
        mapButtonVisible.postValue(!Configuration.isNoneMaps())

        // This collection runs in viewModelScope, so it ends when the view model is cleared, not
        // in onDestroy.
        viewModelScope.launch {
            getMeterController().meterMiddleButton.collect(object : FlowCollector<Unit> {
                override suspend fun emit(value: Unit) {
                    stopOfferMeter()
                }
            })
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        if (isFollowOnBooking()) {
            UserEnquiryController.remove(this as UserEnquiryController.Listener)
        } else {
            JobOfferController.remove(this as JobOfferController.Listener)
        }
        getController().timedOut.removeObserver(timeOutObserver)
        getController().jobAcceptedViaVoice.removeObserver(acceptVoiceObs)
        getController().jobRejectedViaVoice.removeObserver(rejectVoiceObs)
        getController().jobCommandCanceled.removeObserver(cancelVoiceObs)
        getController().isVoiceCommandsActive.removeObserver(isVoiceCommandsActiveObs)
        LocationController.remove(this)
        getDirectionSubject().remove(this)
        WebAPIConnection.remove(this)

    }

    /**
     * When the screen comes back and the offer is no longer active, this leaves for the screen
     * that matches the outcome. An accepted job goes to the job screen, a lost offer to rejected,
     * and a follow-on booking to canceled.
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        if (isFollowOnBooking()) {
            if (!UserEnquiryController.isOffering()) {
                getMainActivity()?.onUserEnquiryCanceled()
                return
            }
        }else{
            val job = JobController.getJob()
            if (!JobOfferController.isOffering() && job != null) {
                getMainActivity()?.onJobAccepted(job)
                return
            } else if (!JobOfferController.isOffering()) {
                getMainActivity()?.onJobRejected()
                return
            }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        // Any pending speech is cancelled when the screen stops so it is not spoken in the
        // background.
        speechTimer?.cancel()
    }

    override val screenName: () -> String
        get() = { if (isFollowOnBooking()) "Follow On Booking" else "Job Offer" }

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
        // With maps turned off, the details view stays open, because there is no map to return to.
        if (Configuration.isNoneMaps()) return
        analyticsController.logAction(this, "CloseList")
        showExpandedDetails.postValue(false)
    }

    fun onCancelVoiceCommandClicked() {
        cancelVoiceCommand(false)
    }

    /**
     * Direction 2 accepts, and every other value, including 1, rejects.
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
    /**
     * A null zoom is ignored, so the last known level, starting at 14, is kept.
     */
    fun onZoomLevelChanged(zoom: Float?) {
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

    fun onMapLoaded() {
        isMapLoaded = true
        // A follow-on booking whose job has not arrived has nothing to draw yet. isMapLoaded is
        // still set, so the routes posted later carry true.
        if(isFollowOnBooking() && UserEnquiryController.getJob()==null) return
        // The stored route and location are posted again with the loaded flag so observers that
        // skipped them before the map was ready now draw them.
        routeOnMap.value?.let { routeOnMap.postValue(it.copy(second = isMapLoaded)) }
        mapLocation.value?.let { mapLocation.postValue(Pair(it.first, isMapLoaded)) }
        val hasPickup: Boolean = jobModel.pickUpRouteLatLng != null
        val hasDropOff: Boolean = jobModel.dropOffRouteLatLng != null
        if (hasPickup) {
            pickUpAddress.postValue(jobModel.pickUpAddress)
            pickupMarkerVisible.postValue(true)
            if (hasDropOff) {
                dropOffAddress.postValue(jobModel.dropOffAddress)
                dropOffMarkerVisible.postValue(true)
            }
            addressPlateVisible.postValue(false)
            val p = UtilMethods.toLatLng(JobController.getFinalStage())
            // The final stage marker is shown only for follow-on bookings, and never when the
            // point is 0,0.
            val finalStageLatLng =
                if (p.isNullIsland() || !isFollowOnBooking()) null else p
            journeyMarkers.postValue(
                JourneyUI(
                    jobModel.pickUpRouteLatLng!!,
                    jobModel.dropOffRouteLatLng,
                    jobModel.viasRouteLatLngs,
                    finalStageLatLng
                )
            )
        } else {
            // Without pickup coordinates, the pickup address is shown as text on the plate, and
            // the map centres on the driver.
            if (!jobModel.pickUpAddress.isNullOrEmpty()) {
                val pickUp = jobModel.pickUpAddress!!
                addressPlateText.postValue(pickUp)
                addressPlateVisible.postValue(true)
            } else {
                addressPlateVisible.postValue(false)
                dropOffMarkerVisible.postValue(false)
                pickupMarkerVisible.postValue(false)
            }
            UtilMethods.toLatLng(LocationController.getLocation())?.let { showDriverLocationOnly.postValue(it) }
        }
        updateVehicleMarker()
    }

    private fun buildJobOffer() {
        offerTitleText.postValue(
            getContext().getString(if (isFollowOnBooking()) R.string.follow_on_booking else R.string.empty_job_offer)
        )
        if(isFollowOnBooking()) {
            setTimerMax.postValue(UserEnquiryController.getMaxSecondsBeforeRejecting())
            onUserEnquiryTick()
        } else {
            setTimerMax.postValue(JobOfferController.getMaxSecondsBeforeRejecting())
            onJobOfferTick()
        }
        setTimerVisible.postValue(true)

        // For a follow-on booking whose job is not loaded yet, the timer still starts but the job
        // setup is skipped and loading stays visible.
        if (isFollowOnBooking() && UserEnquiryController.getJob() == null){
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
        dispatchSource.postValue(jobModel.dispatchSource)
    }
}
