/*
 * Holds a position as whole milli-arcseconds and converts each axis to degrees on demand through
 * GeoUtility. The origin (0,0) serves as the invalid marker.
 */
package com.ralvirex.driverapp.businesslogic.gps.models

import com.ralvirex.driverapp.businesslogic.gps.utils.GeoUtility
import kotlinx.serialization.Serializable

@Serializable
data class MapPoint(
    val latitudeMilliArcSeconds: Int,
    val longitudeMilliArcSeconds: Int,
) {
    val latitudeDegrees: Double
        get() = GeoUtility.milliArcSecondsToDegrees(latitudeMilliArcSeconds)
    val longitudeDegrees: Double
        get() = GeoUtility.milliArcSecondsToDegrees(longitudeMilliArcSeconds)

    /**
     * Only the exact origin is invalid, so a point on the equator or the prime meridian still
     * counts as valid.
     */
    val isValid: Boolean
        get() = latitudeMilliArcSeconds != 0 || longitudeMilliArcSeconds != 0

    companion object {
        val Invalid = MapPoint(0, 0)
    }
}
