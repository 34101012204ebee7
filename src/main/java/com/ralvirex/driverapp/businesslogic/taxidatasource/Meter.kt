/*
 * Exposes meter state and actions as thin wrappers that pass every read, write and call to
 * XamarinController; the object stores no value of its own.
 */
package com.ralvirex.driverapp.businesslogic.taxidatasource

import com.ralvirex.driverapp.businesslogic.base.controllers.XamarinController
import com.ralvirex.driverapp.businesslogic.mdtstatus.controllers.MdtStatusController
import com.ralvirex.driverapp.businesslogic.parameters.MeterParameters

object Meter {

    val meterActive: Boolean
        get() = XamarinController.isMeterActive()

    var disableMeterByMessage: Boolean
        get() = XamarinController.isMeterDisabledByMessage()
        set(value) {
            XamarinController.setMeterDisableByMessage(value)
        }

    var startMeterWhenPickedUp: Boolean
        get() = XamarinController.getStartMeterWhenPickedUp()
        set(value) {
            XamarinController.setStartMeterWhenPickedUp(value)
        }

    /**
     * Runs only after the MDT status is initialised and a meter or fare calculator is in use, and
     * passes the current busy flag.
     */
    fun updateMeterSurge() {
        if (MdtStatusController.status.initialised && MeterParameters.usingMeterOrFareCalculator) {
            XamarinController.updateMeterSurge(MdtStatusController.status.busy)
        }
    }

    fun hireMeter() {
        XamarinController.hireMeter()
    }
}
