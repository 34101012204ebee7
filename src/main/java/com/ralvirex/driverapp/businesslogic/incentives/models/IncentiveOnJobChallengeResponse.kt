/*
 * Holds a challenge's booking progress toward its goal, with an optional perk, for serialization.
 */
package com.ralvirex.driverapp.businesslogic.incentives.models

import kotlinx.serialization.Serializable

/**
 * By default the property names are the serialized keys, so renaming one changes the format.
 */
@Serializable
data class IncentiveOnJobChallengeResponse(
    var autoID: Int,
    var currentBookingsCount: Int,
    var bookingsGoal: Int,
    var perk: OnJobPerk?,
)
