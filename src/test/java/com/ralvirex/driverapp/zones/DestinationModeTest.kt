/*
 * The first three tests start StartHarness.startStandIns with the change-destination command, web
 * API version 58 and a destinationMode record in driver 1001's details. They then open MainScreen
 * and act through the home screen's buttons, using StartHarness.pumpUntil to wait for fragments,
 * UDP messages and controller state. The last test runs DestinationModeController alone on a plain
 * Application: it feeds the controller status changes and advances the main looper's clock.
 * MainScreen is closed after every test.
 */
package com.ralvirex.driverapp.zones

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings
import com.ralvirex.driverapp.controllers.DestinationModeController
import com.ralvirex.driverapp.controllers.StatusController
import com.ralvirex.driverapp.interrupt.BaseInterrupt.InterruptTags
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.view.RotateLoading
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.dispatch.DataChannel
import stubs.dispatch.DispatchServer

/**
 * The status bar's destination mode: its screen, confirmed for home, asks the base to enter destination mode;
 * the base's status gives the session's end time (the fleet's 120 minutes), and the status bar's online
 * leaves the mode on the base. Leaving tells the listeners once and cancels the session's time-out.
 */
@RunWith(RobolectricTestRunner::class)
class DestinationModeTest {

    @After
    fun close() = MainScreen.close()

    /**
     * Returns the view of the fragment tagged for the detail, or null when that fragment is
     * absent; the tests take null to mean a screen has closed.
     */
    private fun MainActivity.screen(detail: FragmentDetail) = supportFragmentManager.findFragmentByTag(detail.tag)?.view

    @Test
    fun homeSessionEnteredWithItsEndTimeThenLeft() {
        val store = StartHarness.startStandIns { addProperty("commands", DriverSettings.CommandTypes.CHANGE_DESTINATION.value) }
        store.system().addProperty("apiVersion", 58)   // destination mode from web API version 58, with its command
        store.record("details/1001").asJsonObject.add("destinationMode", JsonParser.parseString("""{"sessionLimit": 2, "sessionsUsed": 0}"""))
        val main = MainScreen.open()
        // Kept so the test can read the messages the app sends over UDP.
        val udp = DispatchServer.udp()

        main.screen(FragmentDetail.HOME_DETAIL)!!.findViewById<View>(R.id.btn_dest_mode).performClick()
        assertTrue(StartHarness.pumpUntil { main.screen(FragmentDetail.DESTINATION_MODE_DETAIL) != null })
        main.screen(FragmentDetail.DESTINATION_MODE_DETAIL)!!.findViewById<View>(R.id.confirm).performClick()
        assertTrue(StartHarness.pumpUntil { udp.received().any { it.id == DataChannel.M_ENTER_DESTINATION_MODE } })
        // The last enter message is the one checked, and its first data byte must be 2.
        assertEquals(2.toByte(), udp.received().last { it.id == DataChannel.M_ENTER_DESTINATION_MODE }.data[0])   // home

        assertTrue(StartHarness.pumpUntil { DestinationModeController.isOn })
        // The end time must lie within one minute of now plus 120 × 60 000 = 7 200 000 ms; the
        // values are compared as doubles with a 60 000 ms tolerance.
        assertEquals(System.currentTimeMillis() + 120 * 60_000.0, StatusController.destinationModeEndTime!!.toDouble(), 60_000.0)
        // Once the mode is on, the destination mode screen must close by itself.
        assertTrue(StartHarness.pumpUntil { main.screen(FragmentDetail.DESTINATION_MODE_DETAIL) == null })

        // Pressing online must send the leave message; the extra second of pumping lets the app
        // handle what follows before isOn is read.
        main.screen(FragmentDetail.HOME_DETAIL)!!.findViewById<View>(R.id.btn_online).performClick()
        assertTrue(StartHarness.pumpUntil { udp.received().any { it.id == DataChannel.M_LEAVE_DESTINATION_MODE } })
        StartHarness.pump(1000)
        assertFalse(DestinationModeController.isOn)
    }

    /** Setting a destination of his own, the driver sees his saved destination that has no zone in the list. */
    @Test
    fun savedDestinationWithoutZoneIsListed() {
        val store = StartHarness.startStandIns { addProperty("commands", DriverSettings.CommandTypes.CHANGE_DESTINATION.value) }
        store.system().addProperty("apiVersion", 58)
        // The saved address has coordinates but no zone.
        store.record("details/1001").asJsonObject.add("destinationMode", JsonParser.parseString(
            """{"sessionLimit": 2, "sessionsUsed": 0, "addresses": [{"address": "Market Square, Townsville", "latitude": 185400000, "longitude": -360000}]}"""))
        val main = MainScreen.open()

        main.screen(FragmentDetail.HOME_DETAIL)!!.findViewById<View>(R.id.btn_dest_mode).performClick()
        assertTrue(StartHarness.pumpUntil { main.screen(FragmentDetail.DESTINATION_MODE_DETAIL) != null })
        main.screen(FragmentDetail.DESTINATION_MODE_DETAIL)!!.findViewById<View>(R.id.set_dest).performClick()
        val list = main.screen(FragmentDetail.DESTINATION_MODE_DETAIL)!!.findViewById<RecyclerView>(R.id.list)
        // The list is filled after set_dest is pressed, so the test waits until the adapter holds
        // one row.
        assertTrue(StartHarness.pumpUntil { list.adapter!!.itemCount == 1 })
        // Only the part before the comma is expected as the row's title, not the full saved
        // address.
        assertEquals("Market Square", MainScreen.rows(list).single().findViewById<TextView>(R.id.title).text.toString())
    }

    /** Driver details the base fails to send once, sent again from the retry dialog, open the screen and leave no loader turning. */
    @Test
    fun driverDetailsRetriedLeaveNoLoader() {
        val store = StartHarness.startStandIns { addProperty("commands", DriverSettings.CommandTypes.CHANGE_DESTINATION.value) }
        store.system().addProperty("apiVersion", 58)
        store.record("details/1001").asJsonObject.add("destinationMode", JsonParser.parseString("""{"sessionLimit": 2, "sessionsUsed": 0}"""))
        val main = MainScreen.open()
        // The readable details are kept so they can be put back once the first read has failed.
        val details = store.record("details/1001")
        // A bare JSON string in place of the details object makes the read fail.
        store.putRecord("details/1001", JsonPrimitive("unreadable"))   // the first read fails

        main.screen(FragmentDetail.HOME_DETAIL)!!.findViewById<View>(R.id.btn_dest_mode).performClick()
        // The failed read must raise the web API retry dialog, found by its interrupt tag.
        assertTrue(StartHarness.pumpUntil { main.supportFragmentManager.findFragmentByTag(InterruptTags.WEBAPI_CONNECTION_RETRY.name) != null })
        // The details are restored before the retry so that the second read succeeds.
        store.putRecord("details/1001", details)
        MainScreen.dialog(main, InterruptTags.WEBAPI_CONNECTION_RETRY).getActionButton(WhichButton.POSITIVE).performClick()
        assertTrue(StartHarness.pumpUntil { main.screen(FragmentDetail.DESTINATION_MODE_DETAIL) != null })
        StartHarness.pump(1000)
        // One second after the screen opened, the rotate_loading view must have stopped.
        assertFalse(main.findViewById<RotateLoading>(R.id.rotate_loading).isStart())
    }

    @Test
    @Config(application = Application::class)
    fun enteredThenLeftEndsOnceAndCancelsTheTimeOut() {
        // Listener calls are recorded in order, so a second "ends" or any "aboutToEnd" would show
        // in the list.
        val events = mutableListOf<String>()
        DestinationModeController.attach(object : DestinationModeController.DestinationModeTimerListener {
            override fun onDestinationModeAboutToEnd() { events += "aboutToEnd" }
            override fun onDestinationModeEnds() { events += "ends" }
        })

        // The first "on", with its end 90 s ahead, starts the session's timers.
        DestinationModeController.onStatusChanged(true, System.currentTimeMillis() + 90_000)
        assertTrue(DestinationModeController.isOn)
        // A repeated "on" keeps the running timers; "off" ends the mode.
        DestinationModeController.onStatusChanged(true, System.currentTimeMillis() + 10_000)
        // "Off", given a zero end time, ends the mode before either end time is reached.
        DestinationModeController.onStatusChanged(false, 0)
        // Three minutes of looper time pass both the 90 s and the 10 s end times, so any timer
        // still running would add an event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))

        // A single "ends" and no "aboutToEnd" show that the "off" told the listeners once and that
        // no timer from the two "on" calls fired.
        assertEquals(listOf("ends"), events)
        assertEquals(false, DestinationModeController.isOn)
    }
}
