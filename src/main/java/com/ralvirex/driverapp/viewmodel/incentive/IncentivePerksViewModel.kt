/*
 * Drives the rewards screen. On lifecycle creation it asks the injected controller to load the
 * user's perks and, in a separate coroutine, collects the controller's perks flow, turning each
 * state into the loading, error and perk-list LiveData. Click handlers log analytics events and
 * either toggle the info panel or navigate through the hosting MainActivity. The back handler
 * reads the saved "from_zones" flag to choose the status bar color to restore, then removes the
 * perks fragment.
 */
package com.ralvirex.driverapp.viewmodel.incentive

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController
import com.ralvirex.driverapp.businesslogic.incentives.models.IncentivePerk
import com.ralvirex.driverapp.controllers.AnalyticsController
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import org.koin.core.component.inject

class IncentivePerksViewModel(private val savedStateHandle: SavedStateHandle) :
    BaseInjectionViewModel() {
    companion object {
        /**
         * Key read from the SavedStateHandle; a missing or false value is treated as not having
         * come from zones.
         */
        const val FROM_ZONES = "from_zones"
    }

    private val controller: IncentiveController by inject()
    val perks = MutableLiveData<List<IncentivePerk>>()
    val showInfo = MutableLiveData<Boolean>(false)
    val loading = MutableLiveData(false)
    val error = MutableLiveData(false)
    val onLeavingStatusBarColor = MutableLiveData(R.color.transparent)

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        viewModelScope.launch {
            controller.getMyPerks()
        }
        viewModelScope.launch {
            // collectLatest drops handling of an earlier emission when a newer one arrives; any
            // state other than the three below leaves every LiveData unchanged.
            controller.perks.collectLatest { data ->
                when (data.state) {
                    IncentiveController.State.LOADING -> {
                        loading.postValue(true)
                        error.postValue(false)
                    }
                    IncentiveController.State.ERROR -> {
                        error.postValue(true)
                        loading.postValue(false)
                    }
                    IncentiveController.State.SUCCESSFUL -> {
                        loading.postValue(false)
                        error.postValue(false)

                        // Assumes a SUCCESSFUL emission carries non-null data whose entries each
                        // have a perk, since both are unwrapped with !!.
                        perks.postValue(data.data!!.map {
                            it.perk!!
                        })
                    }
                    else -> {
                        // do nothing
                    }
                }

            }
        }

        val cameFromZones = savedStateHandle.get<Boolean>(FROM_ZONES) == true
        if (cameFromZones) {
            onLeavingStatusBarColor.postValue(R.color.transparent)
        }
    }

    fun onPerkCollectedClicked(perkId: String, activity: Activity) {
        (activity as MainActivity).showPerksDetails(perkId)
        event("SelectReward")
    }

    fun onBackClicked(activity: Activity) {
        val cameFromZones = savedStateHandle.get<Boolean>(FROM_ZONES) == true
        if (cameFromZones) {
            // Uses value rather than postValue, so this must run on the main thread, and active
            // observers are notified at once, before the fragment removal below.
            onLeavingStatusBarColor.value = R.color.transparent
        } else {
            onLeavingStatusBarColor.value = R.color.status_bar_incentive
        }
        event(AnalyticsController.ACTION.BACK)
        (activity as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.PERKS, true)
    }

    fun onShowInfoClicked() {
        event("Information")
        showInfo.postValue(true)
    }

    fun onInfoCloseClicked() {
        event("GotIt")
        showInfo.postValue(false)
    }

    override fun getScreenName(): () -> String = {
        "My Rewards"
    }

    override fun getClassName(): String = this::class.java.name
}
