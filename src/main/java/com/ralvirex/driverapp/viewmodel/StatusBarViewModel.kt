/*
 * Drives the driver app's status bar. It turns the shared status, destination-mode, GPS and
 * job-offer state into LiveData for the view, and turns button taps into shift, break, replot and
 * status requests. Each request returns a UUID that is kept in a field, and the matching doAfter
 * callback uses that UUID to route the response to a handler. The handler stops the loading
 * indicator, retries through RetryProvider or unlocks status changes. configure picks one Mode by
 * a fixed priority and builds a UIUpdate, while a single CountDownTimer keeps refreshing it until
 * a pending end time passes.
 */
package com.ralvirex.driverapp.viewmodel

import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.gps.controllers.GpsController
import com.ralvirex.driverapp.businesslogic.gps.models.GpsState
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController
import com.ralvirex.driverapp.controllers.DestinationModeController
import com.ralvirex.driverapp.controllers.JobOfferController
import com.ralvirex.driverapp.controllers.LicencesController
import com.ralvirex.driverapp.controllers.MeterController
import com.ralvirex.driverapp.controllers.StatusController
import com.ralvirex.driverapp.controllers.ZonesController
import com.ralvirex.driverapp.data.Licence
import com.ralvirex.driverapp.fragment.activeBid.ScrollManager
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.interfaces.LoadingProvider
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.RalvirexMessenger
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.util.Connection
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider
import com.ralvirex.driverservice.RalvirexJob
import com.ralvirex.driverservice.RalvirexMeterState
import com.ralvirex.driverservice.RalvirexStatus
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Implements both CommandListener interfaces to receive responses from RalvirexMessenger and
 * WebAPIConnection; both attachments are made in init and removed in onCleared.
 */
class StatusBarViewModel : ViewModel(), DefaultLifecycleObserver,
    RalvirexMessenger.CommandListener, WebAPIConnection.CommandListener, KoinComponent {

    /**
     * configure tests these modes in the order Offline, Penalty, Destination, LongBreak,
     * Prebooking, ExtendBooking, WorkingTime, NoFare, then Online, and the first matching
     * condition wins.
     */
    enum class Mode {
        Offline, Penalty, Destination, LongBreak, Prebooking, ExtendBooking, NoFare, WorkingTime, Online
    }

    /**
     * Snapshot posted to statusModeLiveData. When StatusController.status is null only mode and
     * checked are set and every other field keeps its default; otherwise zone, queue and penalty
     * values are copied from the status and displayTime holds the formatted remaining time.
     */
    data class UIUpdate(
        val mode: Mode,
        val canHaveDestinationMode: Boolean = false,
        val canChange: Boolean = false,
        val canShowLongBreak: Boolean = false,
        val canShowShortBreak: Boolean = false,
        val penaltyReason: Byte = 0,
        val zone: Short = 0,
        val queuePosition: Byte = 0,
        val zoneName: String = "",
        val noFareState: StatusController.NoFareState? = null,
        val checked: Boolean,
        val extraQueuePosition: Byte = 0,
        val extraZoneName: String? = null,
        val displayTime: String = ""
    )

    /**
     * Callback the view supplies to open destination mode once driver licences have arrived after
     * startDestinationModeClicked.
     */
    interface DestinationModeShow{
        fun show()
    }

    /**
     * GPS state paired with whether an extend-booking offer was open when that state was reported.
     */
    data class GPSUIUpdateModel(
        val gpsState: GpsState?,
        val isExtendBookingOffer: Boolean
    )

    /**
     * True only when a status exists, changes are currently allowed, and the driver is either
     * working or the meter is not app-controlled; set by handleStatusChange.
     */
    val statusChangeableLiveData = MutableLiveData<Boolean>()
    /**
     * Set true by onRefreshStatus and cleared when a status or driver-details request ends without
     * a retry.
     */
    val refreshingLiveData = MutableLiveData<Boolean>()
    val canManualPlotLiveData = MutableLiveData<Boolean>()
    val showStatusBarLiveData = MutableLiveData<Boolean>()
    val showToggleOptionsLiveData = MutableLiveData(false)
    val statusModeLiveData = MutableLiveData<UIUpdate>()
    val gpsStateLiveData = MutableLiveData<GPSUIUpdateModel>()
    /**
     * Refresh is allowed only while the list is at the top and the driver is not busy; updated
     * from both the scroll observer and statusListener.
     */
    val canRefreshLiveData = MutableLiveData(true)

    private var retryProvider: RetryProvider? = null
    private var loadingProvider: LoadingProvider? = null
    private var destinationModeShow: DestinationModeShow? = null
    private var contextProvider: ContextProvider? = null

    private val incentiveController: IncentiveController by inject()
    /**
     * Last value given to handleStatusChange; false while a tap's request is pending, and copied
     * into every UIUpdate.
     */
    private var canChange = true
    /**
     * Set when destination mode is requested so driverLicensesObserver opens it once licences
     * load; cleared after one use.
     */
    private var destinationModeClicked: Boolean = false

    /**
     * Each UUID identifies the pending request of one kind so doAfter can match responses; null
     * means none is pending, and a retry replaces it with the new request's id.
     */
    private var uuidStatus: UUID? = null
    private var uuidStartShift: UUID? = null
    private var uuidMeterTimetable: UUID? = null
    private var uuidStartShortBreak: UUID? = null
    private var uuidStartLongBreak: UUID? = null
    private var uuidDriverDetails: UUID? = null
    private var uuidFinishBreak: UUID? = null
    private var uuidFinishShift: UUID? = null
    private var uuidReplot: UUID? = null
    /**
     * Single timer that refreshes the status bar until the current mode's end time; created in
     * configureEndTimeCountDown and cancelled there or in onCleared.
     */
    private var endTimeCountDownTimer: CountDownTimer? = null

    /**
     * Runs on every status change: recomputes manual plot, unlocks status changes and rebuilds the
     * UI model, then hides the bar and the toggle options while busy.
     */
    private val statusListener = StatusController.Listener {
        handleAutoPlot()
        handleStatusChange(true)
        showStatusBarLiveData.postValue(!StatusController.isBusy)
        if (StatusController.isBusy){
            showToggleOptionsLiveData.postValue(false)
        }
        canRefreshLiveData.postValue(ScrollManager.isAtTopOfListLiveData.value == true && !StatusController.isBusy)
    }

    /**
     * Only onJobOffered acts, closing the toggle options; the other callbacks do nothing.
     */
    private val jobOfferListener = object : JobOfferController.Listener {
        override fun onJobOffered(aJob: RalvirexJob?) {
            showToggleOptionsLiveData.postValue(false)
        }

        override fun onJobAccepted(aJob: RalvirexJob?) {}
        override fun onJobRejected() {}
        override fun onJobRejecting() {}
        override fun onJobOfferTick() {}
    }

    /**
     * Only the autoplot callback acts; handleStatusChange also calls it directly to refresh
     * canManualPlotLiveData.
     */
    private val connectionListener = object : Connection.ConnectionListener {
        override fun notifyFormRequest() {}
        override fun onFareUpdated() {}
        override fun onAutoplotStateChanged() {
            handleAutoPlot()
        }
    }

    /**
     * Main-looper handler used to send the meter timetable request after a successful shift start,
     * outside the response callback.
     */
    private val handler = Handler(Looper.getMainLooper())

    val contentCurrentlyScrollingLiveData get() = ScrollManager.scrollChangedLiveData

    val footerHeightLiveData get() = ScrollManager.footerHeight

    /**
     * Licence observers are bound to the owner's lifecycle; collectLatest rebuilds the UI model on
     * each incentive-perk emission and is cancelled with viewModelScope.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        LicencesController.driverLicences.observe(owner, driverLicensesObserver)
        LicencesController.driverLicencesError.observe(owner, driverLicensesErrorObserver)
        viewModelScope.launch {
            incentiveController.activeIncentivePerks.collectLatest {
                configure()
            }
        }
    }

    /**
     * Posts every GPS state together with the current extend-booking flag.
     */
    private var gpsListener: GpsController.GpsListener = object : GpsController.GpsListener {
        override fun onStateChanged(state: GpsState) {
            gpsStateLiveData.postValue(GPSUIUpdateModel(state, StatusController.isExtendBookingOffer))
        }
    }

    /**
     * Asks for a fresh status on each resume, though checkStatus does nothing while the driver is
     * not working.
     */
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        checkStatus()
        showStatusBarLiveData.postValue(!StatusController.isBusy)
    }

    /**
     * Mirrors init by removing every listener attached there; the ScrollManager observer was added
     * with observeForever, so it has no owner and must be removed here.
     */
    override fun onCleared() {
        super.onCleared()
        RalvirexMessenger.remove(this)
        WebAPIConnection.remove(this)
        StatusController.remove(statusListener)
        Connection.remove(connectionListener)
        GpsController.remove(gpsListener)
        JobOfferController.remove(jobOfferListener)
        endTimeCountDownTimer?.cancel()
        endTimeCountDownTimer = null
        ScrollManager.isAtTopOfListLiveData.removeObserver(isAtTopOfListObserver)
    }

    fun onBecomingVisible() {
        showStatusBarLiveData.postValue(!StatusController.isBusy)
    }

    fun setLoadingProvider(loadingProvider: LoadingProvider?) {
        this.loadingProvider = loadingProvider
    }

    fun setRetryProvider(retryProvider: RetryProvider?) {
        this.retryProvider = retryProvider
    }

    fun setContextProvider(contextProvider: ContextProvider?) {
        this.contextProvider = contextProvider
    }

    fun setDestinationModeShowProvider(destinationModeShow: DestinationModeShow?) {
        this.destinationModeShow = destinationModeShow
    }

    /**
     * While destination mode is on, this ends destination mode through the activity instead of
     * finishing the shift, and locks status changes until a later status update unlocks them.
     */
    fun onFinishShiftClicked() {
        if (isOnDestinationMode()) {
            handleStatusChange(false)
            showToggleOptionsLiveData.postValue(false)
            (contextProvider?.context as MainActivity).endDestinationMode(true)
        } else {
            uuidFinishShift = handleClick(uuidFinishShift) { RalvirexMessenger.finishShift(null) }
        }
    }

    fun onShortBreakClicked() {
        uuidStartShortBreak = handleClick(uuidStartShortBreak) { RalvirexMessenger.sendShortBreakRequest(null) }
    }

    fun onLongBreakClicked() {
        uuidStartLongBreak = handleClick(uuidStartLongBreak) { RalvirexMessenger.sendLongBreakRequest(null) }
    }

    /**
     * Same destination-mode branch as onFinishShiftClicked but passes false to endDestinationMode;
     * otherwise it sends the start-shift command.
     */
    fun startOnlineClicked() {
        if (isOnDestinationMode()) {
            handleStatusChange(false)
            showToggleOptionsLiveData.postValue(false)
            (contextProvider?.context as MainActivity).endDestinationMode(
                false
            )
        } else {
            uuidStartShift = handleClick(uuidStartShift) { RalvirexMessenger.start() }
        }
    }

    fun onFinishBreakClicked() {
        uuidFinishBreak = handleClick(uuidFinishBreak) { RalvirexMessenger.sendFinishBreakRequest(null) }
    }

    /**
     * Starts a chain: the driver-details response calls LicencesController.getDriverLicencesList,
     * whose result reaches driverLicensesObserver, which opens destination mode because this flag
     * is set.
     */
    fun startDestinationModeClicked() {
        destinationModeClicked = true
        uuidDriverDetails = handleClick(uuidDriverDetails) { WebAPIConnection.getDriverDetails(null) }
    }

    fun onPlotClicked() {
        uuidReplot = handleClick(uuidReplot) { RalvirexMessenger.replot() }
    }

    /**
     * Only the driver-details response is handled here; any other response returns false.
     */
    override fun doAfter(responseObject: WebAPIConnection.ResponseObject): Boolean {
        return if (UtilMethods.isMessage(uuidDriverDetails, responseObject)) handleDriverDetails(responseObject) else false
    }

    /**
     * Compares the response with each pending UUID in turn; returns true when one matched and
     * false when the response belongs to no request of this model. Finish shift passes false, so
     * it skips the follow-up status query that the break and replot requests get.
     */
    override fun doAfter(responseObject: RalvirexMessenger.ResponseObject): Boolean {
        if (UtilMethods.isMessage(uuidFinishShift, responseObject)) {
            uuidFinishShift = doAfterHandler(responseObject, uuidFinishShift, false)
        } else if (UtilMethods.isMessage(uuidStartShift, responseObject)) {
            return handleStartShift(responseObject)
        } else if (UtilMethods.isMessage(uuidMeterTimetable, responseObject)) {
            uuidMeterTimetable = doAfterHandler(responseObject, uuidMeterTimetable)
        } else if (UtilMethods.isMessage(uuidStartShortBreak, responseObject)) {
            uuidStartShortBreak = doAfterHandler(responseObject, uuidStartShortBreak)
        } else if (UtilMethods.isMessage(uuidStatus, responseObject)) {
            return handleStatus(responseObject)
        } else if (UtilMethods.isMessage(uuidStartLongBreak, responseObject)) {
            uuidStartLongBreak = doAfterHandler(responseObject, uuidStartLongBreak)
        } else if (UtilMethods.isMessage(uuidFinishBreak, responseObject)) {
            uuidFinishBreak = doAfterHandler(responseObject, uuidFinishBreak)
        } else if (UtilMethods.isMessage(uuidReplot, responseObject)) {
            uuidReplot = doAfterHandler(responseObject, uuidReplot)
        } else {
            return false
        }
        return true
    }

    /**
     * Common path for every tap that sends a request. It hides the toggles, drops the loading
     * indicator of any earlier request of the same kind, sends the new one and locks status
     * changes. It then shows loading for the new UUID, which the caller stores.
     */
    private fun handleClick(uuid: UUID?, function: () -> UUID): UUID {
        showToggleOptionsLiveData.postValue(false)
        loadingProvider?.stopLoading(uuid)
        val newUUID = function()
        handleStatusChange(false)
        loadingProvider?.startLoading(newUUID)
        return newUUID
    }

    /**
     * On success it fetches licences and keeps changes locked until driverLicensesObserver unlocks
     * them; a retry swaps in the new UUID; any other failure clears the spinner and unlocks.
     */
    private fun handleDriverDetails(responseObject: WebAPIConnection.ResponseObject): Boolean {
        loadingProvider?.stopLoading(uuidDriverDetails)
        if (responseObject.isSuccess) {
            LicencesController.getDriverLicencesList()
            handleStatusChange(false)
        } else if (responseObject.isRetry) {
            uuidDriverDetails = retryProvider?.retry(responseObject)
            loadingProvider?.startLoading(uuidDriverDetails)
        } else {
            refreshingLiveData.postValue(false)
            handleStatusChange(true)
        }
        return true
    }

    /**
     * Any non-retry result, successful or not, ends the refresh and unlocks status changes.
     */
    private fun handleStatus(responseObject: RalvirexMessenger.ResponseObject): Boolean {
        if (responseObject.isRetry) uuidStatus = retryProvider?.retry(responseObject)
        else {
            refreshingLiveData.postValue(false)
            handleStatusChange(true)
        }
        return true
    }

    /**
     * Shared response handler for the break, meter timetable, replot and finish-shift requests. A
     * retry returns the new UUID; otherwise it returns null, which clears the caller's field. A
     * failure unlocks status changes, a success keeps them locked, and a success also queries the
     * status when checkStatus is true.
     */
    private fun doAfterHandler(
        responseObject: RalvirexMessenger.ResponseObject,
        uuid: UUID?,
        checkStatus: Boolean = true
    ): UUID? {
        loadingProvider?.stopLoading(uuid)

        return if (responseObject.isRetry) {
            val newUUID = retryProvider?.retry(responseObject)
            loadingProvider?.startLoading(newUUID)
            newUUID
        } else {
            handleStatusChange(!responseObject.isSuccess)
            if (responseObject.isSuccess && checkStatus) checkStatus()
            null
        }
    }

    /**
     * The start-shift UUID is cleared before the branches, so only a retry stores a new one. On
     * success the meter timetable request is posted to the main handler instead of being sent
     * inside this callback.
     */
    private fun handleStartShift(responseObject: RalvirexMessenger.ResponseObject): Boolean {
        loadingProvider?.stopLoading(uuidStartShift)
        uuidStartShift = null
        if (responseObject.isSuccess) {
            handler.post {
                getMeterTimetable()
            }
        } else if (responseObject.isRetry) {
            uuidStartShift = retryProvider?.retry(responseObject)
            loadingProvider?.startLoading(uuidStartShift)
        } else {
            handleStatusChange(true)
        }
        return true
    }

    /**
     * Requests the timetable only for the internal meter and only while it reports
     * NOT_INITIALISED; a null meter state does nothing.
     */
    private fun getMeterTimetable() {
        if (MeterController.isUsingInternalMeter()) {
            MeterController.meterState?.let {
                if (it.State == RalvirexMeterState.Mode.NOT_INITIALISED) {
                    loadingProvider?.stopLoading(uuidMeterTimetable)
                    uuidMeterTimetable = RalvirexMessenger.requestMeterTimetable()
                    loadingProvider?.startLoading(uuidMeterTimetable)
                }
            }
        }
    }

    /**
     * Unlike checkStatus, this sends a query even when the driver is not working.
     */
    fun onRefreshStatus() {
        uuidStatus = RalvirexMessenger.queryStatus(null)
        refreshingLiveData.postValue(true)
    }

    /**
     * A driver who is not working starts a shift directly; otherwise the tap flips the toggle
     * options, whose LiveData starts as false so a value is present.
     */
    fun onChecked() {
        val currentStatus = StatusController.status

        if (currentStatus != null && currentStatus.Status == RalvirexStatus.StatusType.NOT_WORKING) {
            startOnlineClicked()
        }
        else {
            showToggleOptionsLiveData.postValue(!showToggleOptionsLiveData.value!!)
        }
    }

    /**
     * Stores the flag, refreshes manual plot and the UI model, then publishes whether the status
     * switch is usable. Example: status NOT_WORKING with appControlledMeter true gives false even
     * when canChange is true.
     */
    private fun handleStatusChange(canChange: Boolean) {
        this@StatusBarViewModel.canChange = canChange
        connectionListener.onAutoplotStateChanged()
        configure()
        val currentStatus = StatusController.status
        statusChangeableLiveData.postValue(currentStatus != null && canChange &&
                (currentStatus.Status != RalvirexStatus.StatusType.NOT_WORKING || !Configuration.appControlledMeter))
    }

    /**
     * isOffline is tested first, so the later checks that read StatusController.status!! only run
     * when a status exists. Offline and LongBreak are never checked.
     */
    internal fun configure() {
        statusModeLiveData.postValue(
            if (isOffline()) configureUIModel(Mode.Offline, false)
            else if (isOnPenalty()) {
                val status = StatusController.status!!
                // checked is true only when PenaltyReason is non-zero.
                configureUIModel(Mode.Penalty, status.PenaltyReason != 0.toByte(), StatusController.penaltyEndTime)
            } else if (isOnDestinationMode()) {
                configureUIModel(
                    Mode.Destination,
                    endTime = StatusController.destinationModeEndTime
                )
            } else if (isOnLongBreakZone()) {
                configureUIModel(Mode.LongBreak, false)
            } else if (isOnPrebookingMode()) {
                configureUIModel(
                    Mode.Prebooking,
                    endTime = StatusController.prebookingModeEndTime
                )
            } else if (isExtendBookingOffer()) {
                configureUIModel(Mode.ExtendBooking)
            } else if (isWorkingTimeWarning()) {
                configureUIModel(Mode.WorkingTime, endTime = StatusController.workingEndTime)
            } else if (isNoFareState()) {
                configureUIModel(Mode.NoFare)
            } else {
                configureUIModel(Mode.Online)
            }
        )
    }

    private fun isOffline(): Boolean {
        return StatusController.status == null || !StatusController.isWorking
    }

    private fun isOnPenalty(): Boolean {
        // A penalty is ignored in the long-break zone, which lets configure fall through to
        // LongBreak.
        return StatusController.status!!.PenaltyTimeRemaining > 0 && !isOnLongBreakZone()
    }

    private fun isOnDestinationMode(): Boolean {
        return DestinationModeController.isOn
    }

    /**
     * Compares the status zone number with the long-break zone id from driver settings.
     */
    private fun isOnLongBreakZone(): Boolean {
        return StatusController.status!!
            .Zone.toInt() == ApiConfiguration.getDriverSettings().longBreakID
    }

    private fun isOnPrebookingMode(): Boolean {
        // Needs prebook mode enabled, prebook seconds remaining and a driver who is not busy.
        return (ApiConfiguration.getDriverSettings().isInPrebookMode
                && StatusController.status!!.PrebookModeTimeSeconds > 0
                && !StatusController.isBusy)
    }

    private fun isExtendBookingOffer(): Boolean {
        return StatusController.isExtendBookingOffer
    }

    private fun isWorkingTimeWarning(): Boolean {
        return StatusController.showWorkingTimeWarning()
    }

    private fun isNoFareState(): Boolean {
        // Any state other than NO_NO_FARE counts as a no-fare state.
        return StatusController.noFareDriver !== StatusController.NoFareState.NO_NO_FARE
    }

    /**
     * Builds the UIUpdate and, as a side effect, starts or stops the countdown timer based on
     * endTime.
     */
    private fun configureUIModel(
        mode: Mode,
        checked: Boolean = true,
        endTime: Long? = null
    ): UIUpdate {
        val status = StatusController.status
        if (status != null) {
            // Looks the zone up by number only when the status has no zone name and the zone is
            // non-zero; a null name becomes an empty string below.
            val zoneName =
                if (status.ZoneName.isNullOrEmpty() && status.Zone != 0.toShort()) Connection.getZoneName(
                    status.Zone
                ) else status.ZoneName
            // Destination mode is not offered while the driver is in a special zone.
            val isSpecialZone = ZonesController.isSpecialZone(status.Zone)
            val extraZoneName =
                if (status.ExtraZone != 0.toShort()) Connection.getZoneName(status.ExtraZone) else null

            // A missing or past endTime gives null, which stops any running countdown. Example: an
            // endTime 125000 ms ahead gives timeRemaining 125000, and 125 seconds go to the
            // formatter for displayTime.
            val currentTime = Calendar.getInstance().timeInMillis
            val timeRemaining =
                if (endTime != null && currentTime < endTime) endTime - currentTime else null
            configureEndTimeCountDown(timeRemaining)

            // With no time remaining, displayTime is the formatting of zero seconds.
            val displayTime =
                UtilMethods.secondToHourAndMinReadableString(((timeRemaining ?: 0L) / 1000).toInt())

            return UIUpdate(
                mode,
                ApiConfiguration.getDriverSettings().showDestinationMode() && !isSpecialZone,
                canChange,
                ApiConfiguration.getDriverSettings().showLongBreak(),
                ApiConfiguration.getDriverSettings().showShortBreak(),
                status.PenaltyReason, status.Zone, status.QueuePosition, zoneName ?: "",
                StatusController.noFareDriver,
                checked,
                status.ExtraQueuePosition, extraZoneName, displayTime
            )
        }

        // With no status, every field other than mode and checked keeps its default.
        return UIUpdate(mode = mode, checked = checked)
    }

    /**
     * Only one timer exists at a time; a new end time while one runs does not restart it.
     */
    private fun configureEndTimeCountDown(timeRemaining: Long?) {
        if (timeRemaining != null) {
            if (endTimeCountDownTimer == null) {
                // Runs five seconds past the end time at one-second ticks, so a tick's configure
                // call can see the end time pass; that call arrives here with null and tears the
                // timer down.
                endTimeCountDownTimer = object : CountDownTimer(
                    timeRemaining + 5000,
                    1000
                ) {
                    var count: Int = 0

                    // Refresh every 16th tick while over a minute remains, every tick in the last minute.
                    override fun onTick(millisUntilFinished: Long) {
                        if (millisUntilFinished > 60000) {
                            if (count == 15) {
                                count = 0
                                configure()
                            } else count++
                        } else configure()
                    }

                    // Asks for a fresh status when the countdown ends.
                    override fun onFinish() {
                        checkStatus()
                    }
                }.start()
            }
        } else if (endTimeCountDownTimer != null) {
            // Calls onFinish by hand before cancelling, so a stopped countdown still triggers a
            // status query.
            endTimeCountDownTimer?.onFinish()
            endTimeCountDownTimer?.cancel()
            endTimeCountDownTimer = null
        }
    }

    /**
     * Does nothing while the driver is not working; otherwise it stores the UUID so that
     * handleStatus receives the reply.
     */
    private fun checkStatus() {
        if (!StatusController.isWorking) return
        uuidStatus = RalvirexMessenger.queryStatus(null)
    }

    /**
     * Manual plotting is offered only when working, autoplot is off, the driver is in a special
     * zone, not on penalty and not in the long-break zone; isWorking is tested before the later
     * checks that read status!!.
     */
    private fun handleAutoPlot() {
        canManualPlotLiveData.postValue(
            StatusController.isWorking
                    && !Configuration.autoPlot
                    && StatusController.inSpecialZone()
                    && !isOnPenalty()
                    && !isOnLongBreakZone()
        )
    }

    /**
     * Stores the footer height in the shared ScrollManager, which footerHeightLiveData reads back.
     */
    fun onFooterLayout(height: Int) {
        ScrollManager.footerHeight.postValue(height)
    }

    /**
     * Registered with observeForever in init and removed in onCleared.
     */
    private val isAtTopOfListObserver = Observer<Boolean> { isAtTop ->
        canRefreshLiveData.postValue(isAtTop && !StatusController.isBusy)
    }

    /**
     * Any licence update, even a null list, unlocks status changes; destination mode opens at most
     * once per request.
     */
    private val driverLicensesObserver = Observer<Array<Licence>?> {
        handleStatusChange(true)
        if (destinationModeClicked) {
            destinationModeClicked = false
            destinationModeShow?.show()
        }
    }

    /**
     * Null values are ignored; any non-null error value ends refreshing and unlocks status
     * changes.
     */
    private val driverLicensesErrorObserver = Observer<Boolean?> {
        if (it != null) {
            refreshingLiveData.postValue(false)
            handleStatusChange(true)
        }
    }

    /**
     * Registration runs at construction, before any lifecycle callback; handleStatusChange(true)
     * posts the first status model.
     */
    init {
        RalvirexMessenger.attach(this)
        WebAPIConnection.attach(this)
        JobOfferController.attach(jobOfferListener)
        StatusController.attach(statusListener)
        Connection.attach(connectionListener)
        GpsController.attach(gpsListener)
        handleStatusChange(true)
        ScrollManager.isAtTopOfListLiveData.observeForever(isAtTopOfListObserver)
    }
}
