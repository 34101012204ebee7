/*
 * Fix quality levels, each carrying a numeric code from zero.
 */
package com.ralvirex.driverapp.businesslogic.gps.models

enum class ExpandedGpsState(val value: Int) {
    Undefined(0), EstimatedFix(1), SatelliteFix3D(2)
}
