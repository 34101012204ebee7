/*
 * Keeps the driver's active-bid bookings in step with a remote list, fetches details for new or
 * changed bookings, and sends bid and skip requests, publishing the outcome through LiveData,
 * notifications, sounds and snackbars. Each emission of ActiveBidBookingController's flow goes to
 * fetchDetails, which prunes and reorders the DataStore active-bid cache and, when needed, starts
 * a detail request. WebAPIConnection hands responses to doAfter, which matches them against the
 * stored request UUIDs and routes them to the detail, bid or skip handler. The DataStore cache, a
 * map from booking to Job, is shared state that almost every method reads or changes, and
 * currentlyBidOnBooking decides which cached job is marked as the current bid. initialise creates
 * the shared instance once, and construction registers the flow observer and the WebAPI listener.
 */
package com.ralvirex.driverapp.controllers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.bids.ActiveBidBookingController
import com.ralvirex.driverapp.businesslogic.bids.models.ActiveBidBooking
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.ralvirex.driverapp.businesslogic.utils.ExtendedSharedFlow
import com.ralvirex.driverapp.businesslogic.utils.scheduledPickupDate
import com.ralvirex.driverapp.data.responce.ActiveBidBookingDetails
import com.ralvirex.driverapp.data.responce.BidForActiveBookingResponse
import com.ralvirex.driverapp.data.responce.Result
import com.ralvirex.driverapp.meter.BackgroundManager
import com.ralvirex.driverapp.services.ActiveBidBookingDetail
import com.ralvirex.driverapp.services.ActiveBookingBid
import com.ralvirex.driverapp.services.ActiveBookingSkip
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.services.WebAPIConnection.ResponseObject
import com.ralvirex.driverapp.util.ActiveBidBroadcastReceiver
import com.ralvirex.driverapp.util.Connection
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.view.MessageSnackBar
import java.text.DateFormat
import java.util.UUID
import kotlin.jvm.JvmStatic
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ActiveBidController : WebAPIConnection.CommandListener, KoinComponent {
    val analyticsController: AnalyticsController by inject()

    /**
     * Each UUID identifies the single outstanding request of its kind. doAfter compares incoming
     * responses with them. A handler nulls its UUID once the response is handled, or swaps in a
     * fresh UUID when it queues the response for retry.
     */
    private var bidRequestUuid: UUID? = null
    private var skipRequestUuid: UUID? = null
    private var bookingDetailsUuid: UUID? = null
    /**
     * Booking id of the bid in progress, or -1 for none. It is copied into isCurrentBid on cached
     * jobs, and it stays set after a successful bid so later detail refreshes keep that job
     * marked.
     */
    private var currentlyBidOnBooking: Long = -1

    val onCloseBidDetails = SingleObserverConsumableLiveData<Unit>()
    val loadingLiveData = MutableLiveData<Boolean>()
    /**
     * Failed responses flagged for retry, each paired with the new UUID the handler will now wait
     * for. Each handler reads the current value and appends to it before posting, so retries of
     * different request kinds share one list.
     */
    val onRetryWebAPI = SingleObserverConsumableLiveData<MutableList<Pair<ResponseObject, UUID>>>()
    val jobsLiveData = MutableLiveData<List<Job>>()
    /**
     * Id of the last bid-while-busy job announced. setBidWhileBusyJob compares against it so the
     * sound and popup fire only when a different non-null booking appears.
     */
    var bidWhileBusyJobId: Long? = null
    val bidWhileBusyJob = MutableLiveData<Job?>()
    val showBidWhileBusyJob = MutableLiveData<Long?>()
    val showActiveDetailsScreen = MutableLiveData<List<ActiveBidBooking>>()
    val showActiveBidListScreen = MutableLiveData<Boolean>()
    val showActiveBidListScreenTab = MutableLiveData<Boolean>()

    /**
     * When successfulBid is false, error is a string resource shown in a snackbar. A null error
     * shows nothing.
     */
    data class BidResponse(val successfulBid: Boolean, @StringRes val error: Int? = null)

    /**
     * A null emission is treated as an empty list, so fetchDetails drops every cached booking.
     */
    private val activeBidUpdateObserver =
        ExtendedSharedFlow.Observer<List<ActiveBidBooking>?> { list ->
            fetchDetails(list ?: listOf())
        }

    /**
     * The last cached jobs are published at once so the list shows before any network reply.
     * Loading is reported only when the cache is empty. The controller attaches as a listener so
     * doAfter receives responses.
     */
    init {
        ActiveBidBookingController.activeBidBookingListFlow.observe(activeBidUpdateObserver)
        val existingActiveBidCache = DataStore.getActiveBidCache()
        jobsLiveData.postValue(existingActiveBidCache.values.toList())
        loadingLiveData.postValue(existingActiveBidCache.isEmpty())
        setUpNotificationChannel()
        WebAPIConnection.attach(this)
    }

    /**
     * Returns false and sends nothing when canBid refuses. The busy sound is stopped even in that
     * case. Otherwise only the chosen booking is marked as the current bid, the list is
     * republished and loading starts. The stored UUID lets doAfter route the reply to
     * handleBidRequest.
     */
    fun bidForJob(id: Long): Boolean {
        SoundController.stopSound(SoundController.SoundType.BID_BUSY)
        if (!canBid(id)) {
            return false
        }
        currentlyBidOnBooking = id
        val existingActiveBidCache = DataStore.getActiveBidCache()
        existingActiveBidCache.values.forEach {
            it.isCurrentBid = it.bookingID == currentlyBidOnBooking
        }
        jobsLiveData.postValue(existingActiveBidCache.values.toMutableList())
        loadingLiveData.postValue(true)
        bidRequestUuid = ActiveBookingBid.perform(id)
        return true
    }

    /**
     * Uses the same gate as bidding but leaves currentlyBidOnBooking untouched. The reply is
     * routed to handleSkipRequest.
     */
    fun skipBid(id: Long): Boolean {
        SoundController.stopSound(SoundController.SoundType.BID_BUSY)
        if (!canBid(id)) {
            return false
        }
        loadingLiveData.postValue(true)
        skipRequestUuid = ActiveBookingSkip.perform(id)
        return true
    }

    /**
     * Cache keys are matched by key.id. A busy driver may bid only when settings allow bidding
     * while busy, or when this booking itself is flagged bid-while-busy and is not already the
     * current bid. Being on break or not working always refuses. Example: busy, isBidBusy false,
     * booking flags include 4 and it is not current, working and not on break gives true.
     */
    fun canBid(id: Long): Boolean {
        val isBookingBidOnBusyCurrent = DataStore.getActiveBidCache().entries
            .firstOrNull { bookingMap -> bookingMap.key.id == id }?.value?.let {
                it.isBidWhileBusy && !it.isCurrentBid
            } ?: false
        if (StatusController.isBusy && !ApiConfiguration.getDriverSettings().isBidBusy && !isBookingBidOnBusyCurrent) {
            return false
        }
        if (StatusController.isOnBreak) {
            return false
        }
        if (!StatusController.isWorking) {
            return false
        }
        return true
    }

    /**
     * Notification channels exist only from API 26, so older versions skip this step. The channel
     * is high importance but has its sound cleared.
     */
    private fun setUpNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val context = MainApplication.getContext()
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelName = context.getString(R.string.active_bid_channel_name)
            val channelDescription = context.getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel =
                NotificationChannel(CHANNEL_ID, channelName, importance).apply {
                    description = channelDescription
                    setSound(null, null)
                }
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Example: the cache holds A with rowVersion 1 and B, and the remote list is A with rowVersion
     * 2 and C. Then updatedIds is A and C, and B is dropped. Cached A keeps its old details with
     * the new flags until the detail response replaces it, and C appears only after that response
     * arrives.
     */
    private fun fetchDetails(idsToFetch: List<ActiveBidBooking>) {
        val existingActiveBidCache = DataStore.getActiveBidCache()
        // New bookings and bookings whose row version changed need their details fetched
        val updatedIds = idsToFetch.filter {
            val sameIds = existingActiveBidCache.keys.filter { cachedId ->
                cachedId.id == it.id
            }
            val sameIdAndDifferentRowVersion = sameIds.any { sameId ->
                it.rowVersion != sameId.rowVersion
            }
            sameIdAndDifferentRowVersion || sameIds.isEmpty()
        }
        // Drop cached bookings that are no longer in the remote list
        var activeBidCacheFilteredToCurrentList = existingActiveBidCache
        // Map.filter returns a LinkedHashMap, which is a HashMap subclass, so the cast holds. When
        // nothing is removed, the variable still refers to the cache map itself.
        existingActiveBidCache.keys.filter { bookingDetails ->
            idsToFetch.none { it.id == bookingDetails.id }
        }.forEach { removedBooking ->
            activeBidCacheFilteredToCurrentList = activeBidCacheFilteredToCurrentList
                .filter { it.key.id != removedBooking.id } as HashMap<ActiveBidBooking, Job>
        }
        // Copies the latest flags from the remote copy onto the cached key, then recomputes the
        // three derived booleans on each job.
        activeBidCacheFilteredToCurrentList.forEach { (bookingDetails, jobDetails) ->
            val bookingRemoteDetails = idsToFetch.firstOrNull { it.id == bookingDetails.id }
            bookingRemoteDetails?.apply { bookingDetails.flags = flags }
            jobDetails.othersHaveBid = hasOthersHaveBid(bookingDetails)
            jobDetails.hasIncentive = ifHasIncentive(bookingDetails)
            jobDetails.isBidWhileBusy = isBidWhileBusy(bookingDetails)
        }
        DataStore.setActiveBidCache(activeBidCacheFilteredToCurrentList)
        // Rebuilds the job list in the remote list's order. Removing each match keeps one cached
        // job from being picked twice. Bookings without cached details are left out.
        val currentActiveBidCacheValues = activeBidCacheFilteredToCurrentList.values.toMutableList()
        val updatedValues = mutableListOf<Job>()
        idsToFetch.forEach { remoteBooking ->
            currentActiveBidCacheValues.firstOrNull { cachedBooking ->
                cachedBooking.bookingID == remoteBooking.id
            }?.let { cachedBooking ->
                currentActiveBidCacheValues.remove(cachedBooking)
                updatedValues.add(cachedBooking)
            }
        }
        jobsLiveData.postValue(updatedValues)
        // The first bid-while-busy job that is not already the current bid becomes the one to
        // announce.
        setBidWhileBusyJob(updatedValues.firstOrNull { it.isBidWhileBusy && !it.isCurrentBid })
        // Both the changed ids and the full list are sent, so the response can reorder the jobs.
        // When nothing needs fetching and the cache is empty, loading ends and every bid screen is
        // hidden. A non-empty, unchanged list leaves the loading state as it was.
        if (updatedIds.isNotEmpty()) {
            bookingDetailsUuid = ActiveBidBookingDetail.perform(updatedIds, idsToFetch)
        } else if (DataStore.getActiveBidCache().isNullOrEmpty()) {
            loadingLiveData.postValue(false)
            showActiveDetailsScreen.postValue(emptyList())
            showActiveBidListScreenTab.postValue(false)
            showActiveBidListScreen.postValue(false)
        }
    }

    /**
     * Acts only while the app is in the background, overlay drawing is permitted and the setting
     * is on. The list screen and its tab are shown only for more than one booking. Example: two
     * fetched bookings post true to both.
     */
    private fun handleAppToFrontOnNewBid(idsToBringToFront: List<ActiveBidBooking>) {
        if (BackgroundManager.get().isInBackground() && UtilMethods.canDrawOverlays() &&
            SettingsController.bringAppToFrontOnBid
        ) {
            analyticsController.logEvent("BackgroundActiveBid")
            Connection.bringAppToFront()
            showActiveDetailsScreen.postValue(idsToBringToFront)
            showActiveBidListScreenTab.postValue(idsToBringToFront.size > 1)
            showActiveBidListScreen.postValue(idsToBringToFront.size > 1)
        }
    }

    /**
     * Posts only when backgrounded, when the job is not the current bid and when the active-bid
     * overlay cannot be shown. Because one notification id is reused, a newer booking replaces the
     * previous notification.
     */
    private fun handleNotification(jobDetails: Job) {
        if (BackgroundManager.get().isInBackground() && !jobDetails.isCurrentBid &&
            !UtilMethods.canShowActiveBidOverlay
        ) {
            val context = MainApplication.getContext()
            val resultIntent = Intent(context, MainActivity::class.java)
            resultIntent.run {
                putExtra("TO_FRAGMENT", NOTIFICATION_ID)
                putExtra(ACTIVE_BID_BOOKING_ID, jobDetails.bookingID)
                putExtra(IS_BWB, jobDetails.isBidWhileBusy)
            }
            val bidIntent = Intent(context, ActiveBidBroadcastReceiver::class.java)
            bidIntent.run {
                putExtra(ACTIVE_BID_BOOKING_ID, jobDetails.bookingID)
                putExtra(BID_NOTIFICATION_ACTION, NotificationAction.BID)
            }
            val skipIntent = Intent(context, ActiveBidBroadcastReceiver::class.java)
            skipIntent.run {
                putExtra(ACTIVE_BID_BOOKING_ID, jobDetails.bookingID)
                putExtra(BID_NOTIFICATION_ACTION, NotificationAction.SKIP)
            }
            // The bid and skip intents differ only in extras, which PendingIntent matching
            // ignores, so distinct request codes keep them apart. FLAG_UPDATE_CURRENT puts the
            // newest booking's extras into the existing PendingIntent.
            val bidPendingIntent = PendingIntent.getBroadcast(
                context, NOTIFICATION_ID_ACTION_BID, bidIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val skipPendingIntent = PendingIntent.getBroadcast(
                context, NOTIFICATION_ID_ACTION_REJECT, skipIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val resultPendingIntent = PendingIntent.getActivity(
                context, NOTIFICATION_ID, resultIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // The text joins the short-format pickup time, the zone name and the start address
            // with spaces, skipping parts that are null or blank. If the address is blank, only
            // the time and zone remain.
            val scheduledPickupDate = jobDetails.scheduledPickupDate
            val timeString = scheduledPickupDate?.time?.let {
                DateFormat.getTimeInstance(DateFormat.SHORT)
                    .format(it)
            }
            val stringList = listOf(
                timeString, jobDetails.getStartAddress()?.zone?.let { zoneId ->
                    ZonesController.getZoneNameFromId(zoneId)
                }, jobDetails.getStartAddress()?.address
            ).filter { !it.isNullOrBlank() }
            val textString = stringList.joinToString(" ")
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_future_white_24dp)
                .setColor(ContextCompat.getColor(context, R.color.ralvirex_color))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setContentText(textString)
                .setContentTitle(context.getString(R.string.active_bid_title_text))
                .addAction(
                    NotificationCompat.Action(
                        null, context.getString(R.string.bid), bidPendingIntent
                    )
                )
                .addAction(
                    NotificationCompat.Action(
                        null, context.getString(
                            if (jobDetails.isBidWhileBusy)
                                R.string.skip else R.string.remove
                        ), skipPendingIntent
                    )
                )
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build())
        }
    }

    /**
     * Uses the same id as handleNotification, so it removes whichever active-bid notification is
     * showing.
     */
    fun cancelNotification() {
        NotificationManagerCompat.from(MainApplication.getContext()).cancel(NOTIFICATION_ID)
    }

    /**
     * Returns true when the response matches one of the three pending request UUIDs and has been
     * handled here, and false otherwise. Detail responses are checked first.
     */
    override fun doAfter(responseObject: ResponseObject): Boolean {
        when {
            UtilMethods.isMessage(bookingDetailsUuid, responseObject) -> {
                handleBookingDetailsResponse(responseObject)
                return true
            }

            UtilMethods.isMessage(bidRequestUuid, responseObject) -> {
                handleBidRequest(responseObject)
                return true
            }

            UtilMethods.isMessage(skipRequestUuid, responseObject) -> {
                handleSkipRequest(responseObject)
                return true
            }
        }
        return false
    }

    /**
     * On success the response is the skipped booking id. The controller's list without that id is
     * pushed back through listUpdated. The next bid-while-busy job is then picked from the cache
     * as it stands now. A retryable failure is queued, and any other failure shows the error
     * snackbar.
     */
    private fun handleSkipRequest(responseObject: ResponseObject) {
        loadingLiveData.postValue(false)
        skipRequestUuid = null
        if (responseObject.isSuccess) {
            val response = responseObject.response as Long
            val existingList = ActiveBidBookingController.list
            existingList?.filter { it.id != response }?.let {
                ActiveBidBookingController.listUpdated(it)
            }
            postSkipData(isSuccess = true)
            val existingJobBidCache = DataStore.getActiveBidCache()
            existingJobBidCache.values.apply {
                setBidWhileBusyJob(firstOrNull { it.isBidWhileBusy && !it.isCurrentBid })
            }
        } else {
            if (responseObject.isRetry) {
                skipRequestUuid = UUID.randomUUID()
                val onRetryWebAPIList = onRetryWebAPI.value ?: mutableListOf()
                onRetryWebAPIList.add(Pair(responseObject, skipRequestUuid!!))
                onRetryWebAPI.postValue(onRetryWebAPIList)
            } else {
                postSkipData(isSuccess = false)
            }
        }
    }

    /**
     * The cache is republished before the result is read, which shows the isCurrentBid marks set
     * by bidForJob. On success the bid booking loses its bid-while-busy mark, so it is not
     * announced again as the next bid-while-busy job. Results not listed in the when are ignored.
     */
    private fun handleBidRequest(responseObject: ResponseObject) {
        loadingLiveData.postValue(false)
        bidRequestUuid = null
        jobsLiveData.postValue(DataStore.getActiveBidCache().values.toMutableList())
        if (responseObject.isSuccess) {
            val response = responseObject.response as BidForActiveBookingResponse
            val bookingId = response.bookingId
            val existingActiveBidCache = DataStore.getActiveBidCache()
            existingActiveBidCache.values.firstOrNull {
                it.bookingID == bookingId
            }?.apply { isBidWhileBusy = false }
            val nextBidWhileBusyJob =
                existingActiveBidCache.values.firstOrNull { it.isBidWhileBusy && !it.isCurrentBid }
            setBidWhileBusyJob(nextBidWhileBusyJob)
            when (response.result) {
                Result.Success -> postBidData(BidResponse(true))
                Result.BookingUnavailable -> {
                    currentlyBidOnBooking = -1
                    postBidData(BidResponse(false, R.string.booking_unavailable))
                }

                Result.BiddingDisabled -> {
                    currentlyBidOnBooking = -1
                    postBidData(BidResponse(false, R.string.bidding_disabled))
                }

                Result.CannotBidWhileBusy -> {
                    currentlyBidOnBooking = -1
                    postBidData(BidResponse(false, R.string.bidding_while_busy))
                }

                else -> {}
            }
        } else {
            if (responseObject.isRetry) {
                bidRequestUuid = UUID.randomUUID()
                val onRetryWebAPIList = onRetryWebAPI.value ?: mutableListOf()
                onRetryWebAPIList.add(Pair(responseObject, bidRequestUuid!!))
                onRetryWebAPI.postValue(onRetryWebAPIList)
            } else {
                // A final failure clears the current-bid mark on every cached job, not just the
                // one bid on.
                currentlyBidOnBooking = -1
                DataStore.getActiveBidCache().values.forEach { it.isCurrentBid = false }
                postBidData(BidResponse(false, R.string.error_message))
            }
        }
    }

    /**
     * For each fetched id that has a booking in the response, any cache entry with the same id is
     * removed before the new key and job are stored. Fetched ids without a returned booking keep
     * their old entry. The removal loop runs over a toList snapshot, because removing while
     * iterating the map would throw.
     */
    private fun handleBookingDetailsResponse(responseObject: ResponseObject) {
        bookingDetailsUuid = null
        if (responseObject.isSuccess) {
            val response = responseObject.response as ActiveBidBookingDetails
            loadingLiveData.postValue(false)
            val existingActiveBidCache = DataStore.getActiveBidCache()
            response.idsFetched.forEach { bookingId ->
                val jobDetails = response.bookings.firstOrNull { bookingId.id == it.bookingID }
                jobDetails?.run {
                    existingActiveBidCache.toList().forEach { (k, _) ->
                        if (k.id == bookingId.id) {
                            existingActiveBidCache.remove(k)
                        }
                    }
                    othersHaveBid = hasOthersHaveBid(bookingId)
                    hasIncentive = ifHasIncentive(bookingId)
                    isBidWhileBusy = isBidWhileBusy(bookingId)
                    existingActiveBidCache[bookingId] = this
                    handleNotification(this)
                }
            }
            // Re-applies the current-bid mark, because the jobs just stored come fresh from the
            // response without it.
            DataStore.getActiveBidCache().values.forEach {
                it.isCurrentBid = it.bookingID == currentlyBidOnBooking
            }
            val currentActiveBidCacheValues = DataStore.getActiveBidCache().values.toMutableList()
            val updatedValues = mutableListOf<Job>()
            // Orders the published jobs by the full remote list, in the same way fetchDetails
            // does.
            response.idsFullList.forEach { remoteBooking ->
                currentActiveBidCacheValues.firstOrNull { cachedBooking ->
                    cachedBooking.bookingID == remoteBooking.id
                }?.let { cachedBooking ->
                    currentActiveBidCacheValues.remove(cachedBooking)
                    updatedValues.add(cachedBooking)
                }
            }
            jobsLiveData.postValue(updatedValues)
            setBidWhileBusyJob(updatedValues.firstOrNull { it.isBidWhileBusy && !it.isCurrentBid })
            // Passes every fetched id, so bookings refetched only because their row version
            // changed can also bring the app to the front.
            handleAppToFrontOnNewBid(response.idsFetched)
        } else {
            if (responseObject.isRetry) {
                bookingDetailsUuid = UUID.randomUUID()
                val onRetryWebAPIList = onRetryWebAPI.value ?: mutableListOf()
                onRetryWebAPIList.add(Pair(responseObject, bookingDetailsUuid!!))
                onRetryWebAPI.postValue(onRetryWebAPIList)
            } else {
                loadingLiveData.postValue(false)
            }
        }
    }

    /**
     * Example: the stored id is 5 and the next job is 8, so the id becomes 8, the popup shows
     * unless the driver is offering or the app is backgrounded, and the sound plays. Another 8
     * only reposts the job. A null next job clears the id, so a later return of 8 alerts again.
     * The job, or null, is always posted.
     */
    private fun setBidWhileBusyJob(nextBidWhileBusyJob: Job?) {
        val bookingId = nextBidWhileBusyJob?.bookingID
        if (bidWhileBusyJobId != bookingId && bookingId != null) {
            bidWhileBusyJobId = bookingId
            if (!UserEnquiryController.isOffering() && !BackgroundManager.get().isInBackground()) {
                showBidWhileBusyJob.postValue(bidWhileBusyJobId)
            }
            SoundController.playSound(SoundController.SoundType.BID_BUSY)
        } else {
            bidWhileBusyJobId = bookingId
        }
        bidWhileBusyJob.postValue(nextBidWhileBusyJob)
    }

    /**
     * The detail screen is closed before the snackbar. A failure without an error resource shows
     * nothing.
     */
    private fun postBidData(bidResponse: BidResponse) {
        onCloseBidDetails.postValue(Unit)
        if (bidResponse.successfulBid) {
            MessageSnackBar().show(R.string.bid_received)
        } else {
            bidResponse.error?.let { error ->
                MessageSnackBar().show(error)
            }
        }
    }

    private fun postSkipData(isSuccess: Boolean) {
        MessageSnackBar().show(if (isSuccess) R.string.bid_skipped else R.string.error_message)
        onCloseBidDetails.postValue(Unit)
    }

    // Booking flag bits sent with the active bid list
    private fun hasOthersHaveBid(booking: ActiveBidBooking): Boolean {
        // The flags form a bitmask. Example: flags 5 is 1 plus 4, meaning others have bid and it
        // is bid-while-busy, with no incentive.
        return booking.flags.toInt() and BID_ON_BY_OTHER_FLAG == BID_ON_BY_OTHER_FLAG
    }

    private fun ifHasIncentive(booking: ActiveBidBooking): Boolean {
        return booking.flags.toInt() and HAS_INCENTIVE_FLAG == HAS_INCENTIVE_FLAG
    }

    private fun isBidWhileBusy(booking: ActiveBidBooking): Boolean {
        return booking.flags.toInt() and BID_WHILE_BUSY_FLAG == BID_WHILE_BUSY_FLAG
    }

    enum class NotificationAction {
        BID, SKIP
    }

    companion object {
        /**
         * Reading this before initialise throws UninitializedPropertyAccessException.
         */
        @JvmStatic
        lateinit var instance: ActiveBidController

        private const val CHANNEL_ID = "ACTIVE_BID_CHANNEL_ID"
        /**
         * Request codes that keep the bid and skip broadcast PendingIntents separate from each
         * other.
         */
        private const val NOTIFICATION_ID_ACTION_BID = 109
        private const val NOTIFICATION_ID_ACTION_REJECT = 110
        const val NOTIFICATION_ID = 107
        /**
         * Intent extra keys carried by the notification's activity and broadcast intents.
         */
        const val BID_NOTIFICATION_ACTION = "BID_NOTIFICATION_ACTION"
        const val ACTIVE_BID_BOOKING_ID = "ACTIVE_BID_BOOKING_ID"
        const val IS_BWB = "IS_BWB"
        private const val BID_ON_BY_OTHER_FLAG = 1
        private const val HAS_INCENTIVE_FLAG = 2
        private const val BID_WHILE_BUSY_FLAG = 4

        @JvmStatic
        fun initialise() {
            if (::instance.isInitialized) {
                return
            }
            instance = ActiveBidController()
        }
    }
}
