/*
 * Prepares the incentive intro screen. On creation it posts a top padding that keeps content clear
 * of the meter when the meter is shown, and records that the intro has been seen. Closing removes
 * the intro fragment and clears MainActivity's showIncentiveSummary flag.
 */
package com.ralvirex.driverapp.viewmodel.incentive

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel

class IncentiveIntroViewModel : BaseInjectionViewModel() {

    override fun getScreenName(): () -> String = {
        "Incentive Intro"
    }

    override fun getClassName(): String {
        return javaClass.simpleName.toString()
    }

    var topPadding = MutableLiveData<Int>()

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)

        // The padding is the meter height plus 20 dp converted to pixels when the meter is
        // visible; otherwise it is 0.
        val padding = if (UtilMethods.isMeterVisible) {
            val context = MainApplication.getContext()
            UtilMethods.getMeterHeight(context) + UtilMethods.dpToPx(20)
        } else {
            0
        }
        topPadding.postValue(padding)

        // The flag is set on every creation, so the intro counts as shown even if it is closed at
        // once.
        SettingsController.shownIncentiveIntro = true
    }

    fun onCloseClicked(requireActivity: FragmentActivity) {
        val mainActivity = requireActivity as MainActivity
        mainActivity.removeFragment(NavigationViewModel.FragmentDetail.INCENTIVES_INTO, false)
        mainActivity.showIncentiveSummary = false
    }

}
