/*
 * Validates an incoming datagram and unpacks it: parse checks the size, the 16-bit ids in bytes
 * 0–3 against ApiConfiguration and the trailing big-endian CRC-16, and builds an ExtendedPacket
 * only when all three match. Its constructor then reads bytes 4, 5 and 8 onward.
 */
package com.ralvirex.driverapp.businesslogic.udp.packets

import com.ralvirex.driverapp.businesslogic.base.services.CrcService
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages

class ExtendedPacket(data: ByteArray, length: Int) {
    val packetType = data[4]
    var sequenceNumber = data[5]
    var messageType: GlobalMessages.BaseToMobileMessage = GlobalMessages.BaseToMobileMessage.None
        private set
    var userData = ByteArray(0)
        private set
    val length: Int
        get() {
            return userData.size
        }

    init {
        if (length > 8) {
            messageType = GlobalMessages.BaseToMobileMessage.getMessageType(data[8])
            // The payload keeps the message-type byte: for a 12-byte datagram, length is 10 and
            // userData is bytes 8 and 9.
            userData = data.take(length).drop(8).toByteArray()
        }
    }

    companion object {
        fun parse(data: ByteArray): ExtendedPacket? {
            // Byte count without the trailing CRC; any value under 8, including every array
            // shorter than 10 bytes, yields null.
            val length = data.size - 2

            val systemId = ApiConfiguration.systemId
            val mdtId = ApiConfiguration.mdtId
            val packet = data.dropLast(2).toByteArray()

            if (length < 8) {
                return null;
            }

            val receivedSystemId = ((data[0].toInt() and 0xFF) shl 8) + (data[1].toInt() and 0xFF);
            val receivedMdtId = ((data[2].toInt() and 0xFF) shl 8) + (data[3].toInt() and 0xFF);
            val receivedCrcValue = ((data[length].toInt() and 0xFF) shl 8) or (data[length + 1].toInt() and 0xFF);
            val calculated = CrcService.calculateCrc16(packet);

            return if ((receivedSystemId == systemId) && (receivedMdtId == mdtId) && (receivedCrcValue == calculated)) {
                ExtendedPacket(data, length)
            } else {
                null
            }
        }

    }

}
