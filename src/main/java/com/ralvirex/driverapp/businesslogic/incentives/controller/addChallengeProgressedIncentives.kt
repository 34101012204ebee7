package com.ralvirex.driverapp.businesslogic.incentives.controller

import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController.RalviRexCompletedChallengeWrapper
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController.InventiveToShow
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController.Type
import com.ralvirex.driverapp.businesslogic.incentives.models.RalvirexChallengeProgressWrapper

/**
 * Fetches the image and adds the wrapper class to the list, then signals that the earned incentives should be shown
 */
suspend fun IncentiveController.addChallengeProgressedIncentives(challengeCompleted:List<RalvirexChallengeProgressWrapper>){
    // Challenges are appended after any entries already queued, such as perks, keeping list order.
    challengeCompleted.forEach { wrapper ->
        incentivesEarned.add(InventiveToShow(Type.Challenge, RalviRexCompletedChallengeWrapper(wrapper,
            getImageForId(wrapper.imageId),
            wrapper.sourceName)))
    }
    // One signal per call, even when the list is empty; observers should read incentivesEarned
    // only after it.
    showIncentivesEarned.emit(Unit)
}
