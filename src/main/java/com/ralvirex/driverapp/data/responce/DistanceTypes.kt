/*
 * Distance units that Gson parses from the JSON strings mi and km.
 */
package com.ralvirex.driverapp.data.responce

import com.google.gson.annotations.SerializedName

enum class DistanceTypes {
    @SerializedName("mi")
    MILES,
    @SerializedName("km")
    KM
}
