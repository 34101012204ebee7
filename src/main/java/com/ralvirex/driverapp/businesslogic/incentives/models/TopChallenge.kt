/*
 * Serializable pair of image string and description; both keys must be present when decoding.
 */
package com.ralvirex.driverapp.businesslogic.incentives.models

import kotlinx.serialization.Serializable

@Serializable
data class TopChallenge(
    val image: String,
    val description: String
)
