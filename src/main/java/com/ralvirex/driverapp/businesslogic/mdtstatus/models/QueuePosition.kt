package com.ralvirex.driverapp.businesslogic.mdtstatus.models

import com.ralvirex.driverapp.businesslogic.base.controllers.XamarinController
import kotlinx.serialization.Serializable

@Serializable
class QueuePosition(
    private val lsb: UByte,
    private val msb: UByte
) {
    // Zone number: 8 bits from lsb plus the lowest bit of msb as bit 8
    val zone: Short = (lsb.toInt().or(msb.toInt().and(0x01) shl 8)).toShort()
    /**
     * Zone spans 0 to 511; lsb 0x10 with msb 0x01 gives 0x110 = 272.
     */
    val zoneName: String = XamarinController.getZoneName(zone.toInt())
    // Bits 1..6 of msb; the all-ones value 0x3f means no position
    var position: Byte =  msb.toInt().and(0x7e).shr(1).toByte().let { if (it == 0x3f.toByte()) (-1).toByte() else it }
    /**
     * Bit 7 is independent of the position bits.
     */
    val nearestVehicle: Boolean = msb.toInt().and(0x80) != 0
}
