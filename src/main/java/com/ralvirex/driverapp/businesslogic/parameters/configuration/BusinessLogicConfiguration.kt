/*
 * Process-wide configuration kept in a singleton: password hashes, software version, comms
 * security level, and a validity flag combining a private security-error state with device
 * activation.
 */
package com.ralvirex.driverapp.businesslogic.parameters.configuration

import com.ralvirex.driverapp.businesslogic.devicesecurity.controllers.DeviceSecurityController
import com.ralvirex.driverapp.businesslogic.devicesecurity.services.SecurityService
import com.ralvirex.driverapp.businesslogic.parameters.MapParameters
import java.security.MessageDigest
import java.security.SecureRandom

object BusinessLogicConfiguration {
    @JvmField
    var purposedPasswordHash : String? = null
    @JvmField
    var passwordHash : String? = null

    /**
     * Drawn once per process and fed to the digest before the password, so equal passwords give
     * equal hashes only within the same run.
     */
    private val passwordSalt = ByteArray(16).also { SecureRandom().nextBytes(it) }

    /** The password's SHA-256 with this run's random salt, the form the password hashes above keep. */
    @JvmStatic
    fun hashPassword(password: String): String =
        MessageDigest.getInstance("SHA-256").run { update(passwordSalt); digest(password.toByteArray()) }.joinToString("") { "%02x".format(it) }

    val mapParameters = MapParameters

    @JvmField
    var softwareVersion = ""
    var commsSecurityLevel : Byte = 0

    private var configSecurityError = SecurityService.ConfigSecurityError.CseNone

    /**
     * Re-evaluated on every read; true only with no recorded config security error and activation
     * complete.
     */
    val isConfigurationValid get() = configSecurityError == SecurityService.ConfigSecurityError.CseNone && DeviceSecurityController.activationComplete

}
