/*
 * Checks that configuration security data was programmed for this device and has not been changed
 * since. uniqueDeviceId must be set first. validateConfigSecurityData compares the start of the
 * data with that id, then compares the two bytes after it with the CRC the caller supplies. It
 * returns the first check that fails.
 */
package com.ralvirex.driverapp.businesslogic.devicesecurity.services

object SecurityService {
    var uniqueDeviceId: ByteArray? = null

    const val ConfigSecurityDataSize = 33

    fun validateConfigSecurityData(securityData: ByteArray?, correctCrc: Int): ConfigSecurityError {
        if (securityData == null)
            return ConfigSecurityError.CseDeviceNotProgrammed
        // With no id set, a single zero byte is compared, so only data starting with 0 passes this
        // check.
        val deviceId = uniqueDeviceId ?: byteArrayOf(0)
        // The compared length is capped to leave two bytes for the CRC. For example, a 23-byte id
        // and 33-byte data compare 23 bytes and read the CRC from indices 23 and 24.
        val programmedDeviceId = securityData.copyOf(minOf(deviceId.size, securityData.size - 2))
        if (!programmedDeviceId.contentEquals(deviceId.copyOf(programmedDeviceId.size))) {
            return ConfigSecurityError.CseNotIntendedDevice
        } else if (correctCrc != (securityData[programmedDeviceId.size].toInt().and(255).shl(8).or(securityData[programmedDeviceId.size + 1].toInt().and(255)))) {
            return ConfigSecurityError.CseProgramModified
        }
        return ConfigSecurityError.CseNone
    }

    enum class ConfigSecurityError(value: Int) {
        CseNone(0),
        CseNotIntendedDevice(1),
        CseProgramModified(2),
        CseUnexpectedException(3),
        CseDeviceNotProgrammed(4),
        ActivationError(5)
    }
}
