/*
 * Shows the incentives queued in the controller's incentivesEarned list one at a time, each for a
 * ten-second countdown. populate takes the head of the queue, publishes its data to perk,
 * challenge or superJob according to its type, removes it and calls startTimer. The next item
 * appears either when the timer's onFinish calls populate or when the user taps through onGotIt.
 * Once the queue is empty, countdownFinished fires and no further item is shown.
 */
package com.ralvirex.driverapp.viewmodel.incentive

import android.os.CountDownTimer
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel
import org.koin.core.component.inject

class IncentiveBookingCompleteViewModel() : BaseInjectionViewModel() {
    /**
     * Counts ticks upward from 0 for the item on screen, and startTimer resets it for each new
     * item.
     */
    val countdown = MutableLiveData(0)

    val countdownFinished = MutableLiveData<Unit>()

    val perk = MutableLiveData<IncentiveController.RalviRexPerkWrapper>()
    val challenge = MutableLiveData<IncentiveController.RalviRexCompletedChallengeWrapper>()
    val superJob = MutableLiveData<String>()

    private val controller: IncentiveController by inject()

    private var timer: CountDownTimer? = null

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)

        populate()
    }

    private fun populate() {
        // An empty queue ends the sequence here, stops the running timer and starts no new item.
        if (controller.incentivesEarned.isEmpty()) {
            timer?.cancel()
            countdownFinished.postValue(Unit)
            return
        }
        val it = controller.incentivesEarned.first()
        // An entry of any other type publishes nothing, but it is still removed and still gets a
        // countdown.
        when (it.type) {
            IncentiveController.Type.Perk -> perk.postValue(it.data as IncentiveController.RalviRexPerkWrapper)
            IncentiveController.Type.Challenge -> challenge.postValue(it.data as IncentiveController.RalviRexCompletedChallengeWrapper)
            IncentiveController.Type.SuperJob -> superJob.postValue(it.data as String)
            else -> {}
        }
        controller.incentivesEarned.remove(it)
        startTimer()
    }

    private fun startTimer() {
        // Cancelling first stops a tap on onGotIt during a countdown from leaving the old timer
        // running, which would call populate again and skip an item.
        timer?.cancel()
        countdown.value = 0
        // onTick runs roughly once a second, so countdown climbs by about one per second until
        // onFinish advances to the next item.
        timer = object : CountDownTimer(10000, 1000) { // 10 seconds
            override fun onTick(millisUntilFinished: Long) {
                // setValue rather than postValue is used here, which needs these callbacks to
                // arrive on the thread that created the timer.
                countdown.value = (countdown.value ?: 0) + 1
            }

            override fun onFinish() {
                populate()
            }
        }
        timer?.start()
    }

    override fun onCleared() {
        super.onCleared()
        // Without this, a pending onFinish could still call populate and drain the queue after the
        // model is gone.
        timer?.cancel()
    }

    fun onGotIt() {
        event("Got it")
        populate()
    }

    fun onFinishView(requireActivity: FragmentActivity) {
        // The cast throws if the hosting activity is not MainActivity.
        val activity = requireActivity as MainActivity
        activity.shownIncentiveEarned()
        activity.removeFragmentWhenAble(NavigationViewModel.FragmentDetail.INCENTIVES_BOOKING_COMPLETED, R.anim.slide_out_up,
            true)
    }


    override fun getScreenName(): () -> String = { "Incentive Booking Complete"}

    override fun getClassName(): String = this.javaClass.simpleName
}
