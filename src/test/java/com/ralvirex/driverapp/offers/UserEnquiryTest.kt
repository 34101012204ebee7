package com.ralvirex.driverapp.offers

import android.widget.TextView
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages.MobileToBaseMessage
import com.ralvirex.driverapp.interrupt.BaseInterrupt.InterruptTags
import com.ralvirex.driverapp.start.StartHarness
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.dispatch.DispatchServer
import stubs.mono.DriverService

/**
 * A yes/no enquiry from the base, raised by the driver service on the main screen, shows in the enquiry
 * dialog under the base's title; the driver's "Yes" goes back on the data channel with its sequence number.
 */
@RunWith(RobolectricTestRunner::class)
class UserEnquiryTest {

    @After
    fun closeMainScreen() = MainScreen.close()

    @Test
    fun enquiryShowsTheBasesTitleAndYesIsSentWithItsSequenceNumber() {
        val main = MainScreen.open()
        DriverService.get().userEnquiry(12, 30, 0, "Office", "Can you take a wheelchair?")
        assertTrue(StartHarness.pumpUntil { main.supportFragmentManager.findFragmentByTag(InterruptTags.USER_ENQUIRY.name) != null })
        val dialog = MainScreen.dialog(main, InterruptTags.USER_ENQUIRY)
        val title = dialog.view.titleLayout.findViewById<TextView>(R.id.md_text_title)
        assertTrue(title.isShown)
        assertEquals("Office", title.text.toString())
        assertEquals("Can you take a wheelchair?", dialog.view.findViewById<TextView>(R.id.messageText).text.toString())

        dialog.getActionButton(WhichButton.POSITIVE).performClick()

        val id = MobileToBaseMessage.UserEnquiryResponse.byte.toInt()
        val udp = DispatchServer.udp()
        assertTrue(StartHarness.pumpUntil { udp.received().any { it.id == id } })
        // sequence number little-endian, then YES
        assertArrayEquals(byteArrayOf(12, 0, 0, 0, 1), udp.received().last { it.id == id }.data)
    }
}
