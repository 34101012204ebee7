/*
 * Checks the UDP data channel's wire rules without starting the app: the CRC-16 over a whole
 * buffer and byte by byte, the framing of a transmit packet with escaped bytes and a trailing CRC
 * that decoding rejects when wrong, the retry byte at offset 4 of an outgoing packet, and extended
 * packets that parse only when they carry this terminal's ids and a matching CRC. The ids set
 * before each case are the ones the encoded headers carry and the ones the extended packet is
 * checked against.
 */
package com.ralvirex.driverapp.businesslogic.udp

import android.app.Application
import com.ralvirex.driverapp.businesslogic.base.services.CrcService
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.udp.models.TransmitMessage
import com.ralvirex.driverapp.businesslogic.udp.packets.ExtendedPacket
import com.ralvirex.driverapp.businesslogic.udp.packets.Packet
import com.ralvirex.driverapp.businesslogic.udp.packets.PacketEncoder
import com.ralvirex.driverapp.businesslogic.udp.security.NoSecurity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Frame encoding, CRC and header rules of the UDP data channel. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PacketRulesTest {
    /**
     * Runs before each case because encoded headers and ExtendedPacket.parse both read these two
     * ids from ApiConfiguration.
     */
    @Before
    fun ids() {
        ApiConfiguration.systemId = 0x0102
        ApiConfiguration.mdtId = 0x0304
    }

    @Test
    fun crcIsCcitt16AndRunsByteByByte() {
        val data = "123456789".toByteArray()
        // 0x29B1 is the usual CRC-16/CCITT check value for these nine ASCII digits.
        assertEquals(0x29B1, CrcService.calculateCrc16(data))
        // The fold starts from the one-byte CRC of the first digit and feeds the other eight one
        // at a time, so the running form must give the same value as the whole buffer.
        val running = data.drop(1).fold(CrcService.calculateCrc16(data[0])) { crc, b -> CrcService.calculateCrc16(crc, b) }
        assertEquals(0x29B1, running)
    }

    @Test
    fun frameRoundTripEscapesFramingBytesAndRejectsBadCrc() {
        // payload carries STX, ETX, EOT and DLE, which must be escaped on the wire
        val msg = TransmitMessage(GlobalMessages.MobileToBaseMessage.DriverMessage.byte, data = byteArrayOf(0x02, 0x03, 0x04, 0xEF.toByte(), 0x41))
        val frame = PacketEncoder.encrypt(msg.txPacket, NoSecurity, cscm = false)
        assertEquals(0x02.toByte(), frame.first())
        val escaped = msg.txPacket.count { it == 0x02.toByte() || it == 0x03.toByte() || it == 0x04.toByte() || it == 0xEF.toByte() }
        // The count covers the whole packet, header included, and each counted byte adds one
        // escape byte; for example, a packet holding each of the four values once gains four
        // bytes, on top of STX, ETX and the two CRC bytes.
        assertEquals(1 + msg.txPacket.size + escaped + 1 + 2, frame.size) // STX, DLE-escaped bytes, ETX, CRC
        assertArrayEquals(msg.txPacket, PacketEncoder.decrypt(frame, NoSecurity))

        // Adding one to the final byte changes one CRC byte, so decrypt returns null instead of a
        // packet.
        val corrupt = frame.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() }
        assertNull(PacketEncoder.decrypt(corrupt, NoSecurity))

        // The header comes back with the 0x0102 and 0x0304 set in ids(), and the first data byte
        // is the message id.
        val packet = Packet(PacketEncoder.decrypt(frame, NoSecurity)!!)
        assertEquals(0x0102, packet.header.sysId)
        assertEquals(0x0304, packet.header.mdtId)
        assertEquals(msg.messageId, packet.data.first())
    }

    @Test
    fun retryByteCarriesTheAttemptsAndThePaymentFlags() {
        val id = GlobalMessages.MobileToBaseMessage.DriverMessage.byte
        // With no retry argument given, the byte is 3.
        assertEquals(3.toByte(), TransmitMessage(id, data = byteArrayOf(0x41)).txPacket[4])
        // 3 or 0x20 gives 0x23: the attempts stay in the low bits and the flag bit sits above
        // them.
        val privateCard = TransmitMessage(id, (3 or 0x20).toByte(), data = byteArrayOf(0x41))
        assertEquals(0x23.toByte(), privateCard.txPacket[4])
        // a packet from the driver service goes out with the retry byte it came with
        assertEquals(0x23.toByte(), TransmitMessage.parse(privateCard.txPacket).txPacket[4])
    }

    @Test
    fun extendedPacketNeedsOwnIdsAndGoodCrc() {
        // The first four bytes are the system id 0x0102 and the mdt id 0x0304, high byte first,
        // and parse returns the last two, 0x55 and 0x66, as the user data.
        val body = byteArrayOf(0x01, 0x02, 0x03, 0x04, 0x10, 0x07, 0x00, 0x00, 0x55, 0x66)
        val crc = CrcService.calculateCrc16(body)
        // The CRC is appended high byte first.
        val good = body + (crc shr 8).toByte() + crc.toByte()
        val parsed = ExtendedPacket.parse(good)
        assertNotNull(parsed)
        assertArrayEquals(byteArrayOf(0x55, 0x66), parsed!!.userData)

        // Setting byte 3 to 0x05 makes the mdt id 0x0305, which is not this terminal's, and
        // changing byte 9 to 0x67 alters the user data so that the CRC no longer matches; both
        // return null.
        assertNull(ExtendedPacket.parse(good.copyOf().also { it[3] = 0x05 }))
        assertNull(ExtendedPacket.parse(good.copyOf().also { it[9] = 0x67 }))
    }
}
