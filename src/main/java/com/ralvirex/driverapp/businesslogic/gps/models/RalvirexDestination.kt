/*
 * Holds a serializable destination with street, zone and coordinates in milli-arc-seconds, and
 * looks up the zone name when each instance is built. It can encode itself as a binary message or
 * format a readable address.
 */
package com.ralvirex.driverapp.businesslogic.gps.models

import com.ralvirex.driverapp.businesslogic.base.controllers.XamarinController
import com.ralvirex.driverapp.businesslogic.locale.controllers.EncodingController
import com.ralvirex.driverapp.businesslogic.utils.writeInt
import com.ralvirex.driverapp.businesslogic.utils.writeShort
import kotlinx.serialization.Serializable

private const val MAX_STREET_LENGTH = 50

@Serializable
data class RalvirexDestination(
    val street: String,
    val zone: Int,
    val latitudeMilliArcSeconds: Int,
    val longitudeMilliArcSeconds: Int
) {

    var zoneName: String?
        private set

    // Always resolved from the zone, also after deserialization.
    init {
        zoneName = XamarinController.getZoneName(zone)
    }

    val mapPoint: MapPoint = MapPoint(latitudeMilliArcSeconds, longitudeMilliArcSeconds)

    fun buildMessage(): ByteArray {
        val bytes = mutableListOf<Byte>()
        val streetAsBytes = EncodingController.getBytes(street).take(MAX_STREET_LENGTH)

        // Street byte length in the upper bits, zone in the lower 9 bits.
        val streetLengthAndZone = (streetAsBytes.size shl 9) or (zone and 0x1FF)
        // Example: a 50-byte street in zone 12 packs to (50 shl 9) or 12 = 25612; zones above 511
        // lose their upper bits to the mask.
        bytes.writeShort(streetLengthAndZone)
        bytes.writeInt(latitudeMilliArcSeconds)
        bytes.writeInt(longitudeMilliArcSeconds)
        // Street bytes come after the fixed fields, since their count is already packed into the
        // leading short.
        bytes.addAll(streetAsBytes)
        return bytes.toByteArray()
    }

    /**
     * Gives the street, then the zone name; if the street is blank, gives the zone name, then the
     * zone number. Parts are joined by commas, so a blank street in unnamed zone 7 gives "7".
     */
    fun getAddress(): String {
        val mutableList = mutableListOf<String?>()
        if (street.isNotBlank()) {
            mutableList.add(street)

            if (!zoneName.isNullOrBlank()) {
                mutableList.add(zoneName)
            }
        } else {
            if (!zoneName.isNullOrBlank()) {
                mutableList.add(zoneName)
            }

            mutableList.add(zone.toString())
        }

        return mutableList.joinToString(", ")
    }

}
