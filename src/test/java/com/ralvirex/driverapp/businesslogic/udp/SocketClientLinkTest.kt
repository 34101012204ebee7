package com.ralvirex.driverapp.businesslogic.udp

import android.app.Application
import com.ralvirex.driverapp.businesslogic.base.services.SocketClient
import com.ralvirex.driverapp.businesslogic.testing.CoreTestSupport
import com.ralvirex.driverapp.businesslogic.testing.CoreTestSupport.waitFor
import com.ralvirex.driverapp.businesslogic.testing.LoopbackBase
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.udp.models.TransmitMessage
import com.ralvirex.driverapp.businesslogic.udp.packets.Packet
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The data channel against a base on a loopback UDP socket: the activation request goes out first,
 * the base's reply (implied ack + activation response "authorised") opens the link, then a ping is
 * sent and its ack handed to the driver service.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SocketClientLinkTest {
    private val base = LoopbackBase()

    @After
    fun close() = base.close()

    @Test
    fun activationThenPingRoundTrip() {
        CoreTestSupport.start()
        base.activate()

        SocketClient.sendPingPacket()
        assertArrayEquals(byteArrayOf(0x01, 0x02, 0x03, 0x04, GlobalMessages.MobileToBaseMessage.BasicPing.byte), base.receiveRaw())
        base.sendRaw(byteArrayOf(0x40))
        assertTrue(waitFor { CoreTestSupport.kmpCalls.any { it.first == "ackReceived" && it.second == listOf(true) } })
    }

    @Test
    fun unackedMessageIsSentOnceMoreThenAckedAndMultiPacketMessagesAreJoined() {
        CoreTestSupport.start()
        base.activate()

        val message = TransmitMessage(GlobalMessages.MobileToBaseMessage.DriverMessage.byte, data = byteArrayOf(5, 6))
        runBlocking { SocketClient.send(message) }
        assertArrayEquals(message.txPacket, base.receive().toByteArray())
        assertArrayEquals(message.txPacket, base.receive().toByteArray()) // no ack within 6 s: one retry
        base.send(Packet.HeaderControlBits.AckReceived.value.toInt(), byteArrayOf())
        assertTrue(waitFor { !SocketClient.awaitingAckFlow.value && SocketClient.currentMessage == null })

        // a zone message (0x10) sent in two parts, each asking for an ack
        val multi = GlobalMessages.BaseToMobileMessage.MultiPacketMessage.byte
        val ack = Packet.HeaderControlBits.Ack.value.toInt()
        base.send(ack, byteArrayOf(multi, 4, 1, 2, 0x10, 0x21))
        assertEquals(GlobalMessages.MobileToBaseMessage.DetailedAck.byte, base.receive().data.first())
        base.send(ack, byteArrayOf(multi, 4, 2, 2, 0x22, 0x23))
        assertEquals(GlobalMessages.MobileToBaseMessage.DetailedAck.byte, base.receive().data.first())
        assertTrue(waitFor {
            CoreTestSupport.kmpCalls.any { call ->
                call.first == "onPacketsReceived" && Packet(call.second.first() as ByteArray).data.contentEquals(byteArrayOf(0x10, 0x21, 0x22, 0x23))
            }
        })
    }
}
