/*
 * Gson-mapped payment link whose expiry integer stays at -1 if the key is absent.
 */
package com.ralvirex.driverapp.data.responce

import com.google.gson.annotations.SerializedName

class DriverPayInLinkResponse {
    @SerializedName("paymentLink")
    var paymentLink : String=""
    @SerializedName("expiry")
    var expiry: Int=-1

}
