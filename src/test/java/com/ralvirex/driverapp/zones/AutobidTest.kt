package com.ralvirex.driverapp.zones

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.materialdrawer.model.AbstractDrawerItem
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings
import com.ralvirex.driverapp.controllers.AutobidController
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem

/**
 * The overflow's Autobid, for a company with autobid on (web API version 76): its preferred zones list the web
 * API's zones open to autobid with the driver's saved one on; a zone switched on there is saved, which the server then holds.
 * A radius above the company's maximum (10, from its autobid settings) is refused.
 */
@RunWith(RobolectricTestRunner::class)
class AutobidTest {

    @After
    fun close() = MainScreen.close()

    private fun MainActivity.screen(detail: FragmentDetail) = supportFragmentManager.findFragmentByTag(detail.tag)?.view

    @Test
    fun preferredZoneSwitchedOnIsSaved() {
        val store = StartHarness.startStandIns { addProperty("features", DriverSettings.Features.AUTOBID_ENABLED.value) }
        store.system().addProperty("apiVersion", 76)
        val main = MainScreen.open()
        assertTrue(StartHarness.pumpUntil { AutobidController.stateLiveData.value == AutobidController.State.AVAILABLE })

        main.onOptionsItemSelected(RoboMenuItem(DrawerItem.OverflowIcon.menuId))
        val entry = main.findViewById<MaterialDrawerSliderView>(R.id.slider_end).itemAdapter.adapterItems
            .single { it.identifier == DrawerItem.Autobid.id.toLong() } as AbstractDrawerItem<*, *>
        entry.onDrawerItemClickListener!!.invoke(View(main), entry, 0)
        StartHarness.pump()
        main.screen(FragmentDetail.AUTO_BID_DETAIL)!!.findViewById<View>(R.id.preferred_zones_card).performClick()
        StartHarness.pump()

        val list = main.screen(FragmentDetail.AUTO_BID_ZONE)!!.findViewById<RecyclerView>(R.id.list)
        // the rows as the list binds them
        val rows = MainScreen.rows(list)
        assertEquals(listOf("Centre" to true, "Station" to false),   // Airport is excluded from autobid
            rows.map { it.findViewById<TextView>(R.id.text).text.toString() to it.findViewById<SwitchCompat>(R.id.enabled_switch).isChecked })
        rows[1].findViewById<SwitchCompat>(R.id.enabled_switch).performClick()
        main.screen(FragmentDetail.AUTO_BID_ZONE)!!.findViewById<View>(R.id.floatingActionButton).performClick()

        assertTrue(StartHarness.pumpUntil { main.screen(FragmentDetail.AUTO_BID_ZONE) == null })
        assertEquals(listOf(1, 2), store.record("autobiddriverconfig").asJsonObject.getAsJsonArray("preferredZones").map { it.asInt })
        assertEquals(AutobidController.DistanceError.TOO_FARE, AutobidController.isValidDistance("12"))
        assertEquals(AutobidController.DistanceError.NONE, AutobidController.isValidDistance("10"))

        // Closed with the app, the preferred zones screen no longer follows the autobid zones.
        MainScreen.close()
        assertFalse(AutobidController.zonesLiveData.hasObservers())
    }
}
