/*
 * Holds one GPS position and packs it into byte messages: createMessage writes the full 18-byte
 * record, and createInvalidMessage writes only the 2-byte status. Both take their status word from
 * rxStatus, which maps state onto AutoPlotRxStatus values.
 */
package com.ralvirex.driverapp.businesslogic.gps.models

import com.ralvirex.driverapp.businesslogic.utils.writeInt
import com.ralvirex.driverapp.businesslogic.utils.writeShort

data class AutoPlotPosition(
    var utcTime: Long = 0,
    var state: ExpandedGpsState = ExpandedGpsState.Undefined,
    var latitudeDegrees: Double = 0.0,
    var longitudeDegrees: Double = 0.0,
    var latitudeMilliArcSeconds: Int = 0,
    var longitudeMilliArcSeconds: Int = 0,
    var speed: Float = 0f, // in metres per second
    var accuracy: Float = 0f,
    var headingDegrees: Double = 0.0,
    var suggestedZone: Int = 0
) {
    val timeValid: Boolean get() = utcTime > 0

    val haveGpsFix: Boolean get() = state == ExpandedGpsState.SatelliteFix3D

    /**
     * Enum comparison follows declaration order, so EstimatedFix and every ExpandedGpsState
     * declared after it count as a fix.
     */
    val haveFix: Boolean get() = state >= ExpandedGpsState.EstimatedFix

    /**
     * For example, 1.5 m/s gives 150.0, which createMessage truncates to 150.
     */
    val speedInCmPerSecond get() = speed * 100

    val speedInKnots get() = speed * METRES_PER_SECOND_TO_KNOTS

    /**
     * Tenths of a degree, truncated toward zero: 123.45 degrees gives 1234.
     */
    val shortHeading get() = (headingDegrees * 10).toInt()

    /**
     * Two-degree units, so 0 to 359 degrees gives 0 to 179.
     */
    val byteHeading get() = (headingDegrees / 2).toInt()

    fun toMapPoint() = MapPoint(latitudeMilliArcSeconds, longitudeMilliArcSeconds)

    fun createMessage(): ByteArray {
        val bytes = mutableListOf<Byte>()
        val rxStatus = rxStatus

        // 4 bytes latitude in mas
        bytes.writeInt(latitudeMilliArcSeconds)

        // 4 bytes longitude in mas
        bytes.writeInt(longitudeMilliArcSeconds)

        // 2 bytes position rx status
        bytes.writeShort(rxStatus)

        // 2 bytes integrity (ignore for now)
        bytes.writeShort(0)

        // 2 bytes speed (in cm/s)
        bytes.writeShort(speedInCmPerSecond.toInt())

        // 2 bytes heading (in units of 0.1 deg)
        bytes.writeShort(shortHeading)

        // 2 bytes suggested zone
        bytes.writeShort(suggestedZone)

        return bytes.toByteArray()
    }

    fun createInvalidMessage(): ByteArray {
        // 2-byte position rx status
        val rxStatus = rxStatus

        return mutableListOf<Byte>().also { bytes ->
            bytes.add((rxStatus ushr 8).toByte())
            bytes.add(rxStatus.toByte())
        }.toByteArray()
    }

    private val rxStatus: Int
        get() = when (state) {
            // Only three statuses come out of this mapping; any other state, including Undefined,
            // reports NoFix.
            ExpandedGpsState.SatelliteFix3D -> AutoPlotRxStatus.ThreeDimensional.value
            ExpandedGpsState.EstimatedFix -> AutoPlotRxStatus.EstimatedFix.value
            else -> AutoPlotRxStatus.NoFix.value
        }

    companion object {
        private const val METRES_PER_SECOND_TO_KNOTS = 1.943844494
    }
}
