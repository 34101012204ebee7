/*
 * Backs the active bid list. Job, loading and autobid LiveData are read straight from the shared
 * controllers, and this class derives only contentState. onCreate registers as a status listener
 * and adds two observeForever observers, and onCleared removes all three. One observer replays
 * queued retry responses through the RetryProvider. The other, together with status changes,
 * recomputes contentState, where Penalty wins over NoContent, which wins over HasContent. Click
 * handlers log an analytics action and then delegate to ActiveBidController or MainActivity.
 */
package com.ralvirex.driverapp.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.ralvirex.driverapp.controllers.ActiveBidController
import com.ralvirex.driverapp.controllers.AnalyticsController
import com.ralvirex.driverapp.controllers.AutobidController
import com.ralvirex.driverapp.controllers.StatusController
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider
import java.util.UUID

class ActiveBidViewModel : BaseInjectionViewModel(), StatusController.Listener {

    /**
     * Observable variables
     */
    val jobsLiveData: MutableLiveData<List<Job>>
        get() = ActiveBidController.instance.jobsLiveData
    val loadingDetailsLiveData
        get() = ActiveBidController.instance.loadingLiveData
    val autobidStateLiveData
        get() = AutobidController.stateLiveData
    val autobidActiveLiveData
        get() = AutobidController.autobidEnabledLiveData
    val contentState = MutableLiveData<BookingState>()

    /**
     * This stays null until setRetryProvider is called; any retries delivered before then are
     * skipped by the safe call and still cleared from the list.
     */
    private var retryProvider: RetryProvider? = null

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        StatusController.attach(this@ActiveBidViewModel)

        // observeForever is not tied to a lifecycle, which is why onCleared must remove both
        // observers; otherwise the controller would keep referencing this view model.
        ActiveBidController.instance.onRetryWebAPI.observeForever(onRetryWebAPIObserver)
        ActiveBidController.instance.jobsLiveData.observeForever(noContentObserver)

        // This computes contentState once right away instead of waiting for the first status or
        // job change.
        onStatusChanged()
    }

    override fun onCleared() {
        super.onCleared()
        ActiveBidController.instance.onRetryWebAPI.removeObserver(onRetryWebAPIObserver)
        ActiveBidController.instance.jobsLiveData.removeObserver(noContentObserver)
        StatusController.remove(this@ActiveBidViewModel)
    }

    fun setRetryProvider(retryProvider: RetryProvider) {
        this.retryProvider = retryProvider
    }

    private val onRetryWebAPIObserver =
        Observer { iterator: MutableList<Pair<WebAPIConnection.ResponseObject, UUID>> ->
            for (next in iterator) {
                retryProvider?.retry(next.first, next.second)
            }
            iterator.clear()
        }

    fun onBookingClicked(job: Job, mainActivity: MainActivity) {
        // Details open when the driver is not busy, or when the settings allow bidding while busy;
        // otherwise the click does nothing.
        if (!StatusController.isBusy || ApiConfiguration.getDriverSettings()
                .isBidBusy
        ) {
            analyticsController.logAction(
                this, AnalyticsController.ACTION.ACTIVE_DETAILS
            )
            mainActivity.showBidDetailsFragment(true, false, job.bookingID, false)
        }
    }

    fun onAutoBidClicked(mainActivity: MainActivity) {
        analyticsController.logAction(
            this,
            "Auto Bid",
            "IsBidBusy" to ApiConfiguration.getDriverSettings().isBidBusy.toString()
        )
        mainActivity.addFragment(NavigationViewModel.FragmentDetail.AUTO_BID_DETAIL, true)
    }

    fun onJobRemovedClicked(booking: Job){
        analyticsController.logAction(
            this, AnalyticsController.ACTION.ACTIVE_REJECT,
            "IsBidBusy" to ApiConfiguration.getDriverSettings().isBidBusy.toString()
        )
        ActiveBidController.instance.skipBid(booking.bookingID)
    }

    fun onBidForJobClicked(job: Job) {
        analyticsController.logAction(
            this, AnalyticsController.ACTION.ACTIVE_BID,
            "IsBidBusy" to ApiConfiguration.getDriverSettings().isBidBusy.toString()
        )
        ActiveBidController.instance.bidForJob(job.bookingID)
    }

    fun canBid(bookingId: Long): Boolean {
        return ActiveBidController.instance.canBid(bookingId)
    }

    private fun checkContentState(hasNoContent: Boolean) {
        // The order sets priority. With an active penalty and an empty list, the result is
        // Penalty, not NoContent.
        contentState.postValue(
            if (setOnPenalty()) {
                BookingState.Penalty
            }
            else if (hasNoContent) {
                BookingState.NoContent
            }
            else {
                BookingState.HasContent
            }
        )
    }

    /**
     * With PenaltyTimeRemaining 30, PenaltyReason 2 and a zone other than longBreakID, the result
     * is true. A PenaltyReason of 0 gives false, as does a zone equal to longBreakID while
     * working. A null status also gives false.
     */
    private fun setOnPenalty(): Boolean {
        val status = StatusController.status ?: return false
        val noPenaltyReason = status.PenaltyReason.toInt() == 0
        val onLongBreak = (status.Zone.toInt() == ApiConfiguration.getDriverSettings().longBreakID) &&
                StatusController.isWorking
        return status.PenaltyTimeRemaining > 0 && !onLongBreak && !noPenaltyReason
    }

    override fun onStatusChanged() {
        // The list may still be null before the first load, which counts as NoContent.
        checkContentState(ActiveBidController.instance.jobsLiveData.value.isNullOrEmpty())
    }

    private val noContentObserver = Observer<List<Job>> {
        checkContentState(it.isNullOrEmpty())
    }

    override fun getScreenName(): () -> String = { "Active Bid List" }

    override fun getClassName(): String {
        return javaClass.name
    }

    enum class BookingState {
        HasContent,
        NoContent,
        Penalty
    }
}
