/*
 * Serializable passenger record for job history; each field is nullable, defaults to an empty
 * string when missing from input, and the two reference fields use the serialized keys yourRef and
 * ourRef.
 */
package com.ralvirex.driverapp.businesslogic.jobhistory.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Passenger(
    val pickupTime: String? = "",
    val note: String? = "",
    val name: String? = "",
    val account: String? = "",
    val accountCode: String? = "",
    val telephone : String? = "",
    val dropOffTime : String? = "",
    @SerialName("yourRef")
    val yourReference: String? = "",
    @SerialName("ourRef")
    val ourReference: String? = "",
)
