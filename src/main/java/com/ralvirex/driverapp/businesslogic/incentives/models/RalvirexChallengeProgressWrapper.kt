/*
 * Serializable, mutable holder for one challenge's perk details and its progress toward a bookings
 * goal.
 */
package com.ralvirex.driverapp.businesslogic.incentives.models

import kotlinx.serialization.Serializable

@Serializable
data class RalvirexChallengeProgressWrapper(
        var imageId: Int = 0,
        var perkName: String? = null,
        var sourceName: String? = null,
        var progress: Long = 0,
        var bookingsGoal: Long = 0
)
