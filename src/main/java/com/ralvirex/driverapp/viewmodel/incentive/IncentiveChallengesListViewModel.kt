/*
 * Drives the incentive challenges list screen. On creation it asks the controller to fetch the
 * challenge list and, in a separate coroutine, collects the controller's challenges flow. Each
 * state there becomes loading and error flags, and successful data is split into started and
 * not-started lists for the view. Click handlers log an analytics event, then either navigate
 * through MainActivity or toggle the info panel.
 */
package com.ralvirex.driverapp.viewmodel.incentive

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController
import com.ralvirex.driverapp.controllers.AnalyticsController
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class IncentiveChallengesListViewModel : BaseInjectionViewModel() {

    private val controller : IncentiveController by inject()

    val showInfo = MutableLiveData(false)
    val loading = MutableLiveData(false)
    val error = MutableLiveData(false)
    val challenge = MutableLiveData<UIData>()

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)

        // The fetch runs in its own coroutine so the collector below can start without waiting for
        // it to finish.
        viewModelScope.launch {
            controller.getChallengeList()
        }

        viewModelScope.launch {
            // collectLatest drops work on an older emission when a newer one arrives. Each branch
            // also resets the opposite flag, so a single state never leaves both loading and error
            // true.
            controller.challenges.collectLatest {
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
                        // Challenges whose inProgress is null land in neither list, and null data
                        // makes both lists null. For example, inProgress values true, false and
                        // null give one started and one not-started challenge.
                        val started = it.data?.filter { it.inProgress == true }
                        val notStarted = it.data?.filter { it.inProgress == false }
                        challenge.postValue(
                            UIData(
                                started = started,
                                notStarted = notStarted
                            )
                        )
                    }

                    else -> {}
                }
            }
        }

    }

    /**
     * The activity must be a MainActivity, or the cast throws ClassCastException.
     */
    fun onChallengeClicked(challengeId: Int, activity: Activity) {
        event("SelectChallenge")
        (activity as MainActivity).showChallengeDetails(challengeId)
    }

    fun onInfoClicked() {
        event("Information")
        showInfo.postValue(true)
    }

    fun onInfoCloseClicked() {
        event("GotIt")
        showInfo.postValue(false)
    }

    fun onBackClicked(activity: Activity) {
        event(AnalyticsController.ACTION.BACK)
        (activity as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.CHALLENGES, true)
    }

    override fun getScreenName(): () -> String = {
        "Challenges"
    }

    override fun getClassName(): String {
        return javaClass.simpleName.toString()
    }

    /**
     * Either list is null when the successful state carries no data.
     */
    data class UIData(
        val started : List<IncentiveController.Challenge>?,
        val notStarted : List<IncentiveController.Challenge>?
    )

}
