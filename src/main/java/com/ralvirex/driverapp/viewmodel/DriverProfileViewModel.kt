/*
 * Backs the driver profile screen. On create, on every resume and whenever onDocumentChanged is
 * called, it re-reads the driver details from Configuration. It then posts one state for the
 * details card and one for the licences card. The click handlers cast the activity to MainActivity
 * to open the detail screens. Back also logs the BACK action and removes the profile fragment.
 */
package com.ralvirex.driverapp.viewmodel

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.controllers.AnalyticsController
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.util.DateExpiryHelper

class DriverProfileViewModel : BaseInjectionViewModel() {

    val detailsState = MutableLiveData<STATE>()
    val licencesState = MutableLiveData<STATE>()
    /**
     * The value is read once, when the view model is constructed, so a later change to the
     * Instapay setting does not reach this LiveData.
     */
    val canEnterBankAccountDetails = MutableLiveData(Configuration.driverDetails.isInstapayEnabled)

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        updateUi()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        updateUi()
    }

    private fun updateUi() {
        val pendingUpdates = Configuration.driverDetails.pendingUpdates
        val licenses = Configuration.driverDetails.licences

        // With no pending updates, neither state is posted, so both cards keep their previous
        // value or stay unset.
        pendingUpdates ?: return

        if (DateExpiryHelper.hasRejectedDetailUpdate(pendingUpdates)) {
            detailsState.postValue(STATE.Reject)
        } else {
            detailsState.postValue(STATE.Fine)
        }

        // Expired or rejected licences outrank warnings, so a licence that is both expired and in
        // its warning window yields Reject rather than Warning.
        if (DateExpiryHelper.hasExpiredLicences(pendingUpdates, licenses) || DateExpiryHelper.hasRejectedLicences(
                pendingUpdates,
                licenses
            )
        ) {
            licencesState.postValue(STATE.Reject)
        } else if (DateExpiryHelper.hasWarningLicences(pendingUpdates, licenses)) {
            licencesState.postValue(STATE.Warning)
        } else {
            licencesState.postValue(STATE.Fine)
        }
    }

    fun onBackClicked(activity: Activity) {
        event(AnalyticsController.ACTION.BACK)
        (activity as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.DRIVER_PROFILE_DETAIL)
    }

    fun onDetailsClicked(activity: Activity) {
        (activity as MainActivity).showDriverDetails()
    }

    fun onLicenceCardClicked(activity: Activity) {
        (activity as MainActivity).showDriverLicences()
    }

    fun onSetBakDetailsClicked(activity: Activity) {
        (activity as MainActivity).showEnterBankDetails()
    }

    fun onDocumentChanged() {
        updateUi()
    }

    override fun getScreenName() = { "Driver Profile" }

    override fun getClassName(): String = javaClass.simpleName

    enum class STATE {
        Reject,
        Warning,
        Fine
    }

}
