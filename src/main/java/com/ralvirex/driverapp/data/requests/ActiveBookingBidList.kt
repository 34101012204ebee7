/*
 * Gson-mapped request body holding a Fields integer, -1 unless set, and a BookingIds list that
 * starts empty.
 */
package com.ralvirex.driverapp.data.requests

import com.google.gson.annotations.SerializedName

class ActiveBookingBidList:BaseRequest() {
    @SerializedName("Fields")
    var fields:Int =-1
    @SerializedName("BookingIds")
    var id: MutableList<Long> = mutableListOf()
}
