/*
 * Holds one incentive perk as decoded with kotlinx.serialization, with a nested enum of flag
 * values it may carry.
 */
package com.ralvirex.driverapp.businesslogic.incentives.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class IncentivePerk(
    @SerialName(value = "autoID") val id: String,
    val name: String,
    val description: String?,
    @SerialName(value = "imageID") var image: Int,
    @Transient var fullImagePath: String = "",
    val currentHeld: Int?,
    val maxHeld: Int?,
    var conditions: List<Condition>,
    val sourceName: String? = "",
    val sourceDescription: String? = "",
    val flags: List<FLAGS>? = null,
    @SerialName(value = "extraDestinationAddressRequired") val destinationAddressRequired: Boolean = false,
    @Transient var bonusAmountFormatted: String = "",
    val bonusAmount: Long? = null
) {

    @Serializable
    enum class FLAGS {
        deleted,
        extraDestinationModeLimited,
        removeRejectPenalty,
        removeRecoverPenalty,
        superJobAsap,
        superJobPrebook,
        skipQueueAsapOnly,
        considerSuperJobBackupZones,
        manuallyAdded
    }

}
