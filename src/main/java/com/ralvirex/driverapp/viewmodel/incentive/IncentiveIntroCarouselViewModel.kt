/*
 * Handles the incentive intro carousel. The next button posts a one-shot event that the page
 * fragment consumes to advance a slide. Closing or finishing shows the incentives screen, then
 * removes the carousel fragment and its page fragments from the activity's fragment manager.
 */
package com.ralvirex.driverapp.viewmodel.incentive

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.fragment.incentive.IncentiveCarouselPageFragment
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel

class IncentiveIntroCarouselViewModel : BaseInjectionViewModel() {

    val goToNextSlide = SingleObserverConsumableLiveData<Unit>()

    fun onCloseClicked(requireActivity: FragmentActivity) {
        val mainActivity = requireActivity as MainActivity
        //navigate to the incentives screen
        mainActivity.showIncentives()
        //remove the carousel
        mainActivity.removeFragment(NavigationViewModel.FragmentDetail.INCENTIVES_OVERVIEW_INTO, false)
        //remove all of the pages of the carousel
        val fragments = ArrayList<Fragment>()
        // Pages are matched by type, so every IncentiveCarouselPageFragment the activity's manager
        // holds is removed, not only this carousel's pages.
        mainActivity.supportFragmentManager.fragments.forEach {
            if (it is IncentiveCarouselPageFragment) fragments.add(it)
        }
        for(fragment in fragments){
            // commitAllowingStateLoss lets the removal go ahead even after the activity has saved
            // its state, though the removal may then be lost on restore.
            mainActivity.supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
    }

    override fun getScreenName(): () -> String = {
        "Incentive Intro Carousel"
    }

    override fun getClassName(): String {
        return javaClass.simpleName.toString()
    }

    fun onNextPressed() {
        goToNextSlide.postValue(Unit)
    }

    /**
     * Finishing the intro behaves exactly like closing it.
     */
    fun onFinishedIntro(requireActivity: FragmentActivity) {
        onCloseClicked(requireActivity)
    }

}
