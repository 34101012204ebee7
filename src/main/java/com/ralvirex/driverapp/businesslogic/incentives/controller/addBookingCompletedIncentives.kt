package com.ralvirex.driverapp.businesslogic.incentives.controller

import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController.RalviRexPerkWrapper
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController.InventiveToShow
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController.Type
import com.ralvirex.driverapp.businesslogic.incentives.models.RalvirexPerkEarnedWrapper

/**
 * Fetches the image and adds the wrapper class to the list, then signals that the earned incentives should be shown
 */
suspend fun IncentiveController.addBookingCompletedIncentives(aPerksEarned:List<RalvirexPerkEarnedWrapper>){
    // Images are fetched one at a time, in list order, before each perk is appended.
    aPerksEarned.forEach { wrapper ->
        incentivesEarned.add(InventiveToShow(Type.Perk, RalviRexPerkWrapper(wrapper, getImageForId(wrapper.imageId))))
    }
    // Signals once per call, even for an empty list, after every perk is already in
    // incentivesEarned.
    showIncentivesEarned.emit(Unit)
}
