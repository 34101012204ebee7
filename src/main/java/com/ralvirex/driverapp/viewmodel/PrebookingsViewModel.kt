/*
 * Adapts the shared PreBookingBidController singleton for the prebookings screen. Most calls and
 * LiveData properties pass straight through to it, while this view model adds a loading flag,
 * dispatch of queued retries and a repeating penalty refresh. As a lifecycle observer it
 * subscribes to the controller's retry and stop-loading streams in onCreate and unsubscribes in
 * onDestroy, so it must be added to an owner's lifecycle. onResume starts a self-rescheduling
 * timer task and onPause cancels it.
 */
package com.ralvirex.driverapp.viewmodel

import android.widget.Toast
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.ralvirex.driverapp.controllers.PreBookingBidController
import com.ralvirex.driverapp.controllers.StatusController
import com.ralvirex.driverapp.fragment.prebooking.PrebookingPenaltyDialog
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.RalvirexMessenger
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import com.ralvirex.driverapp.util.Timer
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider
import java.util.Calendar
import java.util.TimerTask
import java.util.UUID

class PrebookingsViewModel : ViewModel(), DefaultLifecycleObserver {

    private var contextProvider: ContextProvider? = null
    private var retryProvider: RetryProvider? = null

    /**
     * Hands each queued WebAPI request to the retry provider, then clears the list in place so the
     * entries are not handed over twice; with no retry provider set, the entries are dropped
     * anyway.
     */
    private val onRetryWebAPIObserver =
        Observer<MutableList<Pair<WebAPIConnection.ResponseObject, UUID>>> { responseObjects ->
            responseObjects.forEach { (responseObject, uuid) ->
                retryProvider?.retry(responseObject, uuid)
            }
            responseObjects.clear()
        }

    /**
     * Same handling for RalvirexMessenger requests.
     */
    private val onRetryRalvirexObserver =
        Observer<MutableList<Pair<RalvirexMessenger.ResponseObject, UUID>>> { responseObjects ->
            responseObjects.forEach { (responseObject, uuid) ->
                retryProvider?.retry(responseObject, uuid)
            }
            responseObjects.clear()
        }

    /**
     * Clears the loading flag that bid raises; postValue lets the controller signal from any
     * thread.
     */
    private val onStopLoadingObserver =
        Observer<Unit> {
            onShowLoading.postValue(false)
        }

    /**
     * Each of these getters reads through to the controller on every access, so observers attach
     * to the controller's own LiveData objects.
     */
    val onAssignedJobsUpdated: SingleObserverConsumableLiveData<Unit> get() = prebookingBidController.onAssignedJobs
    val onBiddingJobsIdsUpdated: SingleObserverConsumableLiveData<Unit> get() = prebookingBidController.onBiddingJobsIds
    val onBiddingJobsUpdated: SingleObserverConsumableLiveData<Unit> get() = prebookingBidController.onBiddingJobsDetails
    val onSetRefreshing: SingleObserverConsumableLiveData<Boolean> get() = prebookingBidController.onSetRefreshing
    /**
     * The only LiveData owned here: bid sets it to true and onStopLoadingObserver sets it to
     * false.
     */
    val onShowLoading = MutableLiveData<Boolean>()
    val onUpdateUI: SingleObserverConsumableLiveData<Unit> get() = prebookingBidController.updatePrebookingsUI
    val onBidError: SingleObserverConsumableLiveData<Pair<Int, Long?>> get() = prebookingBidController.onErrorBid

    /**
     * Throws if setContextProvider was never called or was given null, and fails the cast if the
     * context is not a MainActivity.
     */
    private val mainActivity: MainActivity get() = contextProvider!!.context as MainActivity

    private val prebookingBidController: PreBookingBidController get() = PreBookingBidController.instance

    /**
     * The most recently scheduled penalty-refresh task; a running task compares itself against
     * this field to tell whether it was cancelled or replaced.
     */
    private var updateUITimer: TimerTask? = null

    var selectedTab: Int = -1

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        with(prebookingBidController) {
            // observeForever is not tied to any lifecycle, so these exact observer instances must
            // be removed in onDestroy.
            onRetryWebAPI.observeForever(onRetryWebAPIObserver)
            onRetryRalvirex.observeForever(onRetryRalvirexObserver)
            onStopLoading.observeForever(onStopLoadingObserver)
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        with(prebookingBidController) {
            // Without these removals the singleton controller would keep calling into this view
            // model after its owner is destroyed.
            onRetryWebAPI.removeObserver(onRetryWebAPIObserver)
            onRetryRalvirex.removeObserver(onRetryRalvirexObserver)
            onStopLoading.removeObserver(onStopLoadingObserver)
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // The penalty refresh starts again on every resume, because onPause ends it.
        checkBiddingPenalty()
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        // Cancels the pending task and nulls the field, so a task that is already running fails
        // the identity check in checkBiddingPenalty and does not reschedule.
        with(updateUITimer) {
            this?.cancel()
            updateUITimer = null
        }
    }

    fun setRetryProvider(retryProvider: RetryProvider) {
        this.retryProvider = retryProvider
    }

    fun getAssignedJobs(retry: Boolean, forceRefresh: Boolean) {
        prebookingBidController.getAssignedJobs(retry, forceRefresh)
    }

    fun getBiddingJobsIds(
        pickupZones: Array<Short>?, dropOffZones: Array<Short>?, from: Calendar?, to: Calendar?,
        autoFetchDetails: Boolean, forceFresh: Boolean
    ) {
        prebookingBidController.getBiddingJobsIds(
            pickupZones, dropOffZones, from, to, autoFetchDetails, forceFresh
        )
    }

    /**
     * The loading flag stays raised until the controller emits onStopLoading.
     */
    fun bid(bookingId: Long, overridePrebookingConflict: Boolean = false) {
        onShowLoading.postValue(true)
        prebookingBidController.bid(bookingId, overridePrebookingConflict)
    }

    fun removeBid(bookingId: Long) {
        prebookingBidController.removeBid(bookingId)
    }

    fun checkForStatusChanges() {
        prebookingBidController.checkForStatusChanges()
    }

    fun getAssignedJobsList() = prebookingBidController.assignedJobs

    fun getBiddingJobsList() = prebookingBidController.biddingJobs

    fun isAssignedRequestActive() = prebookingBidController.isAssignedRequestActive()

    fun areBiddingAndAssignedRequestsActive() = prebookingBidController.areBiddingAndAssignedRequestsActive()

    fun isBiddingStatusRequestActive() = prebookingBidController.isBiddingStatusRequestActive()

    fun isOnBiddingPenalty() = prebookingBidController.isOnBiddingPenalty()

    /**
     * Does nothing when fragmentManager is null. A standard penalty passes the controller's end
     * time in milliseconds and shows nothing if that time is null. Otherwise StatusController's
     * end time is passed unchanged, and a toast is shown only when that time is null, since show()
     * returns a non-null Unit.
     */
    fun showBiddingPenaltyDialog(fragmentManager: FragmentManager?, isStandardPenalty: Boolean) {
        fragmentManager?.let {
            if (isStandardPenalty) {
                prebookingBidController.biddingPenaltyEndTime?.run {
                    PrebookingPenaltyDialog.newInstance(timeInMillis)
                        .show(fragmentManager, "")
                }
            } else {
                StatusController.penaltyEndTime?.run {
                    PrebookingPenaltyDialog.newInstance(this)
                        .show(fragmentManager, "")
                } ?: Toast.makeText(mainActivity, R.string.prebooking_penalty_info, Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun assignedSelected(job: Job, isBid: Boolean) {
        mainActivity.showBidDetailsFragment(false, false, job.bookingID, !isBid)
    }

    fun setContextProvider(contextProvider: ContextProvider?) {
        this.contextProvider = contextProvider
    }

    /**
     * Posts a UI update every few seconds while a bidding penalty is active.
     */
    private fun checkBiddingPenalty(){
        // lateinit lets the scheduled block refer to the task that contains it.
        lateinit var task: TimerTask
        task = Timer.schedule(biddingPenaltyDelay) {
            // Only the task still stored in updateUITimer may continue, so onPause or a newer call
            // from a later resume ends older chains. If no penalty is active when a task runs, the
            // chain stops after that one check.
            if (updateUITimer === task && prebookingBidController.isOnBiddingPenalty()) {
                onUpdateUI.postValue(Unit)
                checkBiddingPenalty()
            }
        }
        // Stored after scheduling; the block reads the field only when it runs later.
        updateUITimer = task
    }

    companion object {
        /**
         * The wait before each penalty check, passed to Timer.schedule.
         */
        private const val biddingPenaltyDelay = 3000L
    }
}
