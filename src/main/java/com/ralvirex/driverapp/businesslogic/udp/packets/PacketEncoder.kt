/*
 * Frames outgoing packets and unframes incoming ones, passing every payload byte through a
 * CommsSecurity that is reset at the start of each call. In CSCM mode a frame is just the 0x43
 * marker plus the encoded bytes, with no escaping or checksum. Otherwise a frame is STX, then the
 * encoded bytes with framing values DLE-escaped, then ETX and a big-endian CRC-16 over STX through
 * ETX. decrypt walks those same bytes to rebuild the payload and check the CRC.
 */
package com.ralvirex.driverapp.businesslogic.udp.packets

import com.ralvirex.driverapp.businesslogic.base.services.CrcService
import com.ralvirex.driverapp.businesslogic.udp.security.CommsSecurity
import com.ralvirex.driverapp.businesslogic.udp.security.NoSecurity

object PacketEncoder {
    private const val STX : Byte = 0x02
    private const val CSCM : Byte = 0x43
    private const val ETX : Byte = 0x03
    private const val EOT : Byte = 0x04
    private const val DLE : Byte = 0xef.toByte()

    fun encrypt(
        packet: ByteArray,
        security: CommsSecurity = NoSecurity,
        cscm: Boolean
    ) : ByteArray {
        val byteStack = mutableListOf<Byte>()

        if (cscm) {
            byteStack.add(CSCM)

            security.reset()

            packet.indices.forEach { i ->
                byteStack.add(security.encode(packet[i]))
            }

            return byteStack.toByteArray()
        }

        byteStack.add(STX)

        security.reset();

        packet.indices.forEach { i ->
            val value = security.encode(packet[i])
            // Framing bytes inside the payload are escaped with DLE
            if (value == STX || value == DLE || value == EOT || value == ETX) {
                // The test is on the encoded value, so decrypt must strip DLE before decoding; for
                // example, an encoded 0x03 is sent as 0xEF 0x03.
                byteStack.add(DLE)
            }

            byteStack.add(value)
        }

        byteStack.add(ETX)

        // The CRC covers STX, the escaped body and ETX but not the CRC bytes themselves; a CRC of
        // 0x1A2B is appended as 0x1A, 0x2B.
        val crc = CrcService.calculateCrc16(byteStack.toByteArray())
        byteStack.add((crc ushr 8 and 0xFF).toByte())
        byteStack.add((crc and 0xFF).toByte())

        return byteStack.toByteArray()
    }

    fun decrypt(packet: ByteArray, security: CommsSecurity): ByteArray?
    {
        if (packet.isEmpty()) {
            return null
        }

        return if (packet[0] == CSCM) {
            val byteStack = mutableListOf<Byte>()
            security.reset()

            for (index in 1 until packet.size) {
                byteStack.add(security.decode(packet[index]))
            }
            byteStack.toByteArray()
        }
        else if (packet[0] == STX) {
            val byteStack = mutableListOf<Byte>()
            // Seeded with STX and then fed every wire byte up to and including ETX, DLE and
            // escaped bytes alike, which matches the span the encoder hashed.
            var crc = CrcService.calculateCrc16(STX)
            security.reset()

            var index = 1
            var receivedCrc = 0
            while (index < packet.size) {
                val current = packet[index]
                crc = CrcService.calculateCrc16(crc, current)

                if (current == ETX) {
                    ++index
                    // Both CRC bytes must follow ETX; otherwise the result is null.
                    if (index + 1 >= packet.size) {
                        return null
                    }
                    receivedCrc = ((packet[index].toInt() and 0xFF) shl 8) + (packet[index + 1].toInt() and 0xFF)
                    break
                }

                val dechar: Byte = if (current == DLE) {
                    ++index
                    if (index >= packet.size) {
                        return null
                    }
                    val x = packet[index]
                    crc = CrcService.calculateCrc16(crc, x)
                    x
                } else {
                    current
                }

                byteStack.add(security.decode(dechar));
                ++index;
            }

            if (receivedCrc == crc) {
                byteStack.toByteArray()
            }
            else {
                null
            }
        }
        else {
            null;
        }
    }
}
