/*
 * Fix quality levels without numeric codes: unknown, estimated or satellite.
 */
package com.ralvirex.driverapp.businesslogic.gps.models

enum class GpsState {
    UNKNOWN,
    ESTIMATED_FIX,
    SATELLITE_FIX
}
