/*
 * Turns the incentive controller's challenge stream into loading, error and count LiveData for a
 * rewards screen, and sends its button clicks to the host activity. In onCreate it starts a fetch
 * and, separately, collects the controller's challenges flow. Each emitted state sets both flags
 * so that at most one is true. A success also posts how many challenges have progress above zero.
 * Each click handler calls event with a label, then casts the activity to MainActivity to
 * navigate.
 */
package com.ralvirex.driverapp.viewmodel.incentive

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController.State
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class IncentiveOverviewViewModel : BaseInjectionViewModel() {

    private val controller: IncentiveController by inject()

    /**
     * Starts true, so the screen shows as loading before the first state arrives.
     */
    val loading: MutableLiveData<Boolean> = MutableLiveData(true)
    val error: MutableLiveData<Boolean> = MutableLiveData(false)
    val challenges: MutableLiveData<Int> = MutableLiveData()


    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        viewModelScope.launch {
            controller.getChallengeList()
        }
        // This is a separate launch, so collecting does not wait for getChallengeList to return.
        viewModelScope.launch {
            controller.challenges.collectLatest {
                when (it.state) {
                    State.LOADING -> {
                        loading.postValue(true)
                        error.postValue(false)
                    }
                    State.ERROR -> {
                        loading.postValue(false)
                        error.postValue(true)
                    }
                    State.SUCCESSFUL -> {
                        loading.postValue(false)
                        error.postValue(false)
                        // Null data gives 0; progress values 0, 2 and 5 post 2.
                        challenges.postValue(it.data?.filter { progress ->
                            progress.progress > 0 }?.size ?: 0)
                    }
                }
            }
        }
    }


    override fun getScreenName(): () -> String {
        return { "Rewards" }
    }

    override fun getClassName(): String {
        return javaClass.simpleName
    }

    /**
     * Any activity that is not a MainActivity makes the cast throw ClassCastException; the same
     * holds for the other click handlers.
     */
    fun onBackClicked(activity: Activity) {
        event("LeftHandMenu")
        (activity as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.INCENTIVES)
    }

    fun onPerkClicked(activity: Activity) {
        event("MyRewards")
        (activity as MainActivity).showPerks(false)
    }

    fun onChallengesClicked(activity: Activity) {
        event("Challenges")
        (activity as MainActivity).showChallenges()
    }

}
