package com.ralvirex.driverapp.businesslogic.clover.models

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Answer of Clover's POST /connect/v1/device/read-tip: the tip the customer chose, in minor units,
 * under the JSON key "response".
 */
@Serializable
@Keep
data class CloverTipResponse(
    @SerialName(value = "response")
    @JvmField
    var tipAdded: Int = 0
)
