package com.ralvirex.driverapp.businesslogic.parameters.configuration

import com.ralvirex.driverapp.businesslogic.devicesecurity.controllers.DeviceSecurityController
import com.ralvirex.driverapp.businesslogic.devicesecurity.services.SecurityService
import com.ralvirex.driverapp.businesslogic.parameters.MapParameters

object BusinessLogicConfiguration {
    @JvmField
    var purposedPasswordHash : Int? = null
    @JvmField
    var passwordHash : Int? = null

    val mapParameters = MapParameters

    @JvmField
    var softwareVersion = ""
    var commsSecurityLevel : Byte = 0

    private var configSecurityError = SecurityService.ConfigSecurityError.CseNone

    /**
     * Both conditions must hold: a config security error or unfinished device activation each
     * makes the configuration invalid.
     */
    val isConfigurationValid get() = configSecurityError == SecurityService.ConfigSecurityError.CseNone && DeviceSecurityController.activationComplete

}
