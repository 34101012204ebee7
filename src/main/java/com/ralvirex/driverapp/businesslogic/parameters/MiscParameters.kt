/*
 * Decides whether the driver phones the customer directly.
 */
package com.ralvirex.driverapp.businesslogic.parameters

import com.ralvirex.driverapp.businesslogic.devicesecurity.controllers.DeviceSecurityController

object MiscParameters {
    val phoneCustomerDirect: Boolean
        get() {
            // systemVersion 10 or above uses the controller's setting. Lower versions compare
            // VOICE_DIAL_MODE with 0, and since it is 0 this yields true.
            return if (DeviceSecurityController.systemVersion > 9) {
                DeviceSecurityController.phoneCustomerDirect
            } else VOICE_DIAL_MODE == 0.toByte()
        }
    private const val VOICE_DIAL_MODE = 0.toByte()
}
