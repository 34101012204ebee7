/*
 * Fires when GPS has stayed invalid for longer than invalidTime since the last valid reading, then
 * restarts the wait so it can fire again after another full period.
 */
package com.ralvirex.driverapp.businesslogic.autoplot

import com.ralvirex.driverapp.businesslogic.SystemTime
import com.ralvirex.driverapp.businesslogic.gps.models.AutoPlotPosition

class AutoPlotInvalidGpsTrigger(private val invalidTime: Long) : AutoPlotTrigger {
    private var lastValidTime = SystemTime.now

    override fun restart() {
        super.restart()
    }

    override fun reset(position: AutoPlotPosition) {
        lastValidTime = SystemTime.now
    }

    override fun check(position: AutoPlotPosition, validGps: Boolean, statusZone: Int): Boolean {
        if (validGps) {
            lastValidTime = SystemTime.now
        } else if (SystemTime.now - lastValidTime > invalidTime) {
            lastValidTime = SystemTime.now
            return true
        }
        return false
    }
}
