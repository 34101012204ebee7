/*
 * Chooses the single banner message a screen shows during a job and publishes it in
 * messageContainer. The inputs are FOB assignment, a bid-while-busy job, FOB eligibility and
 * incentive state. The choice is recomputed when FobController's assigned-job flag or the active
 * bid job changes, observed from onCreate to onDestroy. It is also recomputed on each
 * StatusController status change while attached from onStart to onStop, with an immediate
 * recompute on start. The remaining methods pass taps on to MainActivity navigation or to
 * FobController and ScrollManager.
 */
package com.ralvirex.driverapp.viewmodel

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.ralvirex.driverapp.controllers.ActiveBidController
import com.ralvirex.driverapp.controllers.FobController
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.controllers.StatusController
import com.ralvirex.driverapp.fragment.activeBid.ScrollManager
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SecondaryAddressViewModel : ViewModel(), DefaultLifecycleObserver,
    StatusController.Listener, KoinComponent {

    /**
     * Injected by Koin on first use; this relies on the class implementing KoinComponent.
     */
    private val incentiveController: IncentiveController by inject()

    val messageContainer = MutableLiveData<MessageState>()
    /**
     * Receives the image value from the incentive check, and only when SUPER_JOB is chosen.
     */
    val superJobImage = SingleObserverConsumableLiveData<String>()
    val footerHeightLiveData get() = ScrollManager.footerHeight

    fun setFobHeight(height: Int) {
        FobController.setStatusHeight(height)
    }

    fun showFobEligible(activity: MainActivity) {
        activity.showFobEligibleFragment()
    }

    fun showAssignedFob(requireActivity: MainActivity) {
        requireActivity.showAssignedFobFragment()
    }

    fun showAvailableBid(requireActivity: MainActivity) {
        // Throws if bidWhileBusyJobId is null, so this must only be called while a bid-while-busy
        // job exists.
        val jobID = ActiveBidController.instance.bidWhileBusyJobId!!
        requireActivity.showBidDetailsFragment(true, true, jobID, false)
    }

    fun onShowChallenges(requireActivity: MainActivity) {
        requireActivity.showJobChallengesFragment()
    }

    /**
     * Both observers ignore the emitted value and recompute from every source, because the message
     * depends on all of them together.
     */
    private val showHasAssignedJobObserver = Observer<Boolean> {
        setMessageState()
    }

    private val bidWhileBusyJobObserver = Observer<Job?> {
        setMessageState()
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // observeForever keeps these subscriptions active until onDestroy removes them.
        FobController.showHasAssignedJob.observeForever(showHasAssignedJobObserver)
        ActiveBidController.instance.bidWhileBusyJob.observeForever(bidWhileBusyJobObserver)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        FobController.showHasAssignedJob.removeObserver(showHasAssignedJobObserver)
        ActiveBidController.instance.bidWhileBusyJob.removeObserver(bidWhileBusyJobObserver)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        StatusController.attach(this)
        // Recomputes at once, because status changes made while detached were not delivered.
        onStatusChanged()
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        StatusController.remove(this)
    }

    override fun onStatusChanged() {
        setMessageState()
    }

    private fun setMessageState() {
        // Runs in viewModelScope, so the work is cancelled when the view model is cleared, and the
        // results are posted rather than set.
        viewModelScope.launch {
            val showFobAssigned = FobController.showHasAssignedJob.value == true
            val showBidAvailable = ActiveBidController.instance.bidWhileBusyJob.value != null
            val showFobEligibleMessage = StatusController.isEligibleForFOB
            // Challenge and super-job messages apply only while StatusController.isPoB is false.
            val isIncentivesBidding = JobController.getJob()?.challengeProgress != null && !StatusController.isPoB
            val showIncentives = ApiConfiguration.getDriverSettings().showIncentives()
            val superJobWithImage =
                incentiveController.checkIsSuperJobWithImage(false, null, JobController.getJob()?.MiscFlags)
            // first says whether the job is a super job, and second is the image value posted
            // below.
            val isSuperJob = superJobWithImage.first && !StatusController.isPoB

            // The first true branch wins. For example, an assigned FOB together with an available
            // bid shows only FOB_ASSIGNED, and both incentive messages also need showIncentives.
            when {
                showFobAssigned -> MessageState.FOB_ASSIGNED
                showBidAvailable -> MessageState.BID_AVAILABLE
                showFobEligibleMessage -> MessageState.FOB_ELIGIBLE
                isIncentivesBidding && showIncentives -> MessageState.CHALLENGE
                isSuperJob && showIncentives -> {
                    // The image is posted only in this branch, so superJobImage keeps its last
                    // value when another state wins.
                    superJobImage.postValue(superJobWithImage.second)
                    MessageState.SUPER_JOB
                }
                else -> MessageState.NONE
            }.let {
                messageContainer.postValue(it)
            }
        }
    }

    enum class MessageState {
        FOB_ELIGIBLE, FOB_ASSIGNED, BID_AVAILABLE, CHALLENGE, SUPER_JOB, NONE
    }
}
