/*
 * Backs the screen where the user accepts the InstaPay terms before linking a bank account.
 * Ticking the checkbox updates checked and canSubmit together, and the terms text is read from
 * SettingsController. Pressing OK subscribes to the controller's accepted-terms state flow, then
 * asks the controller to record acceptance. Each emitted state sets loading and error, and a
 * successful state moves on to the bank account details screen. The ViewModel also registers with
 * SnackbarController, so snackBarHeight follows the snackbar size until the ViewModel is cleared.
 */
package com.ralvirex.driverapp.viewmodel.instapay

import android.app.Activity
import android.os.Bundle

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope

import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.instapay.InstaPayController
import com.ralvirex.driverapp.controllers.SnackbarController
import com.ralvirex.driverapp.listeners.SnackBarListener
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.koin.core.component.inject

class InstaPayTermsAndConditionViewModel(val savedStateHandle: SavedStateHandle) :
    BaseInjectionViewModel(), SnackBarListener {

    override fun getScreenName(): () -> String = { "Link Account" }
    override fun getClassName(): String =
        InstaPayTermsAndConditionViewModel::class.java.simpleName

    private val controller by inject<InstaPayController>()

    /**
     * Holds the running collector so a repeated OK tap cancels the old one; otherwise each tap
     * would add a collector, and each would navigate on success.
     */
    private var acceptedCollectorJob: Job? = null

    val loading = MutableLiveData(false)
    val error = MutableLiveData(false)

    val canSubmit = MutableLiveData(false)
    val checked = MutableLiveData(false)
    /**
     * Read once at construction; if no InstaPay details are loaded, an empty text is shown.
     */
    val termsAndConditions = MutableLiveData<String>(
        SettingsController.instaPayDetails?.termsAndConditions ?: ""
    )

    //Snackbar Height
    val snackBarHeight = MutableLiveData(0f)
    /**
     * Defaults to false when the screen was opened without the "INSTAPAY_SELECTED" argument.
     */
    val revlotSelected = MutableLiveData(savedStateHandle["INSTAPAY_SELECTED"] ?: false)

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // Seeds the height from the controller's current value converted to dp; attach registers
        // this listener so later changes arrive through onHeightChange.
        snackBarHeight.postValue(UtilMethods.pxToDp(SnackbarController.height))
        SnackbarController.attach(this)
    }

    override fun onCleared() {
        super.onCleared()
        // Unregisters so the controller no longer calls back into a cleared ViewModel.
        SnackbarController.remove(this@InstaPayTermsAndConditionViewModel)
    }

    fun onTermsChecked(isChecked: Boolean) {
        event("Agree")
        checked.postValue(isChecked)
        // Submitting is allowed only while the box is ticked.
        canSubmit.postValue(isChecked)
    }

    fun onCloseClicked(activity: Activity) {
        event("Close")
        (activity as MainActivity).removeFragment(
            NavigationViewModel.FragmentDetail.INSTAPAY_TERMS_AND_CONS,
            true
        )
    }

    fun onOkClicked(activity: Activity) {
        event("Continue")
        acceptedCollectorJob?.cancel()
        acceptedCollectorJob = viewModelScope.launch {
            // collectLatest cancels handling of an older state when a newer one arrives.
            controller.acceptedTermsAndCon.collectLatest { termsAndCon ->
                when (termsAndCon.state) {
                    InstaPayController.State.LOADING -> {
                        loading.postValue(true)
                        error.postValue(false)
                    }
                    InstaPayController.State.ERROR -> {
                        loading.postValue(false)
                        error.postValue(true)
                    }
                    InstaPayController.State.SUCCESSFUL -> {
                        loading.postValue(false)
                        error.postValue(false)

                        // Continue to the bank account details screen
                        val bundle = Bundle().apply {
                            // Forwards the screen's own arguments to the next screen, using false
                            // for any that are missing.
                            putBoolean(
                                "FROM_INSTA_PAY_INTRO",
                                savedStateHandle["FROM_INSTA_PAY_INTRO"] ?: false
                            )
                            putBoolean(
                                "INSTAPAY_SELECTED",
                                savedStateHandle["INSTAPAY_SELECTED"] ?: false
                            )
                        }
                        (activity as MainActivity).showFragment(
                            NavigationViewModel.FragmentDetail.BANK_ACCOUNT_DETAILS,
                            bundle,
                            true
                        )
                        (activity as MainActivity).removeFragment(
                            NavigationViewModel.FragmentDetail.INSTAPAY_TERMS_AND_CONS,
                            true
                        )
                    }
                    else -> {
                    }
                }
            }
        }
        viewModelScope.launch {
            controller.acceptedTermsAndCons()
        }
    }

    /**
     * Unlike close, back removes this screen and then shows the link account screen again.
     */
    fun onBackClicked(activity: Activity) {
        (activity as MainActivity).removeFragment(
            NavigationViewModel.FragmentDetail.INSTAPAY_TERMS_AND_CONS,
            true
        )
        (activity as MainActivity).showFragment(
            NavigationViewModel.FragmentDetail.INSTAPAY_LINK_ACCOUNT,
            false
        )
    }

    override fun onHeightChange(height: Float) {
        // Posts the height exactly as the controller reports it, without the dp conversion used in
        // onCreate.
        snackBarHeight.postValue(height)
    }

}
