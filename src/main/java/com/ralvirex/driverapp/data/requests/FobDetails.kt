/*
 * Immutable Gson-mapped request pairing one Fields integer with a single booking id.
 */
package com.ralvirex.driverapp.data.requests

import com.google.gson.annotations.SerializedName

data class FobDetails(
    @SerializedName("Fields")
    val fields: Int,
    @SerializedName("BookingId")
    val bookingId: Long
)
