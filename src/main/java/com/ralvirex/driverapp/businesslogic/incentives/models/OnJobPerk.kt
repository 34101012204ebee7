/*
 * Describes a perk with text, point cost, conditions and an image reference, serializable through
 * kotlinx.serialization.
 */
package com.ralvirex.driverapp.businesslogic.incentives.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * fullImagePath is excluded from serialization, so it stays empty after decoding until code sets
 * it.
 */
@Serializable
data class OnJobPerk(
    val name: String,
    val description: String?,
    val sourceDescription: String?,
    val sourceName: String?,
    @SerialName("imageID") var image: Int,
    @Transient var fullImagePath: String = "",
    val pointCost: String?,
    val conditions: List<Condition>,
)
