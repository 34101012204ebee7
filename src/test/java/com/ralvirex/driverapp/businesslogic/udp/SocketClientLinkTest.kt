package com.ralvirex.driverapp.businesslogic.udp

import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.udp.packets.Packet
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.dispatch.DispatchServer
import stubs.mono.DriverService

/**
 * A message the base sends in parts on the data channel (multi-packet, each part asking for an ack) is
 * acknowledged part by part and handed to the driver service once whole.
 */
@RunWith(RobolectricTestRunner::class)
class SocketClientLinkTest {

    @After
    fun closeMainScreen() = MainScreen.close()

    @Test
    fun multiPacketMessageIsAckedPartByPartAndJoined() {
        MainScreen.open()
        val udp = DispatchServer.udp()
        val multi = GlobalMessages.BaseToMobileMessage.MultiPacketMessage.byte.toInt() and 0xFF
        val whole = byteArrayOf(0x10, 0x21, 0x22, 0x23)   // a zone message (0x10)
        fun joined() = DriverService.get().received.toList().any { runCatching { Packet(it).data.contentEquals(whole) }.getOrDefault(false) }

        // reference 4, part 1 of 2
        var acks = udp.acks()
        udp.send(multi, byteArrayOf(4, 1, 2, 0x10, 0x21), true)
        assertTrue(StartHarness.pumpUntil { udp.acks() > acks })
        assertFalse(joined())
        // part 2 of 2
        acks = udp.acks()
        udp.send(multi, byteArrayOf(4, 2, 2, 0x22, 0x23), true)
        assertTrue(StartHarness.pumpUntil { udp.acks() > acks })
        assertTrue(StartHarness.pumpUntil { joined() })
    }
}
