/*
 * Drives the screen telling the driver that documents have expired. In onCreate it observes
 * LicencesController's expired-licence list and error flag to decide whether Continue opens the
 * licence list for LicencesController.vehicleId or just closes this screen. Both button handlers
 * first log the action through analyticsController.
 */
package com.ralvirex.driverapp.viewmodel.expieredLicenses

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.controllers.AnalyticsController
import com.ralvirex.driverapp.controllers.LicencesController
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel

class ExpiredLicensesViewModel : BaseInjectionViewModel() {

    /**
     * Read straight from LicencesController, so this screen shares its loading state.
     */
    val loading: MutableLiveData<Boolean>
        get() = LicencesController.loading
    /**
     * Stays false until an observer sets it, so Continue pressed before any data arrives closes
     * the screen.
     */
    private var canViewLicense = false

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)

        LicencesController.expiredLicences.observe(owner) {
            // An empty list sets false, so Continue then closes the screen.
            canViewLicense = it.isNotEmpty()
        }

        LicencesController.expiredLicencesError.observe(owner) {
            // A true error value also allows viewing; a false value leaves the flag as it was.
            if (it) {
                canViewLicense = it
            }
        }
    }

    override fun getScreenName(): () -> String =
        { "Expired Documents List" }

    override fun getClassName(): String = javaClass.name

    fun onContinueClicked(requireActivity: FragmentActivity) {
        analyticsController.logAction(this, AnalyticsController.ACTION.DETAILS)

        if(canViewLicense) {
            (requireActivity as MainActivity).showExpiredLicences(LicencesController.vehicleId)
        } else {
            (requireActivity as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.EXPIRED_LICENSES)
        }
    }

    /**
     * Returns false when hidden so the caller handles back itself; true means this screen consumed
     * it.
     */
    fun onBackClicked(requireActivity: FragmentActivity, visible: Boolean): Boolean {
        if (!visible) return false

        analyticsController.logAction(this, AnalyticsController.ACTION.BACK)

        (requireActivity as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.EXPIRED_LICENSES)

        return true
    }
}
