/*
 * Decodes a fare-update packet. It skips the first byte, reads a flag byte, then reads a fare and
 * a gratuity only when their flag bits are set. The getters expose each flag bit as a Boolean.
 */
package com.ralvirex.driverapp.businesslogic.jobhistory.models

import com.ralvirex.driverapp.businesslogic.base.datastructures.ByteReader
import kotlin.experimental.and

data class FareUpdateMessage(private val packetData: ByteArray) {
    private var flags: Byte = 0
    var fare: Int = 0
        private set
    var gratuity: Int = 0
        private set
    init {
        instantiate()
    }

    val haveFare: Boolean
        get() = (flags and Flags.IncludeFare.value) != 0.toByte()
    val haveGratuity: Boolean
        get() = (flags and Flags.IncludeGratuity.value) != 0.toByte()
    val fareIsCost: Boolean
        get() = (flags and Flags.FareIsCost.value) != 0.toByte()
    val fareFixed: Boolean
        get() = (flags and Flags.FareFixed.value) != 0.toByte()

    private fun instantiate() {
        // A packet of zero or one byte leaves flags at 0, so every have/is getter is false and
        // fare and gratuity stay 0.
        if (packetData.size <= 1)
            return
        val reader = ByteReader(packetData)
        // The first byte is read only to move past it.
        reader.readUByte()
        // Converting to Byte keeps the bit pattern that the getters mask.
        flags = reader.readUByte().toByte()
        // A fare int comes before a gratuity int. With flags 3 both are read; with flags 2 the
        // gratuity directly follows the flag byte.
        if (haveFare)
            fare = reader.readInt()
        if (haveGratuity)
            gratuity = reader.readInt()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FareUpdateMessage

        if (!packetData.contentEquals(other.packetData)) return false
        if (flags != other.flags) return false
        if (fare != other.fare) return false
        return gratuity == other.gratuity
    }

    override fun hashCode(): Int {
        var result = packetData.contentHashCode()
        result = 31 * result + flags
        result = 31 * result + fare
        result = 31 * result + gratuity
        return result
    }

    /**
     * The values are single bits, so they combine in one byte. Inside this class, Flags resolves
     * to this nested enum, not the package-level one.
     */
    enum class Flags(val value: Byte) {
        None(0),
        IncludeFare(1),
        IncludeGratuity(2),
        FareIsCost(4),
        FareFixed(8),
    }
}
