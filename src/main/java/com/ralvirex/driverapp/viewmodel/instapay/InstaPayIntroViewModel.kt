/*
 * Backs the InstaPay intro screen. onCreate sets the top padding and launches a collector that
 * maps InstaPayController.instaPayDetails onto the error and loading flags. Only after that does
 * it launch the request that makes the controller fetch the details. A SUCCESSFUL state unlocks
 * the Configure path to the link-account screen; until then Configure just closes the intro.
 * Snackbar height tracking uses the same pairing as the other InstaPay screens: attach in
 * onCreate, remove in onCleared.
 */
package com.ralvirex.driverapp.viewmodel.instapay

import android.app.Activity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.instapay.InstaPayController
import com.ralvirex.driverapp.controllers.SnackbarController
import com.ralvirex.driverapp.listeners.SnackBarListener
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class InstaPayIntroViewModel : BaseInjectionViewModel(), SnackBarListener {
    private val controller: InstaPayController by inject()
    val error = MutableLiveData(false)
    val loading = MutableLiveData(true)
    /**
     * Becomes true on the first SUCCESSFUL state and is never reset here, so a later ERROR or
     * LOADING still lets Configure move on.
     */
    internal var canGoToNextScreen = false
    val snackBarHeight = MutableLiveData(0f)
    /**
     * Holds no value until onCreate posts one.
     */
    var topPadding = MutableLiveData<Dp>()
    var maybeLaterClicked = false
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        topPadding.postValue(
            if (UtilMethods.isMeterVisible) {
                UtilMethods.getMeterHeightAsDp(MainApplication.getContext()) + 20.dp
            } else 0.dp
        )
        viewModelScope.launch {
            controller.instaPayDetails.collectLatest {
                // States other than ERROR, SUCCESSFUL and LOADING fall to the empty else and leave
                // both flags unchanged.
                when (it.state) {
                    InstaPayController.State.ERROR -> {
                        error.postValue(true)
                        loading.postValue(false)
                    }
                    InstaPayController.State.SUCCESSFUL -> {
                        canGoToNextScreen = true
                        error.postValue(false)
                        loading.postValue(false)
                    }
                    InstaPayController.State.LOADING -> {
                        error.postValue(false)
                        loading.postValue(true)
                    }
                    else -> {
                    }
                }
            }
        }
        // Runs in its own coroutine so the fetch is not queued behind collectLatest, which does
        // not return while the flow is active.
        viewModelScope.launch {
            controller.getInstaPayDetails()
        }
        snackBarHeight.postValue(UtilMethods.pxToDp(SnackbarController.height))
        SnackbarController.attach(this)

    }

    override fun onCleared() {
        super.onCleared()
        SnackbarController.remove(this)
    }

    fun onConfigureClicked(activity: Activity) {
        val mainActivity = activity as MainActivity
        event("ConfigureNow")
        // Without a successful load, whether still loading or failed, Configure only closes the
        // intro.
        if (!canGoToNextScreen) {
            mainActivity.removeFragment(NavigationViewModel.FragmentDetail.INSTAPAY_INTRO)
            return
        } else {
            mainActivity.showFragment(
                NavigationViewModel.FragmentDetail.INSTAPAY_LINK_ACCOUNT,
                true
            )
            mainActivity.removeFragment(NavigationViewModel.FragmentDetail.INSTAPAY_INTRO)
        }
    }

    fun onMaybeLaterClicked(activity: Activity) {
        event("ConfigureLater")
        maybeLaterClicked = true
        // Only this path sets shownInstaPayIntro; Configure leaves it untouched.
        SettingsController.shownInstaPayIntro = true
        (activity as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.INSTAPAY_INTRO)
    }

    override fun onHeightChange(height: Float) {
        snackBarHeight.postValue(height)
    }

    override fun getScreenName(): () -> String = { "Configure" }
    override fun getClassName(): String = this::class.java.simpleName

}
