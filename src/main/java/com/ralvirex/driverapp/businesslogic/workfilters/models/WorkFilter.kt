package com.ralvirex.driverapp.businesslogic.workfilters.models

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The driver's work filter: the capabilities in the driver's order, and whether bookings outside the
 * bid radius are shown. Sent to and read from the web API as work_filter_capabilities and
 * show_bookings_outside_bid_radius.
 */
@Serializable
class WorkFilter private constructor() {
    @JvmField
    @SerialName("work_filter_capabilities")
    @SerializedName("work_filter_capabilities")
    var capabilities: List<CapabilitiesModel>? = null

    @JvmField
    @SerialName("show_bookings_outside_bid_radius")
    @SerializedName("show_bookings_outside_bid_radius")
    var showBookingsOutsideBidRadius: Boolean = false

    constructor(work_filter_capabilities: List<CapabilitiesModel>?, show_bookings_outside_bid_radius: Boolean) : this() {
        capabilities = work_filter_capabilities
        showBookingsOutsideBidRadius = show_bookings_outside_bid_radius
    }

    fun getCapabilities(): List<CapabilitiesModel>? = capabilities
}
