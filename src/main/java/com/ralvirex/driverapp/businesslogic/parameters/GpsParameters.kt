/*
 * GPS settings, mostly fixed constants. The one exception is the location mode, which is read live
 * from DeviceSecurityController.
 */
package com.ralvirex.driverapp.businesslogic.parameters

import com.ralvirex.driverapp.businesslogic.devicesecurity.controllers.DeviceSecurityController
import com.ralvirex.driverapp.businesslogic.gps.models.LocationMode

object GpsParameters {
    const val LOCATION_MODE = 0
    const val WAIT_FIX_BEFORE_GSM_POWER_ON = 0
    const val MINIMUM_2D_SPEED = 200
    const val GPS_PERSIST_TIME = 60
    const val MaximumDop = 999
    const val APPEND_GPS_TO_FARE = true
    const val APPEND_GPS_TO_COMMAND = true
    const val APPEND_GPS_TO_PLOT = true

    /**
     * The override applies only when both conditions hold. For example, override on with
     * systemVersion 6 uses the controller's mode, while systemVersion 5 falls back to Default.
     */
    val locationMode: LocationMode
        get() = if (DeviceSecurityController.overrideVehicleParameters && DeviceSecurityController.systemVersion > 5)
            DeviceSecurityController.locationMode else LocationMode.Default
}
