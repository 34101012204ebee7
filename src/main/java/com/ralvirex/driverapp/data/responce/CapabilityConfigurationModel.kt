/*
 * Per-capability autobid entry that holds a capability name, a distance and a mutable enabled
 * flag.
 */
package com.ralvirex.driverapp.data.responce

import com.google.gson.annotations.SerializedName

data class CapabilityConfigurationModel(
    @SerializedName("capabilityName")
    val name: String,
    @SerializedName("distance")
    val distance: DistanceModel,
    @SerializedName("enabled")
    var enabled: Boolean
)
