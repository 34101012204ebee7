/*
 * Serializable earned-perk record; every property has a default, so absent keys decode as zero or
 * empty strings.
 */
package com.ralvirex.driverapp.businesslogic.incentives.models

import kotlinx.serialization.Serializable

@Serializable
data class RalvirexPerkEarnedWrapper(
    var imageId: Int = 0,
    var name: String = "",
    var sourceName: String = "",
    var pointsReward: Int = 0,
    var cashBonus: Int = 0
)
