/*
 * Handles the actions for incentive perks that need a destination address, and is chosen for a
 * perk only when matchesAction sees that flag. Both callbacks work on the activity that is current
 * at call time, cast to MainActivity. Activation closes the destination-mode, perk-detail, perks
 * and incentives screens on the main thread, then asks for a status refresh. A swipe opens
 * destination mode, passing this object along, and closes only the perk detail.
 */
package com.ralvirex.driverapp.viewmodel.incentive.actions

import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController
import com.ralvirex.driverapp.businesslogic.incentives.models.IncentivePerk
import com.ralvirex.driverapp.util.RalvirexMessenger
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.Serializable

class DestinationModePerkActions : IncentiveController.PerkActions(), Serializable {

    /**
     * The fragment removals touch the UI, so they are run on Dispatchers.Main even when the caller
     * suspends from another dispatcher.
     */
    override suspend fun onPerkActivated(): Unit =
        withContext(Dispatchers.Main) {
            with(MainApplication.getCurrentActivity() as MainActivity) {
                removeFragment(FragmentDetail.DESTINATION_MODE_DETAIL)
                removeFragment(FragmentDetail.PERKS_DETAIL)
                removeFragment(FragmentDetail.PERKS)
                removeFragment(FragmentDetail.INCENTIVES)
                RalvirexMessenger.queryStatus(null)
            }
        }

    /**
     * Returns false after swapping the perk detail for the destination mode screen.
     */
    override fun onPerkSwiped() = (MainApplication.getCurrentActivity() as MainActivity).run {
        showDestinationModeFromPerk(this@DestinationModePerkActions)
        removeFragment(FragmentDetail.PERKS_DETAIL)
        false
    }

    override fun onViewPopulated() {}
    override fun matchesAction(perk: IncentivePerk) = perk.destinationAddressRequired
}
