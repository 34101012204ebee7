/*
 * Derives and caches the identity this device reports: a hardware name, two fingerprint strings, a
 * device UUID and a 23-byte security id. The security id is built lazily from deviceUuid on its
 * first read and then kept. setDeviceFingerprint must therefore run before that first read.
 * Otherwise a random deviceUuid is generated, and a later fingerprint call does not refresh the
 * cached id.
 */
package com.ralvirex.driverapp.businesslogic.device

import android.os.Build
import com.ralvirex.driverapp.businesslogic.base.services.CrcService
import com.ralvirex.driverapp.businesslogic.randomUUID
import kotlin.experimental.xor

const val SecurityUniqueIdBytesSize = 20

object CoreDevice {
    val terminalType: Byte = 14

    var hardwareUniqueId: String = ""
        get() = field.ifEmpty { (Build.MANUFACTURER + " " + Build.MODEL).trim() }

    var deviceUuid = byteArrayOf()
    /**
     * Cached after the first non-empty computation; assign an empty array to force it to be
     * rebuilt from the current deviceUuid.
     */
    var securityUniqueId: ByteArray = byteArrayOf()
        get() = if (field.isEmpty()) initializeSecurityUniqueId().also { field = it } else field

    var serial: String = ""
    var imei: String = ""

    val onExternalPower = true

    fun setDeviceFingerprint(fingerprint1: String, fingerprint2: String, deviceGuid: ByteArray) {
        this.serial = fingerprint1
        this.imei = fingerprint2
        this.deviceUuid = deviceGuid
    }

    /**
     * Lays out 20 id bytes, then terminalType, then the big-endian CRC-16 of those 21 bytes, for
     * 23 bytes in all. deviceUuid bytes past position 19 are dropped. Positions past its end
     * repeat the running hash h before it advances. With 18 uuid bytes, position 18 gets h (the
     * XOR of all 18), and position 19 gets (h*23+18) truncated to a byte.
     */
    private fun initializeSecurityUniqueId(): ByteArray {
        if (deviceUuid.isEmpty()) {
            deviceUuid = randomUUID().replace("-", "").toByteArray().let { uuid ->
                ByteArray(uuid.size + 2).apply {
                    this[0] = 0xC0.toByte()
                    this[1] = 0xD8.toByte()
                    uuid.copyInto(this, 2)
                }
            }
        }
        var hashByte: Byte = 0
        val deviceUniqueBytes = mutableListOf<Byte>()

        // Missing uuid bytes are padded with a running hash of the previous bytes
        for (i in 0 until SecurityUniqueIdBytesSize) {
            val deviceUuidByte: Byte? = deviceUuid.getOrNull(i)
            hashByte = if (deviceUuidByte != null) {
                hashByte.xor(deviceUuidByte)
                    .also { deviceUniqueBytes.add(deviceUuidByte) }
            } else {
                (hashByte * 23 + i).toByte()
                    .also { deviceUniqueBytes.add(hashByte) }
            }
        }
        deviceUniqueBytes.add(terminalType)

        val crc = CrcService.calculateCrc16(deviceUniqueBytes.toByteArray())
        deviceUniqueBytes.add((crc.shr(8)).toByte())
        deviceUniqueBytes.add((crc.and(255)).toByte())

        return deviceUniqueBytes.toByteArray()
    }
}
