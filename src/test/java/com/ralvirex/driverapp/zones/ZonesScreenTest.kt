package com.ralvirex.driverapp.zones

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.ZoneManagerAdapter
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings.CommandTypes
import com.ralvirex.driverapp.contents.ZonesOverlayFragment
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.fragment.activeBid.ZonesBidHostFragment
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import stubs.dispatch.DataChannel
import stubs.dispatch.DispatchServer
import stubs.mono.DriverService

/**
 * The zones icon shows the web API's zones with the counts the base broadcasts; from a zone's
 * sheet, plot, bid and enquire reach the data channel.
 */
@RunWith(RobolectricTestRunner::class)
class ZonesScreenTest {

    @After
    fun close() = MainScreen.close()

    @Test
    fun zonesShowCountsAndPlotBidQueryReachTheBase() {
        val main = MainScreen.open()
        // A company that lets its drivers bid while busy, enquire and plot while busy.
        ApiConfiguration.driverSettings.busyZones = "bid"
        ApiConfiguration.driverSettings.commands =
            CommandTypes.BID.value or CommandTypes.ZONE_ENQUIRY.value or CommandTypes.PLOT_WHILE_BUSY.value
        DriverService.get().zoneCounts(2, 3, 1)
        StartHarness.pump()

        val row = stationRow(main)
        assertEquals("3" to "1", row.findViewById<TextView>(R.id.tvZoneMngCurrentJobs).text.toString() to
            row.findViewById<TextView>(R.id.tvZoneMngNoCars).text.toString())

        val udp = DispatchServer.udp()
        // The plot goes last: the clear status that answers it takes the screen back to the job view.
        for ((command, reached) in listOf<Pair<Int, (DataChannel.Message) -> Boolean>>(
            R.string.bid to { it.kind == DataChannel.M_BID && it.command == 2 },
            R.string.enquire to { it.kind == DataChannel.M_COMMAND_PLOT && it.command == 502 },
            R.string.plot_in_zone to { it.kind == DataChannel.M_COMMAND_PLOT && it.command == 2 })) {
            stationRow(main).findViewById<View>(R.id.btnZoneMngItemClick).performClick()
            StartHarness.pump()
            sheetCommand(overlay(main.supportFragmentManager)!!.requireView().findViewById(R.id.llZoneSheetCommands),
                main.getString(command)).performClick()
            assertTrue(main.getString(command), StartHarness.pumpUntil { udp.received().any(reached) })
        }
    }

    /** Turned (made anew from its saved state), the main screen's home pager names no main page but the one it shows. */
    @Test
    fun turnedMainScreenNamesOnlyItsShownMainPage() {
        val main = MainScreen.recreate(MainScreen.open())
        val home = main.supportFragmentManager.findFragmentByTag(FragmentDetail.HOME_DETAIL.tag) as ZonesBidHostFragment
        val named = home.adapter!!.mainFragment
        assertTrue(named == null || named === main.mainFragment && named.isAdded)
    }

    /** The zones screen from the toolbar's zones icon (when not open yet), and its row for zone 2, Station. */
    private fun stationRow(main: MainActivity): View {
        if (overlay(main.supportFragmentManager) == null) {
            main.onOptionsItemSelected(RoboMenuItem(DrawerItem.ZonesViewIcon.menuId))
            StartHarness.pump()
        }
        val list = overlay(main.supportFragmentManager)!!.requireView().findViewById<RecyclerView>(R.id.rvZoneMngZones)
        val station = (list.adapter as ZoneManagerAdapter).zones.indexOfFirst { it.zone.Name == "Station" }
        list.scrollToPosition(station)
        // The home page's placeholder layouts give the list no height: it is laid out here at a phone's size.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        return list.findViewHolderForAdapterPosition(station)!!.itemView
    }

    private fun overlay(fragments: FragmentManager): ZonesOverlayFragment? =
        fragments.fragments.firstNotNullOfOrNull { it as? ZonesOverlayFragment ?: overlay(it.childFragmentManager) }

    private fun sheetCommand(commands: ViewGroup, label: String): View =
        (0 until commands.childCount).map { commands.getChildAt(it) as ViewGroup }
            .first { item -> (0 until item.childCount).any { (item.getChildAt(it) as? TextView)?.text?.toString() == label } }
}
