/*
 * Carries one decoded count: the number of active super job perks.
 */
package com.ralvirex.driverapp.businesslogic.incentives.models

import kotlinx.serialization.Serializable

@Serializable
data class IncentiveSuperJobCountResponse(
    var numberOfActiveSuperJobPerks: Int
)
