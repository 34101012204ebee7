package com.ralvirex.driverapp.businesslogic.udp

import android.app.Application
import com.ralvirex.driverapp.businesslogic.base.services.SocketClient
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.testing.CoreTestSupport
import com.ralvirex.driverapp.businesslogic.testing.CoreTestSupport.waitFor
import com.ralvirex.driverapp.businesslogic.udp.controllers.SocketActivationController
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.udp.packets.Packet
import com.ralvirex.driverapp.businesslogic.udp.packets.PacketEncoder
import com.ralvirex.driverapp.businesslogic.udp.security.NoSecurity
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The data channel against a base on a loopback UDP socket: the activation request goes out as the
 * first frame, the base's reply (implied ack + activation response) authorises the link, and a ping
 * is then sent and its ack handed to the driver service.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SocketClientLinkTest {
    private val base = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = 10000 }

    @After
    fun close() = base.close()

    private fun receive(): Pair<ByteArray, SocketAddress> {
        val buffer = ByteArray(2048)
        val datagram = DatagramPacket(buffer, buffer.size)
        base.receive(datagram)
        return buffer.copyOf(datagram.length) to datagram.socketAddress
    }

    private fun sendFromBase(to: SocketAddress, control: Int, vararg data: Byte) {
        val header = Packet.Header(ApiConfiguration.systemId, ApiConfiguration.mdtId, 0, control.toByte(), data.size)
        val frame = PacketEncoder.encrypt(Packet(header, data).toByteArray(), NoSecurity, cscm = false)
        base.send(DatagramPacket(frame, frame.size, to))
    }

    @Test
    fun activationThenPingRoundTrip() {
        CoreTestSupport.start()
        SocketClient.setupUdpSocket(ApiConfiguration.DataChannelAddress("127.0.0.1", base.localPort), initial = true)

        // activation request: basic header, then an STX frame whose message id is ActivationRequest
        val (request, app) = receive()
        assertArrayEquals(byteArrayOf(0x01, 0x02, 0x03, 0x04), request.copyOf(4))
        val decoded = Packet(PacketEncoder.decrypt(request.copyOfRange(4, request.size), NoSecurity)!!)
        assertEquals(GlobalMessages.MobileToBaseMessage.ActivationRequest.byte, decoded.data.first())
        assertArrayEquals(byteArrayOf(0x11, 0x22, 0x33, 0x44), decoded.data.copyOfRange(1, 5))

        // base: implied ack (AckReceived) carrying an activation response "authorised"
        sendFromBase(app, Packet.HeaderControlBits.AckReceived.value.toInt(),
            GlobalMessages.BaseToMobileMessage.ActivationResponse.byte, 0)
        assertTrue(waitFor { SocketActivationController.isAuthorised() && !SocketClient.awaitingAckFlow.value })

        SocketClient.sendPingPacket()
        val (ping, _) = receive()
        assertArrayEquals(byteArrayOf(0x01, 0x02, 0x03, 0x04, GlobalMessages.MobileToBaseMessage.BasicPing.byte), ping)
        base.send(DatagramPacket(byteArrayOf(0x40), 1, app))
        assertTrue(waitFor { CoreTestSupport.kmpCalls.any { it.first == "ackReceived" && it.second == listOf(true) } })
    }
}
