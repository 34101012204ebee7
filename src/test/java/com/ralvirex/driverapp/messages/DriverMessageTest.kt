package com.ralvirex.driverapp.messages

import androidx.lifecycle.Lifecycle
import com.ralvirex.driverapp.businesslogic.messages.controllers.DriverMessageController
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages.MobileToBaseMessage
import com.ralvirex.driverapp.offers.OffersTestSupport
import com.ralvirex.driverapp.offers.UdpLink
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.viewmodel.MessageCentreViewModel
import com.ralvirex.driverservice.RalvirexDriverMessage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 63: a canned driver message chosen in the message centre goes to the base on the data channel
 * as its number, the CRC of its text and the driver's response.
 */
@RunWith(RobolectricTestRunner::class)
class DriverMessageTest {

    @Test
    fun cannedMessageIsSentOnTheDataChannel() {
        val udp = UdpLink.up()
        OffersTestSupport.connect()
        val canned = RalvirexDriverMessage().apply { Number = 258; Message = "Running late"; MaxResponseLength = 10 }
        DriverMessageController.update(arrayListOf(canned), true)
        assertTrue(StartHarness.pumpUntil { DriverMessageController.getMessage(258) != null })

        val screen = OffersTestSupport.Screen()
        val model = MessageCentreViewModel()
        screen.lifecycle.addObserver(model)
        screen.start()
        model.sendMessage(258, "5m", "Running late")

        val sent = udp.await(MobileToBaseMessage.DriverMessage.byte.toInt() and 0xFF, 5000)
        assertNotNull(sent)
        // Number 258 low byte first, the text's CRC (2 bytes), then the response's length and bytes.
        val data = sent!!.data
        val n = data.size
        assertArrayEquals(byteArrayOf(0x02, 0x01), data.copyOfRange(n - 7, n - 5))
        assertArrayEquals(byteArrayOf(2, '5'.code.toByte(), 'm'.code.toByte()), data.copyOfRange(n - 3, n))
        screen.destroy()
    }
}
