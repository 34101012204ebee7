/*
 * Drives the autobid main screen. It exposes enabled flags as LiveData derived from the
 * controller's config and settings, forwards the master toggle to the controller, and opens or
 * closes the radius and zone screens through MainActivity's fragments.
 */
package com.ralvirex.driverapp.viewmodel.autobid

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.controllers.AutobidController
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.NavigationViewModel

class AutoBidViewModel: ViewModel(), DefaultLifecycleObserver {

    /**
     * These mapped LiveData compute only while observed, and each emits again whenever the
     * controller posts new config or settings.
     */
    val activeLiveData = AutobidController.configLiveData.map { it.enabled }
    val preferredZonesEnabledLiveData : LiveData<Boolean> = AutobidController.settingsLiveData.map { it.preferredZoneBidEnabled }
    val radiusBidEnabledLiveData : LiveData<Boolean> = AutobidController.settingsLiveData.map { it.radiusBidEnabled }
    val loadingLiveData = AutobidController.loadingLiveData
    val topPadding = MutableLiveData<Int>()

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        if (UtilMethods.isMeterVisible) {
            // Uses the application context, so no context has to be supplied. The offset is the
            // meter height plus 40 dp.
            var topInset = UtilMethods.getMeterHeight(MainApplication.getContext())
            topInset += UtilMethods.dpToPx(40)
            topPadding.postValue(topInset)
        }
    }

    /**
     * Only forwards the flag. activeLiveData changes only when the controller posts a new config.
     */
    fun onAutoBidClicked(enabled: Boolean) {
        AutobidController.saveEnabled(enabled)
    }

    fun onBackClicked(mainActivity: MainActivity) {
        mainActivity.removeFragment(NavigationViewModel.FragmentDetail.AUTO_BID_DETAIL,true)
    }

    fun onRadiusClicked(mainActivity: MainActivity) {
       mainActivity.addFragment(NavigationViewModel.FragmentDetail.AUTO_BID_RADIUS,true)
    }

    fun onZoneClicked(mainActivity: MainActivity) {
        mainActivity.addFragment(NavigationViewModel.FragmentDetail.AUTO_BID_ZONE,true)
    }
}
