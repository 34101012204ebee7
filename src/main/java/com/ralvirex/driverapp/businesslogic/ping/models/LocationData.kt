package com.ralvirex.driverapp.businesslogic.ping.models

import com.ralvirex.driverapp.businesslogic.SystemTime
import com.ralvirex.driverapp.businesslogic.gps.models.AutoPlotPosition
import com.ralvirex.driverapp.businesslogic.gps.models.LocationHolder
import com.ralvirex.driverapp.businesslogic.gps.utils.GeoUtility
import com.ralvirex.driverapp.businesslogic.gps.utils.distanceTo

data class LocationData (
    /**
     * Status of last GPS fix that this location is based upon
     */
    var status: GpsStatus,

    /**
     * The UTC timestamp of the time of this location data
     */
    var time: Long, // utc

    /**
     * Latitude in Milli-Arcseconds
     */
    var latitude: Int,

    /**
     * Longitude in Milli-Arcseconds
     */
    var longitude: Int,

    /**
     * Heading as a byte value
     */
    var heading: Byte,

    /**
     * Speed in Knots
     */
    var speed: Byte,

    /**
     * Accuracy of the GPS fix
     */
    var accuracy: Float
) {
    /**
     * A GPS fix outranks an estimated fix. Speed is clamped to 0..255 before toByte, so 200 knots
     * is stored as the signed byte -56.
     */
    constructor(position: AutoPlotPosition): this (
        status = when {
            position.haveGpsFix -> GpsStatus.Fix3D
            position.haveFix -> GpsStatus.EstimatedFix
            else -> GpsStatus.NoFix
        },
        time = position.utcTime,
        latitude = position.latitudeMilliArcSeconds,
        longitude = position.longitudeMilliArcSeconds,
        heading = position.byteHeading.toByte(),
        speed = position.speedInKnots.toInt().coerceIn(0, 255).toByte(),
        accuracy = position.accuracy
    )
    /**
     * Computed once at construction, so later changes to time do not update it. copy() recomputes
     * it from the copied time.
     */
    val timeOfDay = SystemTime.secondsFromUTCDayStart(time)

    enum class GpsStatus (val byte: Byte) {
        NoFix(1),
        Fix3D(3),
        EstimatedFix(4)
    }

    /**
     * Both points are converted from milli-arcseconds to degrees before measuring.
     */
    fun distanceTo (other: LocationData) = LocationHolder(
            GeoUtility.milliArcSecondsToDegrees(other.latitude),
            GeoUtility.milliArcSecondsToDegrees(other.longitude)
        ).distanceTo(
        LocationHolder(
            GeoUtility.milliArcSecondsToDegrees(latitude),
            GeoUtility.milliArcSecondsToDegrees(longitude)
        )
    )
}
