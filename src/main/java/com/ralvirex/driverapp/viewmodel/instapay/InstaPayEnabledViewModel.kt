/*
 * Backs the screen that confirms InstaPay is enabled. onCreate seeds snackBarHeight from
 * SnackbarController's current height through UtilMethods.pxToDp, then registers as a listener, so
 * onHeightChange keeps the value current until onCleared unregisters it. Confirming records the
 * Enabled event and closes the INSTAPAY_ENABLED fragment.
 */
package com.ralvirex.driverapp.viewmodel.instapay

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.controllers.SnackbarController
import com.ralvirex.driverapp.listeners.SnackBarListener
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel

class InstaPayEnabledViewModel : BaseInjectionViewModel(), SnackBarListener {
    val snackBarHeight = MutableLiveData(0f)
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        snackBarHeight.postValue(UtilMethods.pxToDp(SnackbarController.height))
        SnackbarController.attach(this)
    }

    override fun onCleared() {
        super.onCleared()
        SnackbarController.remove(this)
    }

    /**
     * The activity must be a MainActivity; any other Activity makes the cast throw
     * ClassCastException.
     */
    fun onConfirmClicked(activity: Activity) {
        event("Enabled")
        (activity as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.INSTAPAY_ENABLED)
    }

    override fun onHeightChange(height: Float) {
        snackBarHeight.postValue(height)
    }

    override fun getScreenName(): () -> String = { "Enabled" }
    override fun getClassName(): String = this::class.java.simpleName
}
