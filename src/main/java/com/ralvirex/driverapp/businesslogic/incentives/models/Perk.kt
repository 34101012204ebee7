/*
 * Holds a perk decoded by kotlinx.serialization, reading image from the JSON key imageID.
 */
package com.ralvirex.driverapp.businesslogic.incentives.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Transient strings are never serialized and start empty; a missing bonusAmount decodes as null.
 */
@Serializable
data class Perk(val name: String,
                val description: String?,
                @SerialName("imageID")
                var image: Int,
                @Transient
                var fullImagePath: String = "",
                @Transient
                var bonusAmountFormatted: String = "",
                val bonusAmount: Long? = null,
                val pointCost: String?,
                val conditions: List<Condition>)
