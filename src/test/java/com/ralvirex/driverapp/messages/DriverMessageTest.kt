package com.ralvirex.driverapp.messages

import android.view.View
import android.widget.ListView
import com.google.gson.JsonParser
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages.MobileToBaseMessage
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.view.DriverMessageEditText
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import stubs.dispatch.DispatchServer

/**
 * A canned message from the web API, picked in the message centre with the driver's response typed into its
 * slot, goes to the base on the data channel as its number, the CRC of its text and the response.
 */
@RunWith(RobolectricTestRunner::class)
class DriverMessageTest {

    @After
    fun closeMainScreen() = MainScreen.close()

    @Test
    fun cannedMessageIsSentOnTheDataChannel() {
        DispatchServer.start()
        DispatchServer.store().putRecord("drivermessages",
            JsonParser.parseString("""{"messages":[{"Number":258,"Message":"Late by {0}","MaxResponseLength":3}]}"""))
        val main = MainScreen.open()
        main.onOptionsItemSelected(RoboMenuItem(DrawerItem.MessagesIcon.menuId))
        StartHarness.pump()
        val centre = main.supportFragmentManager.findFragmentByTag(FragmentDetail.MESSAGE_CENTRE_DETAIL.tag)!!.requireView()

        centre.findViewById<View>(R.id.messagesToggle).performClick()
        centre.findViewById<ListView>(R.id.lvDriverMessages).performItemClick(null, 0, 0)
        val edit = centre.findViewById<DriverMessageEditText>(R.id.etDriverMessage)
        edit.text!!.insert(edit.selectionStart, "5m")
        centre.findViewById<View>(R.id.btnSend).performClick()

        val udp = DispatchServer.udp()
        val id = MobileToBaseMessage.DriverMessage.byte.toInt() and 0xFF
        assertTrue(StartHarness.pumpUntil { udp.received().any { it.id == id } })
        val data = udp.received().last { it.id == id }.data
        // Number 258 low byte first, the text's CRC (2 bytes), then the response's length and bytes.
        val n = data.size
        assertArrayEquals(byteArrayOf(0x02, 0x01), data.copyOfRange(n - 7, n - 5))
        assertArrayEquals(byteArrayOf(2, '5'.code.toByte(), 'm'.code.toByte()), data.copyOfRange(n - 3, n))
    }
}
