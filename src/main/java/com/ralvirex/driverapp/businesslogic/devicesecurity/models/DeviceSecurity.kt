/*
 * Holds a device's serializable security and connection state: lock level, current and required
 * program, web API and system comms settings, and a logging bitmask. Computed properties turn
 * these fields into UI permissions, logging switches and activation status, and indexed access
 * maps SecurityParam numeric ids to fields.
 */
package com.ralvirex.driverapp.businesslogic.devicesecurity.models

import com.ralvirex.driverapp.businesslogic.base.models.CountryCode
import com.ralvirex.driverapp.businesslogic.network.models.EndPointSettings
import kotlinx.serialization.Serializable
import kotlin.experimental.and

@Serializable
class DeviceSecurity {

    /**
     * Each constant carries the numeric id that the indexed set and get operators match against.
     */
    enum class SecurityParam(val value: Int) {
        DeviceLockLevel(1),
        AuthenticationSessionId(2),
        AuthenticationKey(3),
        DeviceStamp(4),
    }

    var deviceLockLevel: UInt = 0u
    var deviceStamp: UInt = 0u
    var currentProgramId: Long = 0
    var currentProgramVersion: Int = 0
    var requiredProgramId: Long = 0
    var requiredProgramVersion: Int = 0
    var cloudAppMdtId: UShort = 0u
    var isActivated: Boolean = false
    var systemSettings: SystemSettings = SystemSettings()
    var webApiHost: String = ""
    var webApiPort: Int = 0
    var webApiHttps: Boolean = false
    var systemId: UShort = 0u
    var tcpSystemComms: Boolean = false
    var country: CountryCode = CountryCode.NotSet
    var commsSecurityLevel: Byte = 0
    var logging: Byte = 0
    var endPointSettings: EndPointSettings = EndPointSettings()

    /**
     * Valid needs a positive id plus either a positive version or a nonzero systemId; for example
     * id 7, version 0, systemId 3 is valid.
     */
    val requiredProgramValid: Boolean
        get() = requiredProgramId > 0 && (requiredProgramVersion > 0 || systemId != 0u.toUShort())

    val programUpToDate: Boolean
        get() = requiredProgramValid && currentProgramId == requiredProgramId &&
                currentProgramVersion == requiredProgramVersion


    /**
     * Only the DeviceLockLevel id is stored, and other ids are ignored; value.toUInt() throws
     * NumberFormatException on text that is not an unsigned number.
     */
    operator fun set(id: Int, value: String) {
        if (id == SecurityParam.DeviceLockLevel.value) {
            deviceLockLevel = value.toUInt()
        }
    }

    operator fun get(id: Int): String {

        // Throws NoSuchElementException when id matches no SecurityParam value.
        val param = SecurityParam.entries.first { p -> p.value == id }

        val result: String = ""
        when (param) {
            SecurityParam.DeviceLockLevel -> {

            }

            else -> {

            }
        }
        return result
    }

    /**
     * Lock level thresholds: 0 allows everything; 1 to 8 lock flagged parameters and block
     * password and terminal id changes but still allow editing and config pulse; 9 or more blocks
     * all of these.
     */
    val flaggedParametersLockedFromUI: Boolean
        get() = (deviceLockLevel > 0u)

    val userPasswordChangeAllowedFromUI: Boolean
        get() = (deviceLockLevel < 1u)

    val terminalIdChangeAllowedFromUI: Boolean
        get() = (deviceLockLevel < 1u)

    val editParametersAllowedFromUI: Boolean
        get() = (deviceLockLevel < 9u)

    val configPulseAllowedFromUI: Boolean
        get() = (deviceLockLevel < 9u)

    /**
     * Logging is a bitmask where bit 1 is comms, bit 2 verbose and bit 4 rd; for example 5 enables
     * comms and rd logging but not verbose.
     */
    val commsLoggingEnabled: Boolean
        get() = ((logging and 1) != 0.toByte())

    val verboseLogging: Boolean
        get() = ((logging and 2) != 0.toByte())

    val rdLoggingEnabled: Boolean
        get() = ((logging and 4) != 0.toByte())

    /**
     * With no required program this is false even if isActivated is set. An up-to-date program
     * counts as complete, and otherwise the stored flag decides.
     */
    val activationComplete: Boolean
        get() {
            return when {
                requiredProgramId == 0.toLong() -> {
                    false
                }

                programUpToDate -> {
                    true
                }

                else -> {
                    isActivated
                }
            }
        }


    /**
     * Prints the derived activationComplete rather than the raw isActivated, and prints the byte
     * fields as ints.
     */
    override fun toString(): String {
        return "DeviceSecurity(" +
                "deviceLockLevel=$deviceLockLevel, " +
                "deviceStamp=$deviceStamp, " +
                "currentProgramId=$currentProgramId, " +
                "currentProgramVersion=$currentProgramVersion, " +
                "requiredProgramId=$requiredProgramId, " +
                "requiredProgramVersion=$requiredProgramVersion, " +
                "cloudAppMdtId=$cloudAppMdtId, " +
                "activationComplete=$activationComplete, " +
                "systemSettings=$systemSettings, " +
                "webApiHost=$webApiHost, " +
                "webApiPort=$webApiPort, " +
                "webApiHttps=$webApiHttps, " +
                "systemId=$systemId, " +
                "tcpSystemComms=$tcpSystemComms, " +
                "country=$country, " +
                "commsSecurityLevel=${commsSecurityLevel.toInt()}, " +
                "logging=${logging.toInt()}, " +
                "endPointSettings=$endPointSettings)"
    }


}
