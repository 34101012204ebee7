/*
 * Decodes a meter tariff record whose first byte is a bit mask of the optional fields that follow.
 * Each field that is present is then read from a single ByteReader in ascending bit order, so the
 * reads must keep that order. Empty data leaves every property at zero, and the properties are set
 * only during construction.
 */
package com.ralvirex.driverapp.businesslogic.jobhistory.models

import com.ralvirex.driverapp.businesslogic.base.datastructures.ByteReader
import kotlin.experimental.and
import kotlinx.serialization.Serializable

/*
* Information about job meter tariff, decoded from its raw data
* */

@Serializable
class JobMeterInfo(
    val data : ByteArray
)
{
    /**
     * Each entry is one bit of the leading flag byte. get matches the whole byte exactly, so a
     * byte with several bits set, or with none, maps to Unknown.
     */
    enum class MeterTariffField(val value : Byte) {
        SurgePercentage(0x01), RoundUpTo(0x02), GhostTariffId(0x04),
        GhostExtras(0x08), FreeWaitingTime(0x10), SurgeAmount(0x20), Unknown(0);
        companion object {
            fun get(value: Byte) = values().firstOrNull { it.value == value } ?: Unknown
        }
    }

    /**
     * Any field whose flag bit is clear keeps its zero default.
     */
    var surgePercentage = 0.0f
        private set
    var surgeAmount : ULong = 0u
        private set
    var roundUpTo = 0
        private set
    var ghostTariffID : ULong = 0u
        private set
    var ghostExtras : ULong = 0u
        private set
    var freeWaitingTime : ULong = 0u
        private set

    init {
        if (data.isNotEmpty()) {
            val reader = ByteReader(data)
            // Bit mask of the MeterTariffField values present in the data
            val fields = reader.readUByte()

            val tariffField = MeterTariffField.get(fields.toByte())

            // A field whose bit is clear consumes no bytes, so every later field is read from an
            // earlier offset.
            if ((fields.toByte() and MeterTariffField.SurgePercentage.value) != 0.toByte())
                surgePercentage = reader.readFloat()

            if ((fields.toByte() and MeterTariffField.RoundUpTo.value) != 0.toByte())
            {
                // Low two bits hold a power of ten applied to the remaining value
                val roundVal = reader.readShort()
                // For example, roundVal 21 is binary 10101: power is 21 and 3, which is 1, and the
                // base is 21 shr 2, which is 5, so roundUpTo becomes 50.
                val power = (roundVal.toInt() and 0x03)
                roundUpTo = (roundVal.toInt() shr 2)

                for (i in 0 until power) {
                    roundUpTo *= 10
                }
            }

            if ((fields.toByte() and MeterTariffField.GhostTariffId.value) != 0.toByte())
                ghostTariffID = reader.readCompressedLong().toULong()

            if ((fields.toByte() and MeterTariffField.GhostExtras.value) != 0.toByte())
                ghostExtras = reader.readCompressedUInt().toUInt().toULong()

            if ((fields.toByte() and MeterTariffField.FreeWaitingTime.value) != 0.toByte())
                freeWaitingTime = reader.readCompressedInt().toULong()

            // Surge amount has the highest bit, so it is the last field read.
            if ((fields.toByte() and MeterTariffField.SurgeAmount.value) != 0.toByte())
                surgeAmount = reader.readCompressedUInt().toUInt().toULong()
        }
    }
}
