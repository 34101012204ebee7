package com.ralvirex.driverapp.businesslogic.testing

import com.ralvirex.driverapp.businesslogic.base.services.SocketClient
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.udp.controllers.SocketActivationController
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.udp.packets.Packet
import com.ralvirex.driverapp.businesslogic.udp.packets.PacketEncoder
import com.ralvirex.driverapp.businesslogic.udp.security.NoSecurity
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

/** The base's end of the data channel for a test: a UDP socket on loopback that reads and writes frames. */
class LoopbackBase(timeoutMs: Int = 15000) : Closeable {
    private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = timeoutMs }
    val address = ApiConfiguration.DataChannelAddress("127.0.0.1", socket.localPort)
    lateinit var app: SocketAddress

    fun receiveRaw(): ByteArray {
        val buffer = ByteArray(2048)
        val datagram = DatagramPacket(buffer, buffer.size)
        socket.receive(datagram)
        app = datagram.socketAddress
        return buffer.copyOf(datagram.length)
    }

    /** Next framed message from the app (basic header stripped, frame decoded). */
    fun receive(): Packet {
        val raw = receiveRaw()
        return Packet(PacketEncoder.decrypt(raw.copyOfRange(4, raw.size), NoSecurity)!!)
    }

    fun sendRaw(data: ByteArray) = socket.send(DatagramPacket(data, data.size, app))

    fun send(control: Int, data: ByteArray, mdtId: Int = ApiConfiguration.mdtId) {
        val header = Packet.Header(ApiConfiguration.systemId, mdtId, 0, control.toByte(), data.size)
        sendRaw(PacketEncoder.encrypt(Packet(header, data).toByteArray(), NoSecurity, cscm = false))
    }

    /** Starts the app's data channel on this base and answers its activation request with "authorised". */
    fun activate() {
        SocketClient.setupUdpSocket(address, initial = true)
        // a message left from an earlier link may be retried first; the activation request follows
        var first = receive().data.first()
        repeat(3) { if (first != GlobalMessages.MobileToBaseMessage.ActivationRequest.byte) first = receive().data.first() }
        assertEquals(GlobalMessages.MobileToBaseMessage.ActivationRequest.byte, first)
        send(Packet.HeaderControlBits.AckReceived.value.toInt(), byteArrayOf(GlobalMessages.BaseToMobileMessage.ActivationResponse.byte, 0))
        assertTrue(CoreTestSupport.waitFor { SocketActivationController.isAuthorised() && !SocketClient.awaitingAckFlow.value })
    }

    override fun close() = socket.close()
}
