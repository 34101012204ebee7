/*
 * Runs the driver incentives screen. It posts an opaque status bar colour while the observed
 * lifecycle is started and a transparent one once it stops. Back and close both dismiss the
 * screen: they turn off the incentives setting, then remove its fragment through MainActivity.
 */
package com.ralvirex.driverapp.viewmodel

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController

class DriverIncentivesViewModel() : ViewModel(), DefaultLifecycleObserver {

    val statusBarColourLiveData = MutableLiveData<Int>()

    override fun onStart(owner: LifecycleOwner) {
        // postValue delivers the colour on the main thread later, so observers see it only after
        // this callback returns.
        statusBarColourLiveData.postValue(
            ContextCompat.getColor(MainApplication.getContext(), R.color.primary)
        )
    }

    override fun onStop(owner: LifecycleOwner) {
        statusBarColourLiveData.postValue(
            ContextCompat.getColor(MainApplication.getContext(), R.color.transparent)
        )
    }

    /**
     * Returns false after closing a visible screen, and true with no side effect when it is not
     * visible. The activity must be a MainActivity, or the cast throws.
     */
    fun onBackClicked(activity: FragmentActivity, isVisible: Boolean): Boolean {
        if (isVisible) {
            updateIncentivePreference(activity as MainActivity)
            return false
        }
        return true
    }

    fun onCloseClicked(activity: FragmentActivity) {
        updateIncentivePreference(activity as MainActivity)
    }

    private fun updateIncentivePreference(activity: MainActivity) {
        SettingsController.showDriverIncentives = false
        activity.removeFragment(NavigationViewModel.FragmentDetail.DRIVER_INCENTIVES_DETAIL)
    }

    companion object {
        const val SHOW_DRIVER_INCENTIVES = "SHOW_DRIVER_INCENTIVES"
    }

}
