/*
 * Backs the incentive summary screen. On create it starts three independent controller loads and
 * two collectors that turn the controller's challenge and perk resource streams into loading,
 * error and count LiveData for the view. On resume it sets a top padding, but only while the meter
 * is visible. Back navigation logs an event and then removes this fragment, which requires the
 * activity to be a MainActivity.
 */
package com.ralvirex.driverapp.viewmodel.incentive

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController.State
import com.ralvirex.driverapp.controllers.AnalyticsController
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class IncentiveSummaryViewModel: BaseInjectionViewModel() {

    override fun getScreenName() = { "Incentive Summary" }

    override fun getClassName(): String = this::class.java.simpleName

    /**
     * The loading flags start true and the error flags start false, so the view shows loading
     * before the first resource arrives.
     */
    val loadingChallenges = MutableLiveData(true)

    val errorChallenges = MutableLiveData(false)

    val loadingPerks = MutableLiveData(true)

    val errorPerks = MutableLiveData(false)

    /**
     * Both counts stay null until a SUCCESSFUL resource arrives.
     */
    val challenges = MutableLiveData<Int?>()

    val perks = MutableLiveData<Int?>()

    val topPadding = MutableLiveData<Int>()

    private val controller: IncentiveController by inject()

    /**
     * A pixel fallback, used only when the context's resources are null.
     */
    private val topPaddingConst = UtilMethods.dpToPx(24)

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // Each load runs in its own coroutine, so a slow request does not hold up the others.
        viewModelScope.launch {
            controller.getChallengeList()
        }

        viewModelScope.launch {
            controller.getMyPerks()
        }

        viewModelScope.launch {
            controller.getImages()
        }

        viewModelScope.launch {
            // collectLatest drops an unfinished handler when a newer resource arrives;
            // viewModelScope ends collection when the view model is cleared.
            controller.challenges
                .collectLatest { resource ->
                    when (resource.state) {
                        State.LOADING -> {
                            loadingChallenges.postValue(true)
                            errorChallenges.postValue(false)
                        }
                        State.ERROR -> {
                            loadingChallenges.postValue(false)
                            errorChallenges.postValue(true)
                        }
                        // For example, challenges with progress 0, 3 and 5 post 2, and null data
                        // posts 0.
                        State.SUCCESSFUL -> {
                            loadingChallenges.postValue(false)
                            errorChallenges.postValue(false)
                            // Only challenges with some progress are counted
                            challenges.postValue(resource.data?.count { it.progress > 0 }?: 0)
                        }
                        else -> {}
                    }
                }
        }
        viewModelScope.launch {
            controller.perks
                .collectLatest { resource ->
                    when (resource.state) {
                        State.LOADING -> {
                            loadingPerks.postValue(true)
                            errorPerks.postValue(false)
                        }
                        State.ERROR -> {
                            loadingPerks.postValue(false)
                            errorPerks.postValue(true)
                        }
                        State.SUCCESSFUL -> {
                            loadingPerks.postValue(false)
                            errorPerks.postValue(false)
                            // Every perk is counted whatever its state. Null data posts null here,
                            // unlike challenges, which fall back to 0.
                            perks.postValue(resource.data?.size)
                        }
                        else -> {}
                    }
                }
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // When the meter is hidden, topPadding keeps whatever value it last had.
        if (UtilMethods.isMeterVisible)
            // For example, a meter height of 120 px plus a dimension of 24 px posts 144.
            topPadding.postValue(UtilMethods.getMeterHeight(MainApplication.getContext()) + (MainApplication.getContext().resources?.getDimensionPixelSize(R.dimen.meter_top_padding) ?: topPaddingConst))
    }

    fun onBackClicked(requireActivity: FragmentActivity) {
        // The analytics event is sent before the cast, so it is logged even if the cast fails.
        event(AnalyticsController.ACTION.BACK)
        (requireActivity as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.INCENTIVE_SUMMARY)
    }
}
