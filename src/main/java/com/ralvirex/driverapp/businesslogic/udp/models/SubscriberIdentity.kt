/*
 * Holds IMEI, IMSI and ICCID strings, each mutable and empty by default.
 */
package com.ralvirex.driverapp.businesslogic.udp.models

data class SubscriberIdentity(
    var imei: String = "",
    var imsi: String = "",
    var iccId: String = ""
)
