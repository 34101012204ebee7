/*
 * Sets the highest zone number, so sendVehicleQuery accepts zones 1 to 450.
 */
package com.ralvirex.driverapp.businesslogic.taxidatasource

object Zones {
    const val MAX_ZONES = 450
}
