package com.ralvirex.driverapp.settings

import android.bluetooth.BluetoothAdapter
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.afollestad.materialdialogs.list.checkItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverservice.RalvirexBluetoothDevice
import java.util.EnumSet
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.mono.DriverService

/**
 * The drawer's settings screen: the speakerphone and app-theme choices are stored and shown, the
 * service version's developer code turns developer mode on, and Manage Bluetooth connects the phone's
 * paired printer through the driver service.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @After
    fun closeMainScreen() = MainScreen.close()

    private lateinit var settings: SettingsActivity

    /** The settings screen, opened from the main screen's drawer. */
    private fun openSettings() {
        val main = MainScreen.open()
        val footer = main.findViewById<MaterialDrawerSliderView>(R.id.slider_start).stickyFooterView as ViewGroup
        (0 until footer.childCount).map { footer.getChildAt(it) }
            .single { (it.tag as? IDrawerItem<*>)?.identifier == DrawerItem.Settings.id.toLong() }.performClick()
        StartHarness.pump()
        settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        StartHarness.pump(500)
    }

    private fun composeRoots(view: View): List<RootForTest> =
        if (view is RootForTest) listOf(view)
        else if (view is ViewGroup) (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) } else emptyList()

    /** What the screen's windows (the list, an open drop-down) show, merged as a driver reads it. */
    private fun nodes(): List<SemanticsNode> =
        WindowManagerGlobal.getInstance().windowViews.flatMap { composeRoots(it) }.flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

    private fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()

    /** The row whose first text is [title], scrolled into view. */
    private fun row(title: String): SemanticsNode {
        val list = nodes().single { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
        for (index in 0 until list.config[SemanticsProperties.CollectionInfo].rowCount) {
            nodes().firstOrNull { texts(it).firstOrNull() == title }?.let { return it }
            list.config[SemanticsActions.ScrollToIndex].action!!(index)
            StartHarness.pump()
        }
        return nodes().first { texts(it).firstOrNull() == title }
    }

    private fun tap(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!()
        StartHarness.pump(500)
    }

    /** The drop-down row [title] opened and [option] picked; returns the row's subtitle then. */
    private fun choose(title: String, option: String): String {
        tap(row(title))
        tap(nodes().single { texts(it) == listOf(option) })
        return texts(row(title))[1]
    }

    @Test
    fun speakerphoneAndThemeChoicesStoredAndShown() {
        openSettings()
        // Frames at the display's pace, as on a device: an open drop-down's popup asks for a frame on every frame
        // to follow its anchor (unpaused, Robolectric runs them back to back and never idles).
        ShadowChoreographer.setPaused(true)

        assertEquals("Never", choose(settings.getString(R.string.speaker_phone_pref), "Never"))
        assertEquals("3", SettingsController.speakerPhone)
        assertEquals("Selected: Dark", choose(settings.getString(R.string.app_theme), "Dark"))
        assertEquals("2", SettingsController.appTheme)
    }

    @Test
    fun developerCodeTurnsDeveloperModeOn() {
        openSettings()
        val simulateMode = settings.getString(R.string.simulate_mode_title)

        fun enterCode(code: String) {
            val version = row(settings.getString(R.string.service_version))
            repeat(15) { version.config[SemanticsActions.OnClick].action!!() }
            StartHarness.pump()
            val dialog = (settings.supportFragmentManager.findFragmentByTag("DemoCodeDialogFragment") as DialogFragment).dialog as MaterialDialog
            dialog.getInputField().setText(code)
            dialog.getActionButton(WhichButton.POSITIVE).performClick()
            StartHarness.pump(500)
        }
        enterCode("1234")
        assertFalse(SettingsController.devMode)

        enterCode("3862")
        assertTrue(SettingsController.devMode)
        assertTrue(nodes().any { texts(it).firstOrNull() == simulateMode })
    }

    /**
     * Manage Bluetooth lists the phone's paired devices; one picked as the printer is connected by the driver
     * service and listed as the printer, until the driver removes it. One the phone has stopped pairing with
     * meanwhile fails to connect.
     */
    @Test
    fun pairedPrinterConnectsAnUnpairedOneFails() {
        DriverService.get().config.BluetoothTypes = EnumSet.of(RalvirexBluetoothDevice.Type.PRINTER)   // the company's devices
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        val old = adapter.getRemoteDevice("66:77:88:99:AA:BB")
        shadowOf(adapter).setBondedDevices(setOf(printer, old))   // paired on the phone
        openSettings()
        ShadowChoreographer.setPaused(true)
        tap(row(settings.getString(R.string.manage_bluetooth_devices)))
        val list = settings.findViewById<RecyclerView>(R.id.devices_list)
        @Suppress("UNCHECKED_CAST") val devices = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // the paired device's row (after the list's header), as the list binds it
        fun row(address: String): View {
            val position = 1 + (list.adapter as ManageBluetoothRecyclerViewAdapter).pairedDevices.indexOfFirst { it.address == address }
            return devices.createViewHolder(list, devices.getItemViewType(position)).also { devices.bindViewHolder(it, position) }.itemView
        }
        fun pickAsPrinter(address: String) {
            row(address).performClick()
            StartHarness.pump()
            val types = ShadowDialog.getLatestDialog() as MaterialDialog
            types.checkItem(0)   // the printer, the one type the company uses
            types.getActionButton(WhichButton.POSITIVE).performClick()
            StartHarness.pump()
        }

        pickAsPrinter("00:11:22:33:44:55")
        assertTrue(StartHarness.pumpUntil { ShadowToast.getTextOfLatestToast() == settings.getString(R.string.bluetooth_connection_succeeded) })
        assertEquals(listOf("00:11:22:33:44:55"), DriverService.get().bluetoothDevices.map { it.Address })
        assertEquals("(${settings.getString(R.string.bluetooth_printer)})", row("00:11:22:33:44:55").findViewById<TextView>(R.id.tvDeviceType).text.toString())

        shadowOf(adapter).setBondedDevices(setOf(printer))   // the phone forgets the other one
        pickAsPrinter("66:77:88:99:AA:BB")
        assertTrue(StartHarness.pumpUntil { ShadowToast.getTextOfLatestToast() == settings.getString(R.string.bluetooth_connection_failed) })
        assertEquals(listOf("00:11:22:33:44:55"), DriverService.get().bluetoothDevices.map { it.Address })

        row("00:11:22:33:44:55").findViewById<View>(R.id.cancelIcon).performClick()   // the printer removed
        StartHarness.pump()
        assertTrue(DriverService.get().bluetoothDevices.isEmpty())
    }
}
