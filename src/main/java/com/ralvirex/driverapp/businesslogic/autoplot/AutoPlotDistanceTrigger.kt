/*
 * Fires an auto-plot once the vehicle has moved at least distance from the last plotted position,
 * ignoring readings without valid GPS.
 */
package com.ralvirex.driverapp.businesslogic.autoplot

import com.ralvirex.driverapp.businesslogic.gps.models.AutoPlotPosition
import com.ralvirex.driverapp.businesslogic.gps.utils.GeoUtility

class AutoPlotDistanceTrigger(val distance: Int) : AutoPlotTrigger {

    private var lastCoordinatesValid = false
    private var lastPosition = AutoPlotPosition()

    override fun restart() {
        super.restart()
        lastCoordinatesValid = false
    }

    /**
     * Moves the baseline without marking it valid, so the first valid check after a restart still
     * fires.
     */
    override fun reset(position: AutoPlotPosition) {
        lastPosition = position
    }

    override fun check(position: AutoPlotPosition, validGps: Boolean, statusZone: Int): Boolean {

        if (!validGps) {
            return false
        }

        // After a restart, the first valid fix fires at once and becomes the baseline.
        if (!lastCoordinatesValid) {
            lastCoordinatesValid = true
            lastPosition = position
            return true
        }
        val currentPosition = position

        val d = GeoUtility.getDistance(lastPosition, currentPosition)

        // The baseline moves only on firing, so small steps add up until the gap from it reaches
        // distance.
        if (d >= distance) {
            lastPosition = currentPosition
            return true
        }

        return false
    }
}
