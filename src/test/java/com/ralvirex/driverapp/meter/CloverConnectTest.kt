/*
 * Runs the Clover connect screen, which the main screen shows on opening once the service config
 * chooses the Clover reader. One test submits a terminal id and waits until SettingsController
 * holds it. Another submits the same id a second time through the new-device form and checks that
 * the kept list still has one entry. The last closes the screen and looks into RalvirexMessenger's
 * listener set through reflection. Each test ends with MainScreen.close, so a main screen never
 * outlives its test.
 */
package com.ralvirex.driverapp.meter

import android.view.View
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.clover.CloverConnectViewModel
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.util.RalvirexMessenger
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import com.ralvirex.driverservice.RalvirexConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.mono.DriverService

/**
 * With the Clover reader the settings choose and no terminal yet, the main screen opens Clover
 * connect; a terminal id typed there is authorised with the office, found on the Clover cloud and kept as
 * the selected device.
 */
@RunWith(RobolectricTestRunner::class)
class CloverConnectTest {

    @After
    fun close() = MainScreen.close()

    @Test
    fun terminalFoundOnTheCloudIsKept() {
        // Set before opening, since the lookup just after expects Clover connect already added and
        // its !! throws otherwise.
        DriverService.get().config.PaymentCardReader = RalvirexConfig.CardReaderType.CLOVER
        val main = MainScreen.open()
        val screen = main.supportFragmentManager.findFragmentByTag(FragmentDetail.CLOVER_CONNECT.tag)!!.requireView()

        screen.findViewById<EditText>(R.id.clover_connect_device_nickname).setText("Cab 1001")
        screen.findViewById<EditText>(R.id.clover_connect_device_id).setText("C043UQ03550001")
        screen.findViewById<View>(R.id.connect).performClick()
        // The wait is on the stored device id; the success panel is checked only after one more
        // pump lets queued work run.
        assertTrue(StartHarness.pumpUntil { SettingsController.cloverDeviceId == "C043UQ03550001" })
        StartHarness.pump()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.clover_connect_success).visibility)
    }

    /** A terminal id typed again on the new-device form is checked and kept once, and the spinner ends. */
    @Test
    fun knownTerminalTypedAgainIsKeptOnce() {
        DriverService.get().config.PaymentCardReader = RalvirexConfig.CardReaderType.CLOVER
        val main = MainScreen.open()
        val screen = main.supportFragmentManager.findFragmentByTag(FragmentDetail.CLOVER_CONNECT.tag)!!.requireView()
        val success = screen.findViewById<View>(R.id.clover_connect_success)

        screen.findViewById<EditText>(R.id.clover_connect_device_id).setText("C043UQ03550001")
        screen.findViewById<View>(R.id.connect).performClick()
        assertTrue(StartHarness.pumpUntil { success.visibility == View.VISIBLE })
        screen.findViewById<View>(R.id.clover_connect_success_device_name_close).performClick()   // back to the known list
        StartHarness.pump()
        screen.findViewById<View>(R.id.clover_connect_existing_connect_new).performClick()
        StartHarness.pump()
        assertEquals(View.GONE, success.visibility)

        // The id field is not typed into again, so the connect sends the id still in it from the
        // first attempt.
        screen.findViewById<View>(R.id.connect).performClick()   // the same id again
        assertTrue(StartHarness.pumpUntil { success.visibility == View.VISIBLE })
        StartHarness.pump()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.loading).visibility)
        // A second stored entry for the repeated id would make this list two ids long.
        assertEquals(listOf("C043UQ03550001"), SettingsController.cloverDeviceList.map { it.id })
    }

    /** Closed, the screen's view model no longer listens for the driver service's replies. */
    @Test
    fun closedScreenStopsListening() {
        DriverService.get().config.PaymentCardReader = RalvirexConfig.CardReaderType.CLOVER
        val main = MainScreen.open()
        val screen = main.supportFragmentManager.findFragmentByTag(FragmentDetail.CLOVER_CONNECT.tag)!!
        // With the fragment as owner the provider hands back the screen's existing view model, so
        // the check below is on the very instance that was listening.
        val viewModel = ViewModelProvider(screen)[CloverConnectViewModel::class.java]
        screen.requireView().findViewById<View>(R.id.close).performClick()
        // Either flag will do, as the removal may still be in progress when the wait ends.
        assertTrue(StartHarness.pumpUntil { screen.isRemoving || !screen.isAdded })
        StartHarness.pump()
        // The messenger instance sits in a static field, hence get(null); a renamed field would
        // fail here with an exception, not an assertion.
        val messenger = RalvirexMessenger::class.java.getDeclaredField("mRalvirexMessenger").apply { isAccessible = true }.get(null)
        val listeners = RalvirexMessenger::class.java.getDeclaredField("commandListeners").apply { isAccessible = true }.get(messenger) as Set<*>
        assertTrue(viewModel !in listeners)
    }
}
