package com.ralvirex.driverapp.zones

import android.view.View
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.controllers.ZonesController
import com.ralvirex.driverapp.fragment.zoneChange.ZoneChangedFragment
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.dispatch.DispatchServer
import stubs.mono.DriverService

/**
 * The zone file changes on the server and the base tells the driver: after the warning the new zones are on
 * the driver service and in the app's zone list, and the old-versus-new difference names the zone whose
 * boundary moved.
 */
@RunWith(RobolectricTestRunner::class)
class ZoneChangeTest {

    @After
    fun closeMainScreen() = MainScreen.close()

    @Test
    fun changedZoneFileReachesTheServiceAndTheZoneList() {
        val main = MainScreen.open()
        val service = DriverService.get()
        assertEquals(4, service.zonePolygons.single { it.ZoneId == 2.toShort() }.Points.size)

        // Zone 2 (Station) gets a fifth boundary point and zone 1 a new name on the server.
        val zones = DispatchServer.store().record("zones").deepCopy().asJsonObject
        zones.getAsJsonArray("zones")[1].asJsonObject.getAsJsonArray("points")
            .add(JsonParser.parseString("""{"x": -390000, "y": 185430000}"""))
        zones.getAsJsonArray("zones")[0].asJsonObject.addProperty("name", "City Centre")
        DispatchServer.store().putRecord("zones", zones)
        service.observer.onNotification(6)
        assertTrue(StartHarness.pumpUntil { main.supportFragmentManager.findFragmentByTag(FragmentDetail.ZONE_CHANGE_WARNING.tag)?.view != null })
        main.supportFragmentManager.findFragmentByTag(FragmentDetail.ZONE_CHANGE_WARNING.tag)!!.requireView().findViewById<View>(R.id.confirm).performClick()
        StartHarness.pump()

        assertEquals(5, service.zonePolygons.single { it.ZoneId == 2.toShort() }.Points.size)
        assertEquals("City Centre", service.zones.single { it.ZoneId == 1.toShort() }.Name)
        assertEquals("City Centre", ZonesController.getZones().first().zone.Name)
        val changes = DataStore.getOldZoneCache().getZoneDif(DataStore.getFromZonesCache())
        assertEquals(listOf("Station"), changes.map { it.name })

        // The changed zones' screen (which the next main screen's warning opens) keeps its pages to itself:
        // closed, it leaves none on the main screen. Checked in this case: a second start of the app in one JVM
        // was once refused its activation by the data channel stand-in that the first start had used.
        main.showNewZones()
        fun host() = main.supportFragmentManager.findFragmentByTag(FragmentDetail.ZONE_CHANGED.tag)
        fun pages() = (main.supportFragmentManager.fragments + (host()?.childFragmentManager?.fragments ?: emptyList()))
            .filterIsInstance<ZoneChangedFragment>()
        assertTrue(StartHarness.pumpUntil { host()?.view != null })
        // The placeholder layout gives the pager no height: it is laid out here at a phone's size.
        val pager = host()!!.requireView().findViewById<View>(R.id.view_pager)
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        pager.layout(0, 0, 480, 800)
        assertTrue(StartHarness.pumpUntil { pages().isNotEmpty() })

        host()!!.requireView().findViewById<View>(R.id.close).performClick()
        assertTrue(StartHarness.pumpUntil { host() == null })
        assertEquals(emptyList<ZoneChangedFragment>(), pages())
    }
}
