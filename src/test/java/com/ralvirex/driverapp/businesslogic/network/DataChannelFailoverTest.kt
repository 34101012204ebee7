package com.ralvirex.driverapp.businesslogic.network

import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.udp.controllers.SocketActivationController
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverservice.RalvirexEndPoint
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Collections
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.dispatch.DispatchServer
import stubs.mono.DriverService

/**
 * The data channel's end points. At the start the registration service names this terminal's end point; the
 * driver service keeps it and the app links there. When the driver service later names a first end point that
 * never answers, a command sent there goes once more and is reported unacknowledged; once the listening
 * timeout has passed unanswered, the app moves on to the next end point, where the base hears from it again.
 * When no end point is named, the app waits until one is named again and then links there. The registration
 * service is asked once a process, so the cases run in name order, the one that asks it first.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class DataChannelFailoverTest {
    private val silent = DatagramSocket(0, InetAddress.getLoopbackAddress())

    @After
    fun close() {
        silent.close()
        MainScreen.close()
    }

    @Test
    fun endPointFromTheRegistrationServiceAndASilentOneLeftForTheNext() {
        val main = MainScreen.open()
        val ports = DispatchServer.start()
        val service = DriverService.get()
        assertTrue(DispatchServer.store().requests().any { it.path.endsWith("GetEndPoints") })
        assertEquals(listOf("127.0.0.1:${ports.udp}"), service.deviceSecurity.iEndPointSettings.dataChannelEndPointsDictionary.toList())
        assertEquals(ApiConfiguration.DataChannelAddress("127.0.0.1", ports.udp), ApiConfiguration.getDataAddress())
        assertTrue(SocketActivationController.isAuthorised())

        val heard = Collections.synchronizedList(mutableListOf<ByteArray>())
        thread(isDaemon = true) {
            val buffer = ByteArray(2048)
            while (!silent.isClosed) runCatching {
                val datagram = DatagramPacket(buffer, buffer.size)
                silent.receive(datagram)
                heard += buffer.copyOf(datagram.length)
            }
        }
        val first = RalvirexEndPoint().apply { Host = "127.0.0.1"; Port = silent.localPort }
        service.observer.onApiHostChanged(service.webEndPoints(), listOf(first) + service.dataEndPoints(), false)
        StartHarness.pump()
        assertEquals(silent.localPort, ApiConfiguration.getDataAddress()!!.port)

        MainScreen.overflowClick(main, DrawerItem.Yes)
        // no ack within 6 s: sent once more, then reported to the driver service as not acknowledged after one retry
        assertTrue(StartHarness.pumpUntil { service.acksOrNaks.toList().any { it[1] == 0 && it[2] == 1 } })
        assertTrue(StartHarness.pumpUntil { heard.size >= 2 })

        // nothing heard for the listening timeout (60 s): a ping, unanswered, and the next end point
        assertTrue(StartHarness.pumpUntil(120_000, step = 1000) { ApiConfiguration.getDataAddress()?.port == ports.udp })
        val udp = DispatchServer.udp()
        val before = udp.received().size
        MainScreen.overflowClick(main, DrawerItem.Yes)
        assertTrue(StartHarness.pumpUntil { udp.received().drop(before).any { it.command == 986 } })
    }

    @Test
    fun noDataEndPointNamedLeavesTheChannelUntilOneIsNamedAgain() {
        MainScreen.open()
        val ports = DispatchServer.start()
        val service = DriverService.get()
        service.observer.onApiHostChanged(service.webEndPoints(), emptyList(), false)
        StartHarness.pump()
        assertEquals(null, ApiConfiguration.getDataAddress())

        val udp = DispatchServer.udp()
        val before = udp.received().size
        service.observer.onApiHostChanged(service.webEndPoints(), service.dataEndPoints(), false)
        assertEquals(ports.udp, ApiConfiguration.getDataAddress()!!.port)
        assertTrue(StartHarness.pumpUntil { udp.received().size > before })
    }
}
