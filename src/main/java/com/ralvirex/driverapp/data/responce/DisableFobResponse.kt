/*
 * Gson-mapped reply that reports whether the fob is disabled, read from the IsDisabled key.
 */
package com.ralvirex.driverapp.data.responce

import com.google.gson.annotations.SerializedName

data class DisableFobResponse(
    @SerializedName("IsDisabled")
    var isDisabled: Boolean
)
