/*
 * Fires when valid positions suggest a zone other than the current status zone on two checks.
 */
package com.ralvirex.driverapp.businesslogic.autoplot

import com.ralvirex.driverapp.businesslogic.gps.models.AutoPlotPosition

class AutoPlotProximityTrigger : AutoPlotTrigger {

    private var plotChangeCount = 0
    private val autoPlotChangeCount: Int = 2

    override fun restart() {
        super.restart()
    }

    override fun reset(position: AutoPlotPosition) {
        // nothing
    }

    override fun check(position: AutoPlotPosition, validGps: Boolean, statusZone: Int): Boolean {

        if (!validGps) {
            return false
        }

        val newZone = position.suggestedZone

        // A zero suggestedZone is ignored. The count is cleared only when firing, so the two
        // mismatches need not be consecutive.
        if (newZone != 0 && newZone != statusZone) {

            plotChangeCount++

            if (plotChangeCount >= autoPlotChangeCount) {
                plotChangeCount = 0
                return true
            }
        }

        return false
    }
}
