/*
 * Holds the incentives summary decoded by kotlinx.serialization: streak figures, point balance,
 * and perk and challenge counts.
 */
package com.ralvirex.driverapp.businesslogic.incentives.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The perkImages list comes from the JSON key perkImageIDs and may be null.
 */
@Serializable
data class IncentiveOverviewResponse(
    var streakRank: Int,
    var streaks: Int,
    var streakProgress: Int,
    var streakTotal: Int,
    var streakEnabled: Boolean,
    var pointBalance: Int,
    var numberOfPerks: Int,
    @SerialName("perkImageIDs")
    var perkImages: List<String>?,
    var numberOfChallenges: Int
)
