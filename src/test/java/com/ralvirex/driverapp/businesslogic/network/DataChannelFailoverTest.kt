package com.ralvirex.driverapp.businesslogic.network

import android.app.Application
import com.ralvirex.driverapp.businesslogic.base.services.SocketClient
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.testing.CoreTestSupport
import com.ralvirex.driverapp.businesslogic.testing.CoreTestSupport.waitFor
import com.ralvirex.driverapp.businesslogic.testing.LoopbackBase
import com.ralvirex.driverapp.businesslogic.udp.controllers.SocketActivationController
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.udp.packets.Packet
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Job 12 (failover): of the two data-channel end points the first one never answers; once the
 * listening timeout has passed and the unanswered request is given up, the app moves to the next
 * end point and activates there.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataChannelFailoverTest {
    private val silent = LoopbackBase()
    private val base = LoopbackBase(timeoutMs = 60000)

    @After
    fun close() {
        silent.close()
        base.close()
    }

    @Test
    fun silentEndPointIsLeftForTheNextOne() {
        CoreTestSupport.start()
        ApiConfiguration.replaceAllDataAddresses(listOf(silent.address, base.address))
        SocketClient.setupUdpSocket(ApiConfiguration.getDataAddress()!!, initial = true)
        assertEquals(silent.address, ApiConfiguration.getDataAddress())

        var request = base.receive() // blocks until the app has moved over
        if (request.data.first() != GlobalMessages.MobileToBaseMessage.ActivationRequest.byte) request = base.receive()
        assertEquals(GlobalMessages.MobileToBaseMessage.ActivationRequest.byte, request.data.first())
        assertEquals(base.address, ApiConfiguration.getDataAddress())
        base.send(Packet.HeaderControlBits.AckReceived.value.toInt(), byteArrayOf(GlobalMessages.BaseToMobileMessage.ActivationResponse.byte, 0))
        assertTrue(waitFor { SocketActivationController.isAuthorised() })
    }
}
