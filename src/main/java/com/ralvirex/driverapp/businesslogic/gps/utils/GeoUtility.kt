package com.ralvirex.driverapp.businesslogic.gps.utils

import com.ralvirex.driverapp.businesslogic.gps.models.AutoPlotPosition
import com.ralvirex.driverapp.businesslogic.gps.models.LocationHolder
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

object GeoUtility {
    /** a milli-arcsecond is 1/3,600,000 of a degree  */
    private const val MilliArcSecondsPerDegree = 3600000.0
    private const val DegreesPerMilliArcSecond = 1.0 / MilliArcSecondsPerDegree
    private const val Pi = 3.141592654
    private const val MIN_DELTA_LATITUDE = .0004492 // degrees, about 50m

    // Mean earth radius (6371km) in centimetres
    private const val EARTH_RADIUS = 637100000

    const val METRES_PER_MILE = 1609.344
    /**
     * Divides the centimetre distance by 100, so the result is in metres.
     */
    fun getDistance(start: AutoPlotPosition, end: AutoPlotPosition): Double {
        return greatCircleDistance(
            start.latitudeDegrees,
            start.longitudeDegrees,
            end.latitudeDegrees,
            end.longitudeDegrees
        ).toDouble() / 100.0
    }

    /**
     * Uses the spherical law of cosines on a sphere of radius EARTH_RADIUS; the centimetre result
     * is truncated to a whole number.
     */
    fun greatCircleDistance(
        latitude1: Double,
        longitude1: Double,
        latitude2: Double,
        longitude2: Double
    ): ULong {
        val phi1 = degreesToRadians(latitude1)
        val lambda1 = degreesToRadians(longitude1)
        val phi2 = degreesToRadians(latitude2)
        val lambda2 = degreesToRadians(longitude2)
        // Great Circle Distance in centimetres
        return (EARTH_RADIUS * acos(
            cos(phi1) * cos(lambda1) * cos(phi2) * cos(lambda2) +
                    cos(phi1) * sin(lambda1) * cos(phi2) * sin(lambda2) +
                    sin(phi1) * sin(phi2)
        )).toULong()
    }

    /** Degrees to milli arc seconds  */
    @JvmStatic
    fun degreesToMilliArcSeconds(degrees: Double): Int {
        // toInt truncates toward zero, dropping fractions of a milli-arcsecond; 1.5 degrees gives
        // 5,400,000, and 180 degrees gives 648,000,000, within Int range.
        return (degrees * MilliArcSecondsPerDegree).toInt()
    }

    /** Milli-arc seconds to degrees  */
    @JvmStatic
    fun milliArcSecondsToDegrees(milliArcSeconds: Int): Double {
        // Inverse of degreesToMilliArcSeconds apart from that truncation: 5,400,000 gives 1.5.
        return milliArcSeconds * DegreesPerMilliArcSecond
    }

    fun degreesToRadians(degrees: Double): Double {
        return degrees * (Pi / 180.0)
    }

    fun radiansToDegrees(radians: Double): Double {
        return radians * (180.0 / Pi)
    }

    /** Is this position "close enough" to the other position to be the same, for "practical purposes"  */
    fun LocationHolder.isSame(other: LocationHolder): Boolean {
        // Simple lat/long check, approximating the Great Circle distance
        return abs(latitude - other.latitude) <= MIN_DELTA_LATITUDE//lat difference < 50m
                && abs(longitude - other.longitude) <= MIN_DELTA_LATITUDE
    }

    /** Number of centimetres in a tenth of a mile  */
    const val CENTIMETRES_PER_TENTH_MILE = 16093.44

    /** Number of centimetres in a tenth of a kilometre  */
    const val CENTIMETRES_PER_TENTH_KILOMETRE = 1.0 * 100000.0 / 10.0

    /** Turn centimetres into a count of tenths of miles, or alternatively tenths of kilometres  */
    fun distanceToTenths(centimetres: ULong, usingMiles: Boolean): Int {
        val perTenth: Double = if (usingMiles) CENTIMETRES_PER_TENTH_MILE else CENTIMETRES_PER_TENTH_KILOMETRE
        // floor rounds down to whole tenths: 25,000 cm in miles is 25000 / 16093.44 ≈ 1.55, giving
        // 1; in kilometres 25000 / 10000 = 2.5, giving 2.
        return floor(centimetres.toDouble() / perTenth).toInt()
    }

    /** Number of metres in a kilometre  */
    const val METRES_PER_KILOMETRE = 1000.0
}
