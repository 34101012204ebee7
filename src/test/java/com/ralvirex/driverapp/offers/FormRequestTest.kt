package com.ralvirex.driverapp.offers

import android.widget.TextView
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.interrupt.BaseInterrupt.InterruptTags
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.view.DecimalEditText
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.dispatch.DataChannel
import stubs.dispatch.DispatchServer

/**
 * A form request from the base opens the form dialog on the main screen; a field with two decimal places
 * that the driver types as 3.50 goes back in the form response (same message id) as 350 when he presses OK.
 */
@RunWith(RobolectricTestRunner::class)
class FormRequestTest {

    @After
    fun closeMainScreen() = MainScreen.close()

    @Test
    fun decimalFieldIsSentInItsSmallestUnit() {
        val main = MainScreen.open()
        val udp = DispatchServer.udp()
        // format 0x11: numeric without leading zeros (1), two decimal places (2 << 3)
        udp.sendFormRequest(1, 5, DataChannel.FormField(2, 8, 0x11, "Tolls"))
        assertTrue(StartHarness.pumpUntil { main.supportFragmentManager.findFragmentByTag(InterruptTags.FORM.name) != null })
        val dialog = MainScreen.dialog(main, InterruptTags.FORM)
        assertEquals("Tolls", dialog.view.findViewById<TextView>(R.id.tvListItemName).text.toString())

        dialog.view.findViewById<DecimalEditText>(R.id.tvListItemDecValue).setText("3.50")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()

        assertTrue(StartHarness.pumpUntil { udp.received().any { it.id == DataChannel.FORM_REQUEST } })
        val response = udp.received().last { it.id == DataChannel.FORM_REQUEST }.data
        // version, field count, then the field's id, format and value (little-endian)
        assertEquals(listOf<Byte>(1, 1, 2, 0x11), response.take(4))
        assertEquals(350, ByteBuffer.wrap(response, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int)
    }
}
