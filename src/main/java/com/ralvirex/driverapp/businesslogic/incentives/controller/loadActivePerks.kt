package com.ralvirex.driverapp.businesslogic.incentives.controller

import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController.ActivePerk

/**
 * Emits the given super job count (if any), then the count returned by the server.
 */
suspend fun IncentiveController.loadActivePerks(numberOfActiveSuperJobs:Int?){
    // The caller's count is emitted before the server call, so observers get a value even when
    // that call fails.
    if (numberOfActiveSuperJobs!=null) activeIncentivePerks.emit(ActivePerk(numberOfActiveSuperJobs, getImageForId(2)))
    val response = getSuperJobCount.perform()

    // A non-Success response emits nothing further, so the caller's count, if any, stays the
    // latest value.
    if (response is ApiResponse.Success) activeIncentivePerks.emit(
        ActivePerk(
            response.data.numberOfActiveSuperJobPerks,
            getImageForId(2)
        )
    )
}
