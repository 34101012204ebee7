package com.ralvirex.driverapp.businesslogic.bids

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.dispatch.DispatchServer

/**
 * The base sends the bookings open for bids on the data channel; the home screen's active bids tab counts
 * them and lists them with their details from the web API (stubs/data/dispatch/web/activebooking.json), and a
 * long press on one opens its bid details.
 */
@RunWith(RobolectricTestRunner::class)
class ActiveBidBookingsTest {

    @After
    fun close() = MainScreen.close()

    private fun MainActivity.shown(detail: FragmentDetail) = supportFragmentManager.findFragmentByTag(detail.tag)?.view

    @Test
    fun activeBidsAreListedAndOpenTheirDetails() {
        val store = StartHarness.startStandIns { addProperty("features", DriverSettings.Features.ACTIVE_BID.value) }
        store.system().addProperty("apiVersion", 75)   // the active bids tab from web API version 75, with its feature
        val main = MainScreen.open()
        DispatchServer.udp().sendActiveBidBookings(longArrayOf(7001, 1, 0), longArrayOf(7002, 1, 0))

        val home = main.shown(FragmentDetail.HOME_DETAIL)!!
        val tabs = home.findViewById<TabLayout>(R.id.tab_manager)
        assertTrue(StartHarness.pumpUntil { tabs.getTabAt(1)!!.customView!!.findViewById<TextView>(R.id.number_of_entries).text == "(2)" })
        tabs.getTabAt(1)!!.select()
        assertTrue(StartHarness.pumpUntil { home.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount == 2 })
        val list = home.findViewById<RecyclerView>(R.id.list)
        // The page's placeholder layout gives the list no height: it is laid out here at a phone's size.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 1600)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("1 High Street", "Central Station"), rows.map { it.findViewById<TextView>(R.id.pickup).text.toString() })

        rows[1].findViewById<View>(R.id.content_layout).performLongClick()
        assertTrue(StartHarness.pumpUntil { main.shown(FragmentDetail.BID_DETAILS)?.findViewById<ViewGroup>(R.id.stops)?.childCount == 2 })
        val details = main.shown(FragmentDetail.BID_DETAILS)!!
        val stops = details.findViewById<ViewGroup>(R.id.stops)
        assertEquals(listOf("Central Station, Townsville (Station)", "Market Square, Townsville (Centre)"),
            (0 until stops.childCount).map { stops.getChildAt(it).findViewById<TextView>(R.id.list_item_job_offer_stage_address).text.toString() })
    }
}
