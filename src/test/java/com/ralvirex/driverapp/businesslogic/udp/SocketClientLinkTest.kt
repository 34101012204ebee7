package com.ralvirex.driverapp.businesslogic.udp

import android.app.Application
import com.ralvirex.driverapp.businesslogic.base.services.SocketClient
import com.ralvirex.driverapp.businesslogic.testing.CoreTestSupport
import com.ralvirex.driverapp.businesslogic.testing.CoreTestSupport.waitFor
import com.ralvirex.driverapp.businesslogic.testing.LoopbackBase
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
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
}
