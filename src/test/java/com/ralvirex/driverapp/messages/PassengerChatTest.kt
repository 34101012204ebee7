package com.ralvirex.driverapp.messages

import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages.MobileToBaseMessage
import com.ralvirex.driverapp.controllers.PassengerChatController
import com.ralvirex.driverapp.offers.OffersTestSupport
import com.ralvirex.driverapp.offers.UdpLink
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner

/**
 * Job 64: what the driver types in the passenger chat (PassengerChatInterrupt hands it to the
 * PassengerChatController Koin serves) goes to the base on the data channel.
 */
@RunWith(RobolectricTestRunner::class)
class PassengerChatTest {

    @Test
    fun driverTextGoesToTheBase() {
        val udp = UdpLink.up()
        OffersTestSupport.connect()
        val chat: PassengerChatController = KoinJavaComponent.get(PassengerChatController::class.java)
        chat.sendMessage("Outside now")

        val sent = udp.await(MobileToBaseMessage.PassengerChat.byte.toInt() and 0xFF, 5000)
        assertNotNull(sent)
        assertTrue(String(sent!!.data, Charsets.UTF_8).contains("Outside now"))
    }
}
