package com.ralvirex.driverapp.businesslogic.udp.models

import com.ralvirex.driverapp.businesslogic.SystemTime
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import kotlin.experimental.and

data class TransmitMessage(
    val messageId: Byte,
    val retryAttempts: Byte = 3,
    val controlByte: Byte = 0x19,
    val data: ByteArray, val expectAck: Boolean = true,
    var addBasicHeader: Boolean = true,
    // Creation time of the message data
    var timestamp: Long = SystemTime.now,
    var encode: Boolean = true,
    // Source of the message
    var source: GlobalMessages.MessageSource = GlobalMessages.MessageSource.None
) {
    /**
     * Layout: system id (2 bytes, high first), MDT id (2), retry byte, control byte, length (2),
     * message id, then data. The length counts the id, so 3 data bytes give length 4 and a 12-byte
     * packet.
     */
    val txPacket: ByteArray

    init {
        // start at 8 to add the UDP headers
        val packetLength = data.size + 1
        val sysid = ApiConfiguration.systemId
        val mdtid = ApiConfiguration.mdtId
        txPacket = ByteArray(packetLength + 8)
        txPacket[0] = (sysid shr 8).toByte()
        txPacket[1] = (sysid and 0xFF).toByte()
        txPacket[2] = (mdtid shr 8).toByte()
        txPacket[3] = (mdtid and 0xFF).toByte()
        // The attempts value (low three bits) goes out with the payment flags above it, so the
        // default of 3 writes 3 and 3 with a private card writes 0x23.
        txPacket[4] = retryAttempts
        txPacket[5] = controlByte
        txPacket[6] = (packetLength shr 8).toByte()
        txPacket[7] = (packetLength and 0xFF).toByte()
        txPacket[8] = 0
        txPacket[8] = messageId

        data.copyInto(txPacket, 9)
    }

    fun allowRetry(retryCount: Int): Boolean {
        // Only retryCount 0 passes, and only with a nonzero attempts value; the flag bits don't count.
        return retryCount < (retryAttempts and AttemptsMask) && retryCount < 1
    }

    /**
     * Timestamp, addBasicHeader and encode are left out, so copies differing only there compare
     * equal. hashCode uses the same fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as TransmitMessage

        if (messageId != other.messageId) return false
        if (retryAttempts != other.retryAttempts) return false
        if (expectAck != other.expectAck) return false
        if (controlByte != other.controlByte) return false
        if (!data.contentEquals(other.data)) return false
        if (source != other.source) return false
        if (!txPacket.contentEquals(other.txPacket)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = messageId.toInt()
        result = 31 * result + retryAttempts
        result = 31 * result + controlByte
        result = 31 * result + expectAck.hashCode()
        result = 31 * result + data.contentHashCode()
        result = 31 * result + source.hashCode()
        result = 31 * result + txPacket.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "TransmitMessage(messageId=$messageId, retryAttempts=$retryAttempts, controlByte=$controlByte, " +
            "data=${data.contentToString()}, expectAck=$expectAck, addBasicHeader=$addBasicHeader, " +
            "timestamp=$timestamp, encode=$encode, source=$source)"
    }

    companion object {
        fun parse(xamarinMessage: ByteArray): TransmitMessage {
            val packetData = xamarinMessage.toMutableList()
            val header = packetData.take(8).toByteArray()
            // Data starts at byte 9. Nine bytes or fewer give empty data, and a missing byte 8
            // gives message id 0.
            val messageData = packetData.takeLast((packetData.size - 9).coerceAtLeast(0)).toByteArray()
            // Fewer than five bytes throws on header[4]. The ids come from ApiConfiguration again,
            // not from the parsed header. The retry byte is kept whole, attempts and flags.
            return TransmitMessage(packetData.getOrElse(8) { 0 }, header[4], header[5], messageData)
        }
        const val AttemptsMask: Byte = 0x07
    }
}
