/*
 * Coordinates the driver's pre-booking work: bidding on open pre-bookings, releasing, rejecting
 * and listing assigned jobs, and starting a shift so a release can go ahead. Public methods send a
 * request through WebAPIConnection, RalvirexMessenger or SendPrebookingBid and keep the returned
 * UUID in a matching private field. Responses come back through the two doAfter overloads, which
 * pick the handler whose stored UUID matches. Each handler clears its UUID, updates the shared job
 * lists or id maps, and reports to the UI by posting to one of the LiveData fields. Retryable
 * failures get a fresh UUID and are added to the onRetryWebAPI or onRetryRalvirex list, so a
 * retried response is routed to the same handler.
 */
package com.ralvirex.driverapp.controllers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.ralvirex.driverapp.businesslogic.utils.scheduledPickupDate
import com.ralvirex.driverapp.data.BidAction
import com.ralvirex.driverapp.data.JobAction
import com.ralvirex.driverapp.data.PreBookingBiddingBookingIdsKey
import com.ralvirex.driverapp.data.PreBookingBiddingResponse
import com.ralvirex.driverapp.meter.BackgroundManager
import com.ralvirex.driverapp.services.SendPrebookingBid
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.RalvirexMessenger
import com.ralvirex.driverapp.util.BugseeLog
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.view.MessageSnackBar
import com.ralvirex.driverservice.RalvirexMeterState
import java.text.DateFormat
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Implements both command listener interfaces so that one object receives the responses for every
 * request it starts; use the shared instance from the companion object.
 */
class PreBookingBidController :
    WebAPIConnection.CommandListener, RalvirexMessenger.CommandListener {

    /**
     * Notifies clients when a new pre-booking is available for bidding
     */
    val newPreBookingAvailable = MutableLiveData<Boolean>()

    /**
     * Notifies to close the Bid details screen
     */
    val onCloseBidDetails = SingleObserverConsumableLiveData<Unit>()

    /**
     * Notifies to show the release dialog
     */
    val onReleaseDialog = SingleObserverConsumableLiveData<Unit>()

    /**
     * Notifies once the driver is working after a shift has been started
     */
    val onReleaseBid = SingleObserverConsumableLiveData<Unit>()

    /**
     * Notifies that the reject response reported failure
     */
    val onReject = SingleObserverConsumableLiveData<Unit>()

    /**
     * Notifies that the assigned jobs have been updated
     */
    val onAssignedJobs = SingleObserverConsumableLiveData<Unit>()

    /**
     * Notifies that a request should be retried
     */
    val onRetryWebAPI = SingleObserverConsumableLiveData<MutableList<Pair<WebAPIConnection.ResponseObject, UUID>>>()

    /**
     * Notifies that a request should be retried
     */
    val onRetryRalvirex = SingleObserverConsumableLiveData<MutableList<Pair<RalvirexMessenger.ResponseObject, UUID>>>()

    /**
     * Notifies that an error has occurred while trying to bid
     * <br></br>**Int:** The error string to display
     */
    val onErrorBid = SingleObserverConsumableLiveData<Pair<Int, Long?>>()

    /**
     * Notifies that an error has occurred while trying to release
     * <br></br>**Int:** The error string to display
     */
    val onErrorRelease = SingleObserverConsumableLiveData<Int>()

    /**
     * Notifies that the pre-booking ids request has failed
     */
    val onBiddingJobsIds = SingleObserverConsumableLiveData<Unit>()

    /**
     * Notifies to stop the list loading animation
     */
    val onStopLoading = SingleObserverConsumableLiveData<Unit>()

    /**
     * Notifies that the pre-booking details have been updated
     */
    val onBiddingJobsDetails = SingleObserverConsumableLiveData<Unit>()

    /**
     * Notifies on the refresh layout refresh status
     */
    val onSetRefreshing = SingleObserverConsumableLiveData<Boolean>()

    /**
     * Notifies that the pre-booking status UI may need to be updated
     */
    val updatePrebookingsUI = SingleObserverConsumableLiveData<Unit>()

    /**
     * Pending request ids, one per kind of request. Each is set when its request is sent, set to
     * null at the start of its handler, and replaced by a new random UUID when the response asks
     * for a retry. A non-null value therefore means a response is still expected.
     */
    private var bidUUID: UUID? = null
    private var rejectUUID: UUID? = null
    private var preBookingUUID: UUID? = null
    private var startShiftUUID: UUID? = null
    private var meterTimetableUUID: UUID? = null
    private var preBookingDetailsUUID: UUID? = null
    private var biddingJobsIdsUUID: UUID? = null
    private var biddingJobsDetailsUUID: UUID? = null
    private var assignedJobsUUID: UUID? = null
    private var releaseUUID: UUID? = null
    private var biddingStatusUUID: UUID? = null

    /**
     * The penalty end time (null if no penalty is active)
     */
    var biddingPenaltyEndTime: Calendar? = null

    /**
     * A list of jobs the user has been assigned to.
     */
    var assignedJobs: List<Job> = listOf()

    /**
     * A list of jobs the user can bid on, without the ignored ones
     */
    var biddingJobs: List<Job> = listOf()
        get() {
            // DataStore is read on every access, so a booking hidden with removeBid drops out at
            // once, and DataStore.setBidsToNotIgnore brings it back without reloading the list.
            val ignoredBids = DataStore.getIgnoredBids()
            // Only this getter filters; the backing field still holds ignored jobs until something
            // assigns it through the getter, as removePreBookingBiddingId does.
            return field.filter { !ignoredBids.contains(it.bookingID) }
        }

    /**
     * Job details keyed by booking id. This class only adds or overwrites entries, and
     * getPreBookingBiddingJobs reads from here rather than from the details response.
     */
    private val preBookingJobsCache = mutableMapOf<Long, Job>()
    /**
     * Id and row-version lists from the server for each search key. handlePreBooking compares
     * against them to decide which bookings need fresh details.
     */
    private val preBookingKeyToResponse =
        mutableMapOf<PreBookingBiddingBookingIdsKey, MutableList<PreBookingBiddingResponse>>()

    /**
     * Plain list with no deduplication, so attaching the same listener twice makes it be notified
     * twice.
     */
    private val observers: MutableList<Listener> = mutableListOf()

    /**
     * Passes itself to notifyStatusChanged, so the listener can detach itself from
     * StatusController once the driver is working.
     */
    private val statusListener: StatusController.Listener = object : StatusController.Listener {
        override fun onStatusChanged() {
            notifyStatusChanged(this)
        }
    }

    init {
        // Registers with both dispatchers so the doAfter overloads below receive responses. This
        // runs for every new instance, including the ones clear() creates.
        WebAPIConnection.attach(this)
        RalvirexMessenger.attach(this)
    }

    fun clearJobBiddingNotifications() {
        BugseeLog.log()

        // Uses the same NOTIFICATION_ID that handleNotification posts with, so this removes that
        // single bidding notification.
        with(NotificationManagerCompat.from(MainApplication.getContext())) {
            cancel(NOTIFICATION_ID)
        }
    }

    fun setUpNotificationChannel() {
        // Notification channels exist only from Android O. On older versions the builder's
        // priority in handleNotification is what sets how prominent the notification is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val context = MainApplication.getContext()

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val name: CharSequence = context.getString(R.string.bidding_channel_name)
            val description = context.getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_HIGH

            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                setDescription(description)
                // A null sound makes the channel silent, even though its importance is high.
                setSound(null, null)
            }

            notificationManager.createNotificationChannel(channel)
        }
    }

    fun attach(observer: Listener) {
        // Call remove with the same object when the observer goes away; otherwise this list keeps
        // a reference to it.
        observers.add(observer)
    }

    fun remove(observer: Listener) {
        observers.remove(observer)
    }

    fun update(showNewJob: Boolean) {
        // Iterates over a copy so a listener can attach or remove observers during its callback
        // without a ConcurrentModificationException.
        for (listener in observers.toList()) {
            listener.notifyNewPreBookingBiddingJob(showNewJob)
        }
    }

    /**
     * A null bookingId matches no job. The bidding search uses the filtered getter, so ignored
     * bookings are never returned.
     */
    fun getJob(bookingId: Long?, isAssigned: Boolean): Job? =
        if (isAssigned) assignedJobs.find { it.bookingID == bookingId }
        else biddingJobs.find { it.bookingID == bookingId }

    fun isBiddingStatusRequestActive(): Boolean {
        // True only while the status request from checkForStatusChanges has no response yet.
        return biddingStatusUUID != null
    }

    fun isOnBiddingPenalty(): Boolean {
        // Example: if the penalty ends ten seconds from now this returns true; once that moment
        // has passed, or when no end time is set, it returns false.
        return biddingPenaltyEndTime?.after(Calendar.getInstance()) ?: false
    }

    fun backgroundNotifyNewPreBiddingJob() {
        // The new-booking flag is posted as false here, and the ids request that follows is
        // answered in handlePreBooking.
        newPreBookingAvailable.postValue(false)

        preBookingUUID = WebAPIConnection.getPreBookingBiddingIds(false)
    }

    fun foregroundNotifyNewPreBiddingJob() {
        // Only posts the flag; unlike the background path it sends no request.
        newPreBookingAvailable.postValue(true)
    }

    fun getPreBookingBiddingResponse(key: PreBookingBiddingBookingIdsKey): MutableList<PreBookingBiddingResponse>? {
        return preBookingKeyToResponse[key]
    }

    /**
     * True even when the stored list for the key is empty, because only the key's presence is
     * checked.
     */
    fun checkPreBookingBiddingIds(key: PreBookingBiddingBookingIdsKey) =
        preBookingKeyToResponse.containsKey(key)

    fun addToPreBookingBiddingJobs(jobs: List<Job>) {
        // A later job with the same booking id replaces the earlier one.
        jobs.forEach { job ->
            preBookingJobsCache[job.bookingID] = job
        }
    }

    /** Call after bid request **/
    private fun removePreBookingBiddingId(id: Long) {
        // Removes the id from every key's list, because one booking can appear under several
        // search keys.
        preBookingKeyToResponse.values.forEach { biddingIdList ->
            biddingIdList.find {
                it.id == id
            }?.let {
                biddingIdList.remove(it)
            }
        }

        // Reassigning through the getter also drops jobs the driver has marked as ignored from the
        // backing field.
        biddingJobs = biddingJobs.filterNot {
            it.bookingID == id
        }
    }

    /**
     * Builds the job list in the same order as the stored ids. Ids whose details are not in
     * preBookingJobsCache are skipped by mapNotNull, and a missing key gives an empty list.
     */
    private fun getPreBookingBiddingJobs(key: PreBookingBiddingBookingIdsKey): MutableList<Job> =
        preBookingKeyToResponse[key]
            ?.mapNotNull { preBookingJobsCache[it.id] }
            ?.toMutableList()
            ?: mutableListOf()

    /** Items stored for the key whose ID is not in the passed in list are removed
     * from every stored list*/
    fun updateIdList(
        key: PreBookingBiddingBookingIdsKey,
        idsToKeep: MutableList<PreBookingBiddingResponse>
    ) {

        // First pass: collects the items stored under this key whose id does not appear in
        // idsToKeep. Example: stored [A, B, C] and keep [A, C] gives [B].
        var idsToRemove = mutableListOf<PreBookingBiddingResponse>()

        preBookingKeyToResponse[key]?.forEach { oldItem ->
            if (!idsToKeep.any { newItem ->
                    oldItem.id == newItem.id
                }) {

                idsToRemove.add(oldItem)
            }
        }

        // Second pass: removes those items from every key's list, not only this key's, matching by
        // equality of the response object rather than by id. Iterating over toList() allows
        // removal from the live list during the loop.
        preBookingKeyToResponse.forEach { item ->
            item.value.toList().forEach { response ->
                if (idsToRemove.contains(response)) {
                    item.value.remove(response)
                }
            }
        }
    }


    /** Stores the new items for the key, keeping any existing items
     * whose ID is not among the new ones*/
    fun setPreBookingBiddingIds(
        key: PreBookingBiddingBookingIdsKey,
        newItems: List<PreBookingBiddingResponse>
    ) {

        // New items come first, then old items whose id is not among the new ones. Example: stored
        // [1 v1, 2] and new [1 v2, 3] give [1 v2, 3, 2], so an updated entry replaces the old one
        // instead of appearing twice.
        var responseItems = mutableListOf<PreBookingBiddingResponse>()
        responseItems.addAll(newItems)

        val items = preBookingKeyToResponse[key]

        items?.let {
            val filteredItems = it.filter { oldItem ->
                newItems.none { newItem -> oldItem.id == newItem.id }
            }
            responseItems.addAll(filteredItems)
        }

        // Replaces the map entry with a new list, so a list obtained earlier from
        // getPreBookingBiddingResponse no longer reflects this key.
        preBookingKeyToResponse[key] = responseItems
    }


    /** Call after reject request **/
    private fun removePreBookingAssignedJob(id: Long) {
        // Only the local list changes; the caller posts onAssignedJobs so observers redraw.
        assignedJobs = assignedJobs.filterNot {
            it.bookingID == id
        }
    }

    fun isAssignedRequestActive(): Boolean {
        return assignedJobsUUID != null
    }

    fun areBiddingAndAssignedRequestsActive(): Boolean {
        // True only when all three requests are pending at the same moment. Note that
        // handleBiddingJobsIds clears the ids UUID before the details UUID is set.
        return assignedJobsUUID != null && biddingJobsIdsUUID != null && biddingJobsDetailsUUID != null
    }

    fun removeBid(bookingId: Long) {
        // Hides the booking on this device only and sends no request to the server; the
        // biddingJobs getter then leaves it out.
        DataStore.setBidToIgnore(bookingId)
        MessageSnackBar().show(R.string.prebooking_assignment_remove_swipe)

        // Closes the details screen and asks the list to redraw, so the hidden booking disappears
        // from view.
        onCloseBidDetails.postValue(Unit)
        onBiddingJobsDetails.postValue(Unit)
    }

    fun reject(bookingId: Long) {

        // The result is handled in handleReject.
        rejectUUID = WebAPIConnection.sendRejectAssignedJob(bookingId)

    }

    /**
     * Sends a bid for the given booking.
     */
    fun bid(bookingId: Long, overrideConflict: Boolean = false) {

        // overrideConflict is used for a second attempt after handleBid has reported
        // CONFLICT_OVERRIDABLE or LATE_OVERRIDEABLE together with the booking id.
        bidUUID = SendPrebookingBid.perform(bookingId, overrideConflict)
    }

    fun checkForStatusChanges() {
        // Answered in handleBiddingStatusResponse, which sets or clears biddingPenaltyEndTime.
        biddingStatusUUID = WebAPIConnection.getPreBookingBiddingStatus()
    }

    /**
     * Called to retrieve the assigned jobs from the server.
     */
    fun getAssignedJobs(retry: Boolean, forceRefresh: Boolean) {
        // Starts the refresh indicator before the request. handleAssignedJobs then posts
        // onAssignedJobs for success or hard failure, but not while a retry is pending.
        onSetRefreshing.postValue(true)

        assignedJobsUUID = WebAPIConnection.getJobPreview(retry, forceRefresh)
    }

    fun getBiddingJobsIds(
        pickupZones: Array<Short>?,
        dropOffZones: Array<Short>?,
        from: Calendar?,
        to: Calendar?,
        autoFetchDetails: Boolean,
        forceFresh: Boolean
    ) {
        // The success response carries a second UUID, which handleBiddingJobsIds stores as
        // biddingJobsDetailsUUID, so loading the list is a two-step request.
        biddingJobsIdsUUID = WebAPIConnection.getPreBookingBiddingIds(
            pickupZones,
            dropOffZones,
            from,
            to,
            autoFetchDetails,
            forceFresh
        )
    }

    /**
     * Called to release a job [bookingId].
     */
    fun release(bookingId: Long) {

        // A release is sent only while the driver is working. Otherwise the UI is asked to show
        // the release dialog, which can lead to startShift and later onReleaseBid.
        if (StatusController.isWorking) {
            // Set before the request is sent, so JobOfferController already knows which booking to
            // auto-accept by the time any offer for it arrives.
            JobOfferController.autoAcceptBookingId = bookingId

            val releaseUUID: UUID =
                WebAPIConnection.actionJobPreview(
                    WebAPIConnection.JobPreviewAction.Release,
                    bookingId
                )

            // The local val shadows the field, so this.releaseUUID is needed for the assignment to
            // reach the field.
            this.releaseUUID = releaseUUID
        } else {
            onReleaseDialog.postValue(Unit)
        }
    }

    fun startShift() {
        startShiftUUID = RalvirexMessenger.start()
    }

    /**
     * Entry point into the handlers
     *
     * @param responseObject Data which was returned from the command.
     */
    override fun doAfter(responseObject: WebAPIConnection.ResponseObject): Boolean {

        // The first branch whose pending UUID matches wins. Returning true marks the response as
        // handled here, and false leaves it for other listeners.
        return when {

            UtilMethods.isMessage(preBookingUUID, responseObject) -> {
                handlePreBooking(responseObject)
                true
            }

            UtilMethods.isMessage(preBookingDetailsUUID, responseObject) -> {
                handlePreBookingDetails(responseObject)
                true
            }

            UtilMethods.isMessage(bidUUID, responseObject) -> {
                handleBid(responseObject)
                true
            }

            UtilMethods.isMessage(releaseUUID, responseObject) -> {
                handleRelease(responseObject)
                true
            }

            UtilMethods.isMessage(rejectUUID, responseObject) -> {
                handleReject(responseObject)
                true
            }

            UtilMethods.isMessage(assignedJobsUUID, responseObject) -> {
                handleAssignedJobs(responseObject)
                true
            }

            UtilMethods.isMessage(biddingJobsIdsUUID, responseObject) -> {
                handleBiddingJobsIds(responseObject)
                true
            }

            UtilMethods.isMessage(biddingJobsDetailsUUID, responseObject) -> {
                handleBiddingJobsDetails(responseObject)
                true
            }

            UtilMethods.isMessage(biddingStatusUUID, responseObject) -> {
                handleBiddingStatusResponse(responseObject)
                true
            }

            else -> {
                false
            }
        }
    }

    /**
     * Same routing as the WebAPI overload, for shift start and meter timetable responses.
     */
    override fun doAfter(responseObject: RalvirexMessenger.ResponseObject): Boolean {

        when {

            UtilMethods.isMessage(startShiftUUID, responseObject) -> {
                handleStartShift(responseObject)
                return true
            }

            UtilMethods.isMessage(meterTimetableUUID, responseObject) -> {
                handleMeterTimetable(responseObject)
                return true
            }

            else -> {}
        }

        return false
    }

    /**
     * Handles the pre-booking IDs response
     */
    private fun handlePreBooking(responseObject: WebAPIConnection.ResponseObject) {
        // Cleared first so a new ids request can be sent even if this response failed. Failures
        // here are not retried.
        preBookingUUID = null

        if (responseObject.isSuccess) {
            // A key built with no arguments; it must be equal to the key the ids were stored under
            // for the map lookup to find them.
            val biddingIdsKey = PreBookingBiddingBookingIdsKey()

            @Suppress("UNCHECKED_CAST")
            val preBookings =
                (responseObject.response as Array<PreBookingBiddingResponse?>).filterNotNull().toMutableList()

            // The stored list is changed in place below, so other holders of this list see the
            // removals.
            val oldPreBookings = preBookingKeyToResponse[biddingIdsKey]


            // With nothing stored for the key, details are requested for every id that was
            // returned.
            if (oldPreBookings == null) {
                newPreBookingAvailable.postValue(false)
                preBookingDetailsUUID = WebAPIConnection.getPreBookingBiddingDetails(
                    biddingIdsKey,
                    preBookings.toTypedArray()
                )
            } else {
                // Details are requested for ids that are new or whose rowVersion changed. Example:
                // stored [1 v1, 2 v1] and returned [1 v2, 3 v1] gives 1 and 3.
                val detailsRequired = preBookings.filter { preBooking ->
                    oldPreBookings.none { oldBooking -> preBooking.id == oldBooking.id } /** If preBooking is new*/ ||
                            oldPreBookings.any { oldBooking -> preBooking.id == oldBooking.id && oldBooking.rowVersion != preBooking.rowVersion } /** If preBooking version has been updated*/
                }

                // In the same example, 2 is no longer returned, so it is removed from the stored
                // list.
                val bookingsToRemove = oldPreBookings.filter { oldBooking ->
                    preBookings.none { preBooking -> oldBooking.id == preBooking.id } /** If booking is no longer listed it should be removed*/
                }

                oldPreBookings.removeAll(bookingsToRemove)

                newPreBookingAvailable.postValue(false)
                // This request is sent even when detailsRequired is empty.
                preBookingDetailsUUID = WebAPIConnection.getPreBookingBiddingDetails(
                    biddingIdsKey,
                    detailsRequired.toTypedArray()
                )
            }
        }
    }

    private fun handlePreBookingDetails(responseObject: WebAPIConnection.ResponseObject) {
        preBookingDetailsUUID = null

        // Only the second half of the response pair, the job list, is used here.
        if (responseObject.isSuccess) {
            @Suppress("UNCHECKED_CAST")
            val response = (responseObject.response as androidx.core.util.Pair<*, *>).second as List<Job>

            if (response.isNotEmpty()) {
                // Newly delivered jobs are taken off the ignore list, so a booking the driver
                // swiped away shows again when it comes back.
                DataStore.setBidsToNotIgnore(response.map { it.bookingID })
            }

            // Observers get true only when at least one job arrived.
            update(response.isNotEmpty())

            // The system notification is shown only when the app is ready for work and in the
            // background; in the foreground the observers handle it.
            if (UtilMethods.isAppReadyForWork && BackgroundManager.get().isInBackground) {
                handleNotification(response)
            }
        }
    }

    private fun handleBiddingStatusResponse(responseObject: WebAPIConnection.ResponseObject) {
        biddingStatusUUID = null
        // Posted before the success check, so the UI refreshes even when the request failed.
        updatePrebookingsUI.postValue(Unit)

        if (responseObject.isSuccess) {
            val status = responseObject.response as WebAPIConnection.PreBookingBiddingStatusObject
            // Example: 90 remaining seconds sets the end time to now plus 90 seconds, while 0 or a
            // negative value clears the penalty. On failure the previous value is kept.
            biddingPenaltyEndTime =
                if (status.remainingPenaltySeconds > 0) {
                    Calendar.getInstance().apply {
                        add(Calendar.SECOND, status.remainingPenaltySeconds)
                    }
                } else null
        }
    }

    /**
     * Handles the response to a JobAction release request.
     */
    private fun handleRelease(responseObject: WebAPIConnection.ResponseObject) {

        // Cleared before any branch, so a retry is the only path that leaves a release pending.
        releaseUUID = null

        if (responseObject.isSuccess) {
            val jobResponse: JobAction = responseObject.response as JobAction

            // A null result is treated like RELEASED: the success message is shown and no error is
            // posted. Unknown results give no message at all.
            val releaseError = when (jobResponse.result) {
                JobAction.results.RELEASED, null -> {
                    MessageSnackBar().show(R.string.released_toast)

                    null
                }
                JobAction.results.PENALTY -> R.string.prebookings_release_error_penalty
                JobAction.results.TOO_EARLY -> R.string.prebookings_release_error_too_early
                JobAction.results.BIDDING_DISABLED -> R.string.prebookings_release_error_bidding_disabled
                JobAction.results.BOOKING_UNAVAILABLE -> R.string.prebookings_release_error_booking_unavailable
                else -> null
            }

            releaseError?.let {
                onErrorRelease.postValue(it)
            }

            // The details screen closes for both success and error results.
            onCloseBidDetails.postValue(Unit)
        } else if (responseObject.isRetry) {
            // A new id routes the retried response back to this handler through doAfter.
            val id = UUID.randomUUID()

            releaseUUID = id

            @Suppress("UNCHECKED_CAST")
            val list = onRetryWebAPI.value as? MutableList<Pair<WebAPIConnection.ResponseObject, UUID>> ?: mutableListOf()

            list.add(responseObject to id)

            onRetryWebAPI.postValue(list)
        } else {
            onCloseBidDetails.postValue(Unit)
        }
    }
    

    /**
     * Handles the response to a SwipeBid request.
     * If the request was successful the list is refreshed.
     */
    private fun handleBid(responseObject: WebAPIConnection.ResponseObject) {
        // The other handlers with retry support follow the same pattern: clear the UUID, handle
        // success, queue a retry, or close the UI on hard failure.
        bidUUID = null

        if (responseObject.isSuccess) {

            @Suppress("NAME_SHADOWING")
            val responseObject = responseObject.response as BidAction

            // The outer isSuccess means the call completed; the BidAction's own isSuccessful says
            // whether the bid was accepted.
            if (responseObject.isSuccessful) {
                /*
                 * Refresh the list of assigned jobs to include the above assigned job.
                 */
                getAssignedJobs(false, true)

                MessageSnackBar().show(R.string.prebooking_assignment_successfully_swipe)

                // Only an exact SUCCESS result removes the booking from the bidding lists; any
                // other accepted result leaves it listed.
                if (responseObject.result == BidAction.results.SUCCESS) {
                    removePreBookingBiddingId(responseObject.id)
                }

                onBiddingJobsDetails.postValue(Unit)
            } else {
                val bidError: Int? = when (responseObject.result) {
                    BidAction.results.PENALTY -> R.string.prebookings_release_error_penalty
                    BidAction.results.BIDDING_DISABLED -> R.string.prebookings_release_error_bidding_disabled
                    BidAction.results.BOOKING_UNAVAILABLE -> R.string.prebookings_release_error_booking_unavailable
                    BidAction.results.CONFLICT -> R.string.prebookings_release_error_conflict
                    BidAction.results.CONFLICT_OVERRIDABLE -> R.string.prebookings_release_error_conflict_override
                    BidAction.results.LATE -> R.string.prebookings_release_error_late
                    /* Give the user the option to override a late bid */
                    BidAction.results.LATE_OVERRIDEABLE -> R.string.prebookings_release_error_late
                    else -> null
                }

                // Only the two overridable results carry the booking id, so an observer can call
                // bid again with overrideConflict set to true.
                val extra = when (responseObject.result) {
                    /* Attach booking ID for override */
                    BidAction.results.CONFLICT_OVERRIDABLE,
                    BidAction.results.LATE_OVERRIDEABLE -> responseObject.id
                    else -> null
                }

                // Results with no mapped message post nothing, but the screen still closes below.
                bidError?.let {
                    onErrorBid.postValue(it to extra)
                }
            }

            onCloseBidDetails.postValue(Unit)
            onStopLoading.postValue(Unit)
        } else if (responseObject.isRetry) {
            val id = UUID.randomUUID()

            bidUUID = id

            @Suppress("UNCHECKED_CAST")
            val list = onRetryWebAPI.value as? MutableList<Pair<WebAPIConnection.ResponseObject, UUID>> ?: mutableListOf()

            list.add(responseObject to id)

            onRetryWebAPI.postValue(list)
        } else {
            onCloseBidDetails.postValue(Unit)
            onStopLoading.postValue(Unit)
        }
    }


    /**
     * Handles the response to a start shift request.
     *
     * @param responseObject The response object.
     */
    private fun handleStartShift(responseObject: RalvirexMessenger.ResponseObject) {

        // The three ifs below decide whether to wait for the timetable, report at once, or wait
        // for StatusController.
        startShiftUUID = null

        if (responseObject.isSuccess) {
            // Runs the meter and status checks, and the attach to StatusController, on the main
            // thread rather than the thread that delivered the response.
            Handler(Looper.getMainLooper()).post {
                when {

                    // With the internal meter, an uninitialised meter state first needs a
                    // timetable request; handleMeterTimetable then repeats the working check.
                    MeterController.isUsingInternalMeter() -> {
                        /*
                         * If an external meter is linked then there is no need to assign to meter,
                         * else check for an uninitialised one and retrieve a timetable.
                         */
                        if (MeterController.meterState?.State == RalvirexMeterState.Mode.NOT_INITIALISED) {

                            // Attempt to retrieve the meter timetable and info
                            meterTimetableUUID = RalvirexMessenger.requestMeterTimetable()
                        } else if (StatusController.isWorking) {
                            // Already working, so onReleaseBid is posted at once without attaching
                            // the listener.
                            statusListener.onStatusChanged()
                        } else {
                            // Not working yet; the listener waits for a status change and detaches
                            // once the driver is working.
                            StatusController.attach(statusListener)
                        }
                    }

                    StatusController.isWorking -> {
                        statusListener.onStatusChanged()
                    }

                    else -> {
                        StatusController.attach(statusListener)
                    }
                }
            }
        } else if (responseObject.isRetry) {
            val id = UUID.randomUUID()

            startShiftUUID = id

            @Suppress("UNCHECKED_CAST")
            val list = onRetryRalvirex.value as? MutableList<Pair<RalvirexMessenger.ResponseObject, UUID>> ?: mutableListOf()

            list.add(responseObject to id)

            onRetryRalvirex.postValue(list)
        }
    }

    /**
     * Handles the response to a request meter timetable response.
     *
     * @param responseObject The response object.
     */
    private fun handleMeterTimetable(responseObject: RalvirexMessenger.ResponseObject) {

        // On success it runs the same working check as handleStartShift. A plain failure does
        // nothing further.
        meterTimetableUUID = null

        if (responseObject.isSuccess) {
            if (StatusController.isWorking) {
                statusListener.onStatusChanged()
            } else {
                StatusController.attach(statusListener)
            }
        } else if (responseObject.isRetry) {
            val id = UUID.randomUUID()

            meterTimetableUUID = id

            @Suppress("UNCHECKED_CAST")
            val list = onRetryRalvirex.value as? MutableList<Pair<RalvirexMessenger.ResponseObject, UUID>> ?: mutableListOf()

            list.add(responseObject to id)

            onRetryRalvirex.postValue(list)
        }

    }
    
    /**
     * Handles the response to a reject job request.
     */
    private fun handleReject(responseObject: WebAPIConnection.ResponseObject) {

        // The response is a pair of whether the job was rejected and the booking id.
        rejectUUID = null

        if (responseObject.isSuccess) {

            @Suppress("UNCHECKED_CAST")
            val rejected = (responseObject.response as android.util.Pair<Boolean, Long>).first

            if (rejected) {
                MessageSnackBar().show(R.string.reject_job_type)

                @Suppress("UNCHECKED_CAST")
                val id = (responseObject.response as android.util.Pair<Boolean, Long>).second

                // Removes the job from the local list at once instead of waiting for a new
                // assigned-jobs request.
                removePreBookingAssignedJob(id.toLong())

                onAssignedJobs.postValue(Unit)
            } else {
                // The server declined the rejection; onReject lets the UI report that.
                onReject.postValue(Unit)
            }

            onCloseBidDetails.postValue(Unit)
            onStopLoading.postValue(Unit)
        } else if (responseObject.isRetry) {
            val id = UUID.randomUUID()

            rejectUUID = id

            @Suppress("UNCHECKED_CAST")
            val list = onRetryWebAPI.value as? MutableList<Pair<WebAPIConnection.ResponseObject, UUID>> ?: mutableListOf()

            list.add(responseObject to id)

            onRetryWebAPI.postValue(list)
        } else {
            onCloseBidDetails.postValue(Unit)
            onStopLoading.postValue(Unit)
        }
    }

    /**
     * Handles the response to a request all assigned jobs call.
     * The jobs are sorted chronological and the list is displayed.
     */
    private fun handleAssignedJobs(responseObject: WebAPIConnection.ResponseObject) {
        // A null response becomes an empty list, so observers always get a list they can show.
        assignedJobsUUID = null

        if (responseObject.isSuccess) {
            @Suppress("UNCHECKED_CAST")
            val assignedJobs = responseObject.response as ArrayList<Job>? ?: listOf()

            /*
             * Sort the jobs by chronological date.
             */
            this.assignedJobs = assignedJobs.sortedWith(compareBy {
                it.scheduledPickupDate
            })

            /*
             * The jobs have been successfully refreshed so the list is loaded.
             */
            onAssignedJobs.postValue(Unit)
        } else if (responseObject.isRetry) {
            val id = UUID.randomUUID()

            assignedJobsUUID = id

            @Suppress("UNCHECKED_CAST")
            val list = onRetryWebAPI.value as? MutableList<Pair<WebAPIConnection.ResponseObject, UUID>> ?: mutableListOf()

            list.add(responseObject to id)

            onRetryWebAPI.postValue(list)
        } else {
            // Posted on hard failure as well, so the list stops waiting; assignedJobs keeps its
            // previous contents.
            onAssignedJobs.postValue(Unit)
        }
    }

    /**
     * Handles the response to a request bidding jobs ids call.
     */
    private fun handleBiddingJobsIds(responseObject: WebAPIConnection.ResponseObject) {
        // Clearing this before setting the details UUID leaves a moment when neither id is
        // pending.
        biddingJobsIdsUUID = null

        if (responseObject.isSuccess) {
            // The success payload is the id of the follow-up details request, answered later in
            // handleBiddingJobsDetails.
            biddingJobsDetailsUUID = responseObject.response as UUID
        } else if (responseObject.isRetry) {
            val id = UUID.randomUUID()

            biddingJobsIdsUUID = id

            @Suppress("UNCHECKED_CAST")
            val list = onRetryWebAPI.value as? MutableList<Pair<WebAPIConnection.ResponseObject, UUID>> ?: mutableListOf()

            list.add(responseObject to id)

            onRetryWebAPI.postValue(list)
        } else {
            onBiddingJobsIds.postValue(Unit)
        }
    }

    /**
     * Handles the response to a request bidding jobs details call.
     */
    private fun handleBiddingJobsDetails(responseObject: WebAPIConnection.ResponseObject) {
        biddingJobsDetailsUUID = null

        // Only the key from the response pair is used; the jobs come from preBookingJobsCache
        // through getPreBookingBiddingJobs.
        if (responseObject.isSuccess) {
            @Suppress("UNCHECKED_CAST")
            val pair = responseObject.response as androidx.core.util.Pair<PreBookingBiddingBookingIdsKey, *>

            val bookingIds = pair.first

            // Jobs whose details are not cached are dropped, so the list can be shorter than the
            // stored id list.
            val biddingJobsList = getPreBookingBiddingJobs(bookingIds)

            /*
             * Sort the jobs by chronological date.
             */
            this.biddingJobs = biddingJobsList.sortedWith(
                compareBy { it.scheduledPickupDate }
            )

            /*
             * The jobs have been successfully refreshed so the list is loaded.
             */
            onBiddingJobsDetails.postValue(Unit)
        } else if (responseObject.isRetry) {
            val id = UUID.randomUUID()

            biddingJobsDetailsUUID = id

            @Suppress("UNCHECKED_CAST")
            val list = onRetryWebAPI.value as? MutableList<Pair<WebAPIConnection.ResponseObject, UUID>> ?: mutableListOf()

            list.add(responseObject to id)

            onRetryWebAPI.postValue(list)
        } else {
            // Posted on hard failure as well, so observers stop loading; biddingJobs is left
            // unchanged.
            onBiddingJobsDetails.postValue(Unit)
        }
    }

    /**
     * Once the driver is working, notifies observers and stops listening for status changes.
     */
    private fun notifyStatusChanged(listener: StatusController.Listener) {
        // Does nothing until the driver is working, so the listener stays attached for the next
        // status change.
        if (StatusController.isWorking) {
            onReleaseBid.postValue(Unit)

            // Detaches after the first working state, so onReleaseBid is posted once for each
            // wait.
            StatusController.remove(listener)
        }
    }

    private fun handleNotification(jobList: List<Job>) {
        val context = MainApplication.getContext()

        // Auto-cancel removes the notification when it is tapped; clearJobBiddingNotifications
        // removes it otherwise.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_future_white_24dp)
            .setColor(ContextCompat.getColor(context, R.color.ralvirex_color))
            .setAutoCancel(true)

        /* Setup intent to open MainActivity */
        val intent = Intent(context, MainActivity::class.java).apply {
            // The activity receives NOTIFICATION_ID as the TO_FRAGMENT extra, which it uses to
            // decide which screen to open.
            putExtra("TO_FRAGMENT", NOTIFICATION_ID)
        }

        // NOTIFICATION_ID is also the request code, and FLAG_UPDATE_CURRENT makes each new
        // notification reuse and update the same PendingIntent.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        builder.setContentIntent(pendingIntent)

        /* Setup notification contents */
        builder.setContentTitle(context.getString(R.string.pre_bid_size_title_text, jobList.size))

        val style = NotificationCompat.InboxStyle()

        // One line per job. Example: a pickup three hours away shows only a short time, a pickup
        // two days away shows short date and time, and a pickup already past also counts as within
        // a day. Then come the zone name and address, skipping null or blank parts and joining the
        // rest with spaces.
        jobList.forEach { job ->
            style.addLine(
                listOf(
                    job.scheduledPickupDate
                        ?.let {
                            (if (it.time.time - System.currentTimeMillis() <= (ONE_DAY)) DateFormat.getTimeInstance(
                                DateFormat.SHORT
                            )
                            else DateFormat.getDateTimeInstance(
                                DateFormat.SHORT,
                                DateFormat.SHORT
                            )).format(it.time)
                        },
                    job.getStartAddress()?.zone?.let(ZonesController::getZoneNameFromId),
                    job.getStartAddress()?.address
                )
                    .filter { !it.isNullOrBlank() }
                    .joinToString(" ")
            )
        }

        builder.setStyle(style)

        /* Setup notification priority */
        builder.priority = NotificationCompat.PRIORITY_MAX

        with(NotificationManagerCompat.from(context)) {
            // Uses the same id each time, so a newer list replaces the previous notification
            // rather than adding another one.
            notify(NOTIFICATION_ID, builder.build())
        }
    }

    /**
     * Observers attached through attach receive update calls; showNewJob is true only when the
     * details response contained jobs.
     */
    interface Listener {
        fun notifyNewPreBookingBiddingJob(showNewJob: Boolean)
    }

    companion object {
        /**
         * Backing field for the shared instance, created on first access of instance and replaced
         * by clear.
         */
        private var _instance: PreBookingBidController? = null

        const val NOTIFICATION_ID: Int = 105
        private const val CHANNEL_ID: String = "BIDDING_CHANNEL_ID"
        private val ONE_DAY = TimeUnit.HOURS.toMillis(24)

        @JvmStatic
        val instance: PreBookingBidController
            get() = _instance ?: PreBookingBidController().also {
                _instance = it
            }


        @JvmStatic
        fun clear() {
            // Later reads of instance return this new object, which starts with empty lists and no
            // pending requests; the previous object is not detached from the dispatchers here.
            _instance = PreBookingBidController()
            // The encoded result is not used
            Json.encodeToString(Int.serializer(), 234)
        }
    }
}
