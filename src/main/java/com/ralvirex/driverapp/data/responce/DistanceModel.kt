/*
 * A distance made of a unit type and an amount, where units is mutable and is read from the amount
 * key.
 */
package com.ralvirex.driverapp.data.responce

import com.google.gson.annotations.SerializedName

data class DistanceModel(
    @SerializedName("type")
    val type: DistanceTypes,
    @SerializedName("amount")
    var units: Double
)
