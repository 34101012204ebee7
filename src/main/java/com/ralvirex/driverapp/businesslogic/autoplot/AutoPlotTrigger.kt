/*
 * Contract for auto-plot triggers: check says whether to plot now, reset rebaselines on a
 * position, restart is optional.
 */
package com.ralvirex.driverapp.businesslogic.autoplot

import com.ralvirex.driverapp.businesslogic.gps.models.AutoPlotPosition

interface AutoPlotTrigger {

    fun restart() {
        /* optional */
    }

    fun reset(position: AutoPlotPosition)

    fun check(position: AutoPlotPosition, validGps: Boolean, statusZone: Int): Boolean
}
