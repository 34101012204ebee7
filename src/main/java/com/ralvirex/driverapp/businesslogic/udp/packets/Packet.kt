package com.ralvirex.driverapp.businesslogic.udp.packets

import kotlin.experimental.and
import kotlin.experimental.or

/**
 * A data class would compare the payload array by reference, so equals and hashCode compare
 * contents instead. A null payload counts the same as an empty one.
 */
data class Packet (
    val header: Header,
    var _data: ByteArray?
) {
    enum class HeaderControlBits(val value: Byte) {
        Ack (0x01),
        Broadcast (0x02),
        AckReceived (0x04),
        AutoPlot (0x08),

        ForceChCh (0x10.toByte()),
        BASE_TO_MOBILE (0x20.toByte()),
        BroadcastToGroup (0x40.toByte());
    }

    data class Header (
        val sysId: Int,
        val mdtId: Int,
        val attempts: Byte,

        /**
        For the purposes of operation from the mobile device, only the following bits specified here are relevant.

        Ch 1 (Ack) If this bit is set to 1, the packet is Ack’d
        Ch 2 (Broadcast) If this bit is set to 1, the packet is a broadcast packet.
        Ch 3 (Ack Received) If this bit is set to 1, the packet has received an Acknowledge.
        Ch 4 (Auto Plot) Tells the mobile need to auto plot.
        Ch 5 (Force Ch-Ch) Force push out the message via the ChCh Transmitter
        Ch 6 (BASE_TO_MOBILE) This is a system message to the mobile device.
        Ch 7 (Broadcast To Group) If this bit is set to 1, the packet is a broadcast to group packet.
        */
        val control: Byte,
        var length: Int
    )

    /**
     * Parses an 8-byte big-endian header, so bytes must hold at least 8 entries. The length field
     * is taken as sent and is not checked against the payload. With nothing past the header, the
     * payload becomes a single zero byte, not an empty array.
     */
    constructor(bytes : ByteArray) : this(
        Header (
            ((bytes[0].toInt() and 0xFF) shl 8) + (bytes[1].toInt() and 0xFF),
            ((bytes[2].toInt() and 0xFF) shl 8) + (bytes[3].toInt() and 0xFF),
            bytes[4],
            bytes[5],
            ((bytes[6].toInt() and 0xFF) shl 8) + (bytes[7].toInt() and 0xFF)
        ),
        if (bytes.size > 8) bytes.copyOfRange(8, bytes.size) else ByteArray(1)
    )

    val data: ByteArray
        get() = _data ?: ByteArray(0)

    fun isAckRequired() : Boolean {
        return (header.control and HeaderControlBits.Ack.value) != 0.toByte()
    }

    fun toByteArray() : ByteArray {
        // Header length is written as stored, not recomputed from the payload size. A null payload
        // yields just the 8 header bytes.
        val binary = ByteArray(8 + data.size)
        binary[0] = (header.sysId shr 8 and 0xFF).toByte()
        binary[1] = (header.sysId and 0xFF).toByte()
        binary[2] = (header.mdtId shr 8 and 0xFF).toByte()
        binary[3] = (header.mdtId and 0xFF).toByte()
        binary[4] = header.attempts
        binary[5] = header.control
        binary[6] = (header.length shr 8 and 0xFF).toByte()
        binary[7] = (header.length and 0xFF).toByte()
        data.copyInto(binary, destinationOffset = 8)
        return binary
    }

    /**
     * True if either broadcast bit is set; the infix and binds tighter than !=.
     */
    fun isBroadcast(): Boolean = header.control and
            (HeaderControlBits.Broadcast.value or HeaderControlBits.BroadcastToGroup.value) != 0.toByte()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as Packet

        if (header != other.header) return false
        if (!data.contentEquals(other.data)) return false

        return true
    }

    override fun hashCode(): Int {
        return header.hashCode() * 31 + data.contentHashCode()
    }
}
