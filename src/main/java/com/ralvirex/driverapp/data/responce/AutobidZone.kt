/*
 * One autobid zone as Gson parses it, with its display name, its number and whether it is excluded
 * from autobid.
 */
package com.ralvirex.driverapp.data.responce

import com.google.gson.annotations.SerializedName

data class AutobidZone(
    @SerializedName("name")
    val name: String,
    @SerializedName("number")
    val number: Short,
    @SerializedName("excludedFromAutobid")
    val excluded: Boolean
)
