/*
 * Decodes a short-status packet into the status fields inherited from StatusMessage. Construction
 * parses at once, and the order of the reads follows the packet layout: a mode byte, a zone byte,
 * a byte packing position, busy and hidden flags, then a 16-bit word holding minutes since
 * midnight and callsign flags, then optional callsigns and any extra info. Decoding errors are
 * logged instead of thrown, so fields set before the failure keep their values.
 */
package com.ralvirex.driverapp.businesslogic.udp.models

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.datastructures.ByteReader

class ShortStatusMessage : StatusMessage {

    constructor(packetData: ByteArray) : super() {
        instantiate(packetData)
    }

    //region Initialisation

    private fun instantiate(packetData: ByteArray) {
        try {
            val reader = ByteReader(packetData)

            mode = reader.readUByte().toInt()
            zone = reader.readUByte().toInt()
            // The high-zone mode adds 256 so zones beyond one byte fit; zone byte 5 in a 0xB3
            // packet gives zone 261.
            if (mode == GlobalMessages.BaseToMobileMessage.ShortStatusHighZone.value) {
                zone = zone.plus(256)
            }

            val b = reader.readUByte()
            position = b and POSITION_MASK.toUByte()
            // All five position bits set (31) means unknown, and it is stored as 255.
            if (position.toInt() == POSITION_MASK.toInt()) {
                position = UByte.MAX_VALUE
            } // Unknown

            // Busy only when the two status bits are exactly 01; a value of 11 (0x60) is not busy.
            busy = b and STATUS_MASK.toUByte() == BUSY.toUByte()
            hidden = b and HIDDEN_MASK.toUByte() == HIDDEN_MASK.toUByte()

            val shortVal = reader.readUShort().toInt()
            val shortMinutes = shortVal and MINUTES_MASK
            // Example: a masked value of 720 gives hour 12, minute 0.
            hour = (shortMinutes / 60).toUByte()
            minute = (shortMinutes % 60).toUByte()

            // Optional VcsCallsigns ..
            if ((shortVal and CALLSIGNS_INCLUDED_MASK) != 0) {
                // Each two-bit length is stored minus two, so 1..3 means 3..5 characters and 0
                // means no callsign.
                var vehicleCallsignLength = (shortVal shr 11) and 3
                var driverCallsignLength = (shortVal shr 13) and 3

                if (vehicleCallsignLength > 0) {
                    vehicleCallsignLength += 2
                    vehicleCallsign = readCallsign(reader, vehicleCallsignLength)
                }

                if (driverCallsignLength > 0) {
                    driverCallsignLength += 2
                    driverCallsign = readCallsign(reader, driverCallsignLength)
                }
            }


            if (reader.hasRemaining) {
                readExtraInfo(reader)
            }

        } catch (ex: Exception) {
            AnalyticsController.log("ShortStatusMessage", "Failed to instantiate: ${ex.message}")
        }
    }

    //endregion

    companion object {
        const val POSITION_MASK: Byte = 0x1f        // 5*1 bits - Position in Zone [0-29].31 is position unknown/no position (departure).Hidden status & user message are optional

        const val STATUS_MASK: Byte = 0x60          // 2 bits - 00 = Clear
        const val BUSY: Byte = 0x40                 // 01 = Busy

        const val HIDDEN_MASK: Byte = 0x80.toByte() // 1 bit - If set, system status was 'manually' set to hidden (remote and hidden are mutually exclusive)
        const val CALLSIGNS_INCLUDED_MASK = 0x8000  // 1 bit - If set, the vehicle and driver callsign lengths are in bits 11-14 and the callsigns follow.

        const val MINUTES_MASK = 0x7ff              // 11 bits - Minutes since midnight [0-1440]

        /**
         * Returns null for an empty array; a truncated packet still yields an object with only the
         * fields read before the failure.
         */
        fun parse(packetData: ByteArray): ShortStatusMessage? {
            return try {
                if (packetData.isEmpty()) {
                    null
                } else {
                    ShortStatusMessage(packetData)
                }
            } catch (ex: Exception) {
                null
            }
        }
    }
}
