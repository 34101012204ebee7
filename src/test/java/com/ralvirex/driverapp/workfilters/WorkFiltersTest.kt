package com.ralvirex.driverapp.workfilters

import android.app.Application
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem
import com.mikepenz.materialdrawer.model.AbstractDrawerItem
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.workfilters.controller.WorkFiltersController
import com.ralvirex.driverapp.businesslogic.workfilters.models.CapabilitiesModel
import com.ralvirex.driverapp.businesslogic.workfilters.models.ColourModel
import com.ralvirex.driverapp.businesslogic.workfilters.models.WorkFilter
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import com.ralvirex.driverapp.workfilters.fragments.BidRadiusDialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import stubs.dispatch.DispatchServer
import stubs.mono.DriverService

/**
 * The overflow drawer's work filters: the Capabilities screen lists the driver's saved filter (from the
 * driver details) with the company's other capabilities and sends it back changed (PUT WorkFilter); the
 * bid-radius switch shows the saved flag.
 */
@RunWith(RobolectricTestRunner::class)
class WorkFiltersTest {

    @After
    fun closeMainScreen() = MainScreen.close()

    private fun savedFilter() = DispatchServer.store().record("details/1001").asJsonObject["workFilter"].asJsonObject

    /** A tap on [item] under the overflow drawer's work filters entry. */
    private fun workFiltersEntry(main: MainActivity, item: DrawerItem) {
        main.onOptionsItemSelected(RoboMenuItem(DrawerItem.OverflowIcon.menuId))
        val group = main.findViewById<MaterialDrawerSliderView>(R.id.slider_end).itemAdapter.adapterItems
            .single { it.identifier == DrawerItem.OpenWorkFilters.id.toLong() } as ExpandableDrawerItem
        val entry = group.subItems.single { it.identifier == item.id.toLong() } as AbstractDrawerItem<*, *>
        entry.onDrawerItemClickListener!!.invoke(View(main), entry, 0)
        StartHarness.pump()
    }

    @Test
    fun savedFilterListedChangedAndSentBack() {
        StartHarness.startStandIns()
        DispatchServer.store().system().addProperty("apiVersion", 68) // work filters show from web API version 66
        // The driver's saved filter: Wheelchair in orange, bookings outside the bid radius shown.
        savedFilter().add("work_filter_capabilities", JsonParser.parseString("""[{"name": "Wheelchair", "code": "WAV", "colour": {"r": 255, "g": 160, "b": 0}}]"""))
        savedFilter().addProperty("show_bookings_outside_bid_radius", true)
        val main = MainScreen.open()
        DriverService.get().zoneBroadcastVersion = 3 // a base that broadcasts a page per capability
        DriverService.get().zoneCounts(2, 0, 0)
        StartHarness.pump()

        workFiltersEntry(main, DrawerItem.NavigationCapabilities)
        val screen = main.supportFragmentManager.findFragmentByTag(FragmentDetail.CAPABILITIES.tag)!!.requireView()
        val list = screen.findViewById<RecyclerView>(R.id.capabilities_list)
        assertEquals(listOf("Wheelchair", "Estate", "Pets"), MainScreen.rows(list).map {
            it.findViewById<TextView>(R.id.capabilities_name).text.toString() })

        // Estate takes the first colour of the picker.
        MainScreen.rows(list)[1].findViewById<View>(R.id.capabilities_colour_picker).performClick()
        StartHarness.pump()
        val swatch = MainScreen.rows(screen.findViewById(R.id.capabilities_colour_picker_list))[0]
        swatch.performClick()
        screen.findViewById<View>(R.id.confirm).performClick()
        screen.findViewById<View>(R.id.capabilities_ok_holder).performClick()

        val sent = listOf("WAV" to ColourModel(255, 160, 0), "EST" to swatch.tag as ColourModel, "PET" to ColourModel(60, 180, 60))
        assertTrue(StartHarness.pumpUntil { savedFilter()["work_filter_capabilities"].asJsonArray.map { it.asJsonObject }
            .map { it["code"].asString to Gson().fromJson(it["colour"], ColourModel::class.java) } == sent })

        screen.findViewById<View>(R.id.navigate_back).performClick()
        StartHarness.pump()
        workFiltersEntry(main, DrawerItem.NavigationBidRadius)
        val bidRadius = main.supportFragmentManager.findFragmentByTag("BidRadiusDialogFragment") as BidRadiusDialogFragment
        assertTrue(bidRadius.radius.isChecked)
    }

    /** Leaving the Capabilities screen drops an unsent reorder, each time, back to the saved filter, also after the details are read again. */
    @Test
    @Config(application = Application::class)
    fun unsentReorderIsDroppedEachTime() {
        fun capability(c: String) = CapabilitiesModel().apply { name = c; code = c }
        val controller = WorkFiltersController()
        controller.availableCapabilities = listOf(capability("EST"), capability("PET"))
        controller.workFilter = WorkFilter(listOf(capability("WAV")), false)
        controller.workFilter = WorkFilter(listOf(capability("WAV")), false)
        repeat(2) {
            controller.swapCapabilitiesOrder(0, 1)
            controller.resetChanges()
            assertEquals(listOf("WAV", "EST", "PET"), controller.capabilitiesFlow.value.map { it.code })
        }
    }
}
