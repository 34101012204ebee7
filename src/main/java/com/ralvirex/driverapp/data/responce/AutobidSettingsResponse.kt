/*
 * Gson-mapped autobid settings with a required maximum radius and three flags that default to
 * false.
 */
package com.ralvirex.driverapp.data.responce

import com.google.gson.annotations.SerializedName

data class AutobidSettingsResponse(
    @SerializedName("maxRadius")
    val maxRadius: DistanceModel,
    @SerializedName("preferredZoneBidEnabled")
    val preferredZoneBidEnabled: Boolean = false,
    @SerializedName("radiusBidEnabled")
    val radiusBidEnabled: Boolean = false,
    @SerializedName("allowDriverToDisable")
    val driverCanDisable : Boolean=false
)
