/*
 * Parses a status packet into the inherited StatusMessage fields. readStatus reads the base status
 * first, then callsigns follow, then any extra info. In packets longer than 6 bytes, the next
 * byte's top bit decides its role. If the bit is set, the byte encodes the callsign lengths. If it
 * is clear, the byte is the first callsign byte, and fixed 3-byte callsigns are read. Any
 * exception is logged and swallowed, which leaves whatever fields were parsed before the failure.
 */
package com.ralvirex.driverapp.businesslogic.udp.models

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.datastructures.ByteReader

class ExtendedStatusMessage(packetData: ByteArray) : StatusMessage() {

	init {
		instantiate(packetData)
	}

	private fun instantiate(packetData: ByteArray) {
		try {
			// An empty packet leaves every field at its StatusMessage default.
			if(packetData.isEmpty()){
				return
			}
			val reader = ByteReader(packetData)
			readStatus(reader)
			// Packets of 6 bytes or fewer stop after the status fields, with no callsigns.
			if (packetData.size <= 6){
				return
			}
			val extended = reader.readUByte()
			if (extended.toInt() and STATUS_MESSAGE_EXTENDED_FLAG.toInt() != 0) {
				// Each length is 2 bits plus 2. For example, 0xB8 has the flag set; (0xB8 & 0x60)
				// >> 5 = 1, giving a vehicle callsign of 3 bytes, and (0xB8 & 0x18) >> 3 = 3,
				// giving a driver callsign of 5 bytes.
				var vehicleCallsignLength = (extended.toInt() and VEHICLE_CALLSIGN_MASK.toInt()) shr VEHICLE_CALLSIGN_SHIFT
				var driverCallsignLength = (extended.toInt() and DRIVER_CALLSIGN_MASK.toInt()) shr DRIVER_CALLSIGN_SHIFT
				// A 2-bit value of 0 means the callsign is absent, and its field is left
				// unchanged.
				if (vehicleCallsignLength > 0) {
					vehicleCallsignLength += 2
					vehicleCallsign = readCallsign(reader, vehicleCallsignLength)
				}

				if (driverCallsignLength > 0) {
					driverCallsignLength += 2
					driverCallsign = readCallsign(reader, driverCallsignLength)
				}
			} else {
				// Not an extended byte, step back so it is read as part of the callsign
				reader.pos = reader.pos - 1
				vehicleCallsign = readCallsign(reader, STANDARD_VEHICLE_CALLSIGN_LENGTH)
				driverCallsign = readCallsign(reader, STANDARD_DRIVER_CALLSIGN_LENGTH)
			}
			// Any bytes left after the callsigns are parsed as extra info.
			if(reader.hasRemaining){
				readExtraInfo(reader)
			}
		} catch (e: Exception) {
			AnalyticsController.log("ExtendedStatusMessage", "Failed to instantiate: ${e.message}")
		}

	}

	companion object {

		internal const val MINIMUM_PACKET_SIZE = 5
		internal const val STATUS_MESSAGE_EXTENDED_FLAG: Byte = 0x80.toByte()
		internal const val VEHICLE_CALLSIGN_MASK: Byte = 0x60.toByte()
		internal const val DRIVER_CALLSIGN_MASK: Byte = 0x18.toByte()
		internal const val VEHICLE_CALLSIGN_SHIFT = 0x05
		internal const val DRIVER_CALLSIGN_SHIFT = 0x03
		internal const val STANDARD_VEHICLE_CALLSIGN_LENGTH = 3
		internal const val STANDARD_DRIVER_CALLSIGN_LENGTH = 3

	}
}
