/*
 * Decodes a start-up packet whose second byte is a bit mask naming which optional fields follow.
 * The init block parses once and fills the privately set properties, and any field the mask omits
 * keeps its default. Present fields are read in a fixed order, each one advancing a shared index,
 * so every field's position depends on the whole mask.
 */
package com.ralvirex.driverapp.businesslogic.udp.models

import com.ralvirex.driverapp.businesslogic.devicesecurity.controllers.DeviceSecurityController
import com.ralvirex.driverapp.businesslogic.devicesecurity.models.SystemSettings

class StartUpMessage(private val packet: ByteArray) {

    var timetableClass: Byte = 0
        private set

    var meterEmulation: Boolean = false
        private set

    private var customModes = 0

    val selectDestination: SelectDestinationMode
        get() {
            // Matches the low two bits of customModes against the enum values; for example,
            // customModes 0x181 gives 1, which is Flag1.
            return SelectDestinationMode.values().firstOrNull { it.value == (customModes and CUSTOM_MODE_MASK_SELECT_DESTINATION) }
                ?: SelectDestinationMode.Unknown
        }

    var compressedCommandHeading: Boolean = false
        private set

    var systemSettings: SystemSettings = SystemSettings()
        private set

    enum class StartUpBitMask(val value: Byte) {
        JobCategoryMask((1 shl 1).toByte()),
        TimetableClass((1 shl 2).toByte()),
        MeterEmulation((1 shl 3).toByte()),
        CustomModes((1 shl 4).toByte()),
        Settings((1 shl 5).toByte()),
        CoreSettings((1 shl 6).toByte()),
        Spare7((1 shl 7).toByte());

        companion object {
            fun getAll(mask: Byte): List<StartUpBitMask> {
                // Bit 0 has no entry and is ignored; a mask of 0x14 yields TimetableClass and
                // CustomModes.
                return values().filter { (mask.toInt() and it.value.toInt()) != 0 }
            }
        }
    }

    enum class SelectDestinationMode(val value: Int) {
        Unknown(0),
        Flag1(1),
        Flag2(2),
        Flag3(3)
    }

    init {
        createClass()
    }

    private fun createClass() {
        if (packet.size < 2) {
            return
        }

        // Byte 0 is not read; if no recognised bit is set, every property stays at its default.
        val expectedAttributes = StartUpBitMask.getAll(packet[1])
        if (expectedAttributes.isEmpty()) {
            return
        }

        // Meter emulation is carried by the mask bit alone and takes no payload byte.
        if (expectedAttributes.contains(StartUpBitMask.MeterEmulation)) {
            meterEmulation = true
        }

        // Fields start at byte 2 in mask-bit order; the job category byte is skipped without being
        // stored.
        var index = 2
        if (expectedAttributes.contains(StartUpBitMask.JobCategoryMask)) {
            index++
        }

        if (expectedAttributes.contains(StartUpBitMask.TimetableClass)) {
            timetableClass = packet[index++]
        }

        if (expectedAttributes.contains(StartUpBitMask.CustomModes)) {
            // Masking with 0xFF keeps the first byte unsigned; bytes 0x81 then 0x01 combine to
            // 0x181.
            customModes = packet[index++].toInt() and 0xFF

            //top bit defines if there are more
            if ((customModes and 0x80) != 0) {
                customModes = customModes or (packet[index++].toInt() shl 8)
            }
        }

        if (expectedAttributes.contains(StartUpBitMask.Settings)) {
            // Every byte after the earlier fields goes to the settings reader, so settings must
            // come last.
            systemSettings = DeviceSecurityController.readSystemSettings(packet.drop(index).toByteArray())
            compressedCommandHeading = true
        }
    }

    companion object {
        const val CUSTOM_MODE_MASK_SELECT_DESTINATION = 3
        const val CUSTOM_MODE_FLAG_STREET_PICKUP_DISABLED = 1 shl 3
        const val CUSTOM_MODE_FLAG_VEHICLE_QUERY = 1 shl 2
        const val CUSTOM_MODE_FLAG_EMERGENCY_DISABLED = 1 shl 4
        const val CUSTOM_MODE_FLAG_RECOVER_DISABLED = 1 shl 5
        const val CUSTOM_MODE_FLAG_FARE_DISABLED = 1 shl 6
        const val CUSTOM_MODE_FLAG_EXTENDED = 1 shl 7
        const val CUSTOM_MODE_FLAG_PHONE_CUSTOMER = 1 shl 8
    }
}
