/*
 * Serializable model of an incentive challenge, pairing a bookings goal with the current bookings
 * count and an optional perk.
 */
package com.ralvirex.driverapp.businesslogic.incentives.models

import kotlinx.serialization.Serializable

@Serializable
data class IncentiveChallengeResponse(
    var challengeID: Int,
    var name: String,
    var description: String?,
    var bookingsGoal: Int,
    var currentBookingsCount: Int,
    var isFrozen: Boolean = false,
    var perk: Perk?)
