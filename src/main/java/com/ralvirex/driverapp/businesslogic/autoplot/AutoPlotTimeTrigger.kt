/*
 * Fires when more than refreshTime has passed since the last refresh, restarting the clock on each
 * fire, reset or restart.
 */
package com.ralvirex.driverapp.businesslogic.autoplot

import com.ralvirex.driverapp.businesslogic.SystemTime
import com.ralvirex.driverapp.businesslogic.gps.models.AutoPlotPosition

class AutoPlotTimeTrigger(private val refreshTime: Long) : AutoPlotTrigger {

    private var lastRefreshTime: Long = SystemTime.now

    override fun check(position: AutoPlotPosition, validGps: Boolean, statusZone: Int): Boolean {
        // Strictly greater, so an elapsed time equal to refreshTime does not fire yet.
        if (SystemTime.now - lastRefreshTime > refreshTime) {
            restart()
            return true
        }
        return false
    }

    override fun reset(position: AutoPlotPosition) {
        restart()
    }

    override fun restart() {
        lastRefreshTime = SystemTime.now
    }
}
