/*
 * Backs a screen that lists the challenges a current job counts toward, and closes the screen
 * itself after ten seconds. On creation it asks the incentive controller to fetch challenges for
 * the current booking. It then mirrors the controller's job-challenge states into loading, error
 * and challenge LiveData. A countdown timer drives the countdown value, and its finish is
 * signalled through countdownFinished. The view then calls onCountdownFinish or onBackClicked to
 * remove the fragment.
 */
package com.ralvirex.driverapp.viewmodel.incentive

import android.app.Activity
import android.os.CountDownTimer
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class IncentiveJobChallengesListViewModel : BaseInjectionViewModel() {

    private val controller: IncentiveController by inject()

    val loading = MutableLiveData(false)
    val error = MutableLiveData(false)
    val challenges = MutableLiveData<List<IncentiveController.Challenge>>()
    val countdown = MutableLiveData(0)
    val countdownFinished = SingleObserverConsumableLiveData<Unit>()
    val topPadding = MutableLiveData<Int>()
    /**
     * Held so the timer can be cancelled on a repeat onCreate and in onCleared.
     */
    private var timer: CountDownTimer? = null

    override fun getScreenName(): () -> String = { "Arrive" }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        event("SelectCountsTowardChallenge")
        viewModelScope.launch {
            // With no current job no fetch is requested, but the state collector and timer below
            // still start.
            JobController.getJob()?.let {
                controller.getJobChallenges(it.BookingID)
            }
        }
        viewModelScope.launch {
            // collectLatest drops work for an older state when a newer one arrives, so the
            // LiveData follow the latest controller state.
            controller.jobChallenges.collectLatest {
                when (it.state) {
                    IncentiveController.State.LOADING -> {
                        error.postValue(false)
                        loading.postValue(true)
                    }
                    IncentiveController.State.ERROR -> {
                        loading.postValue(false)
                        error.postValue(true)
                    }
                    IncentiveController.State.SUCCESSFUL -> {
                        loading.postValue(false)
                        error.postValue(false)
                        // Expects non-null data on SUCCESSFUL; a null here throws.
                        challenges.postValue(it.data!!)
                    }
                    else -> {
                        // No-op
                    }
                }
            }
        }
        // Stops any earlier timer so two timers never both increment countdown, then restarts the
        // count from zero.
        timer?.cancel()
        countdown.value = 0
        // Counts elapsed seconds over a 10 second window, then signals timeout
        timer = object : CountDownTimer(10000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Adds one per tick, so countdown rises 0, 1, 2 and so on across the ten-second
                // window.
                countdown.value = (countdown.value ?: 0) + 1
            }

            override fun onFinish() {
                event("CountsTowardChallengeTimeout")
                countdownFinished.postValue(Unit)
            }
        }
        timer?.start()
        if (UtilMethods.isMeterVisible) {
            val context = MainApplication.getContext()
            topPadding.postValue(UtilMethods.getMeterHeight(context))
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops ticks and onFinish once the ViewModel is gone.
        timer?.cancel()
    }

    override fun getClassName(): String = this::class.java.simpleName

    /**
     * Both closing methods cast to MainActivity and throw if given another activity type.
     */
    fun onBackClicked(activity: Activity) {
        event("CloseCountsTowardChallenge")
        (activity as MainActivity).removeFragment(
            NavigationViewModel.FragmentDetail.INCENTIVES_JOB_CHALLENGES,
            true
        )
    }

    /**
     * Removes the same fragment as onBackClicked but logs no event, since the timeout event was
     * already logged in onFinish.
     */
    fun onCountdownFinish(requireActivity: FragmentActivity) {
        (requireActivity as MainActivity).removeFragment(
            NavigationViewModel.FragmentDetail.INCENTIVES_JOB_CHALLENGES,
            true
        )
    }
}
