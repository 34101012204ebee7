/*
 * Gson-mapped zone listing with a displayed integer that defaults to -1 and an empty zone list.
 */
package com.ralvirex.driverapp.data.responce

import com.google.gson.annotations.SerializedName

data class AutobidZonesResponse (
    @SerializedName("displayed")
    var displayed : Int=-1,
    @SerializedName("zones")
    var zones : List<AutobidZone> = listOf()
    )
