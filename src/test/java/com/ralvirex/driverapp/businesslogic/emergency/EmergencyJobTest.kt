package com.ralvirex.driverapp.businesslogic.emergency

import android.app.Application
import com.ralvirex.driverapp.businesslogic.base.services.SocketClient
import com.ralvirex.driverapp.businesslogic.gps.models.MapPoint
import com.ralvirex.driverapp.businesslogic.testing.CoreTestSupport
import com.ralvirex.driverapp.businesslogic.testing.CoreTestSupport.waitFor
import com.ralvirex.driverapp.businesslogic.testing.LoopbackBase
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
 * Job 21: the driver raises an emergency (an Emergency command plot goes to the base, and its ack
 * ends the resends); another car's emergency from the base is kept with its position and its text
 * is handed to the driver service as a user message.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EmergencyJobTest {
    private val base = LoopbackBase()

    @After
    fun close() = base.close()

    @Test
    fun raiseAndReceiveEmergency() {
        CoreTestSupport.start()
        base.activate()

        EmergencyController.sendEmergencyCommand()
        val panic = base.receive()
        assertEquals(0xE7.toByte(), panic.data[1]) // low byte of command 999 (Emergency)
        base.send(Packet.HeaderControlBits.AckReceived.value.toInt(), byteArrayOf()) // plain ack
        assertTrue(waitFor { !SocketClient.awaitingAckFlow.value })

        // another car (MDT 9) in emergency at (1000, 2000) mas, with a text for the driver
        val text = "Car 9 needs help".toByteArray()
        val message = byteArrayOf(GlobalMessages.BaseToMobileMessage.Emergency.byte, 1, 0x49, 0, 9, 0) +
            intLe(1000) + intLe(2000) + ByteArray(2 + 4 + 4 + 1 + 1 + 5) + byteArrayOf(text.size.toByte()) + text
        base.send(0, message)

        assertTrue(waitFor { EmergencyController.hasEmergency() })
        assertEquals(MapPoint(1000, 2000), EmergencyController.getEmergencyLocation())
        assertTrue(waitFor { CoreTestSupport.kmpCalls.any { it.first == "onUserMessage" && it.second.first() == "Car 9 needs help" } })
    }

    private fun intLe(value: Int) = byteArrayOf(value.toByte(), (value shr 8).toByte(), (value shr 16).toByte(), (value shr 24).toByte())
}
