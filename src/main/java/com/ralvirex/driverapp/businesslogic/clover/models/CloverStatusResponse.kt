package com.ralvirex.driverapp.businesslogic.clover.models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Answer of Clover's GET /connect/v1/device/status: the device's state as text, compared against
 * [Status] labels.
 */
@Serializable
@Keep
data class CloverStatusResponse(
    @JvmField var status: String? = null
) {
    enum class Status(@JvmField val label: String) {
        IDLE("IDLE"),
        BUSY("BUSY"),
        UNKNOWN("UNKNOWN")
    }
}
