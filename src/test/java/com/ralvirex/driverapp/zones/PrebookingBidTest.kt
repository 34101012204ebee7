package com.ralvirex.driverapp.zones

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings
import com.ralvirex.driverapp.controllers.PreBookingBidController
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.services.WebAPIConnection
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
 * Prebookings: the overflow's Prebookings lists the jobs assigned ahead and those open for bids; a bid on a
 * prebooking is accepted, a bid on a second one at the same pickup time is refused as an overridable conflict,
 * with the booking id kept for the override, and the override then goes.
 */
@RunWith(RobolectricTestRunner::class)
class PrebookingBidTest {
    private val web = WebApiOnStandIn()

    @After
    fun tearDown() {
        MainScreen.close()
        web.stop()
    }

    private fun waitFor(done: () -> Boolean) = web.waitFor(done)

    private fun bids() = DispatchServer.store().record("prebooking/bids")?.asJsonArray?.map { it.asJsonObject.get("id").asLong } ?: emptyList()

    /**
     * From the overflow's Prebookings, the tabs count the job assigned ahead (stubs/data/dispatch/web/jobpreview.json)
     * and the three prebookings open for bids (prebooking.json), which the bidding tab lists.
     */
    @Test
    fun overflowPrebookingsListsTheJobsOpenForBids() {
        val store = StartHarness.startStandIns {
            addProperty("features", DriverSettings.Features.PREBOOKING_BID.value)
            addProperty("commands", DriverSettings.CommandTypes.JOB_PREVIEW.value)
        }
        store.system().addProperty("apiVersion", 61)   // bids on prebookings from web API version 61
        val main = MainScreen.open()
        MainScreen.overflowClick(main, DrawerItem.Prebookings)
        val screen = main.supportFragmentManager.findFragmentByTag(FragmentDetail.PREBOOKINGS_DETAIL.tag)!!.requireView()
        val tabs = screen.findViewById<TabLayout>(R.id.tab_manager)
        fun count(tab: Int) = tabs.getTabAt(tab)!!.view.findViewById<TextView>(R.id.number_of_entries).text.toString()
        tabs.getTabAt(1)!!.select()
        assertTrue(StartHarness.pumpUntil { count(0) == main.getString(R.string.prebookings_count, 1) && count(1) == main.getString(R.string.prebookings_count, 3) })

        val list = screen.findViewById<RecyclerView>(R.id.prebookings_recycler_view)
        // The screen's placeholder layout gives the list no height: it is laid out here at a phone's size.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 1600)
        assertEquals(listOf("1 High Street", "Market Square", "Central Station"),
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.pickup).text.toString() })
    }

    @Test
    fun bidConflictAndOverride() {
        web.start()
        val logOn = WebAPIConnection.authenticate()
        waitFor { logOn in web.answers }
        val controller = PreBookingBidController.instance

        controller.bid(8001L)
        waitFor { bids() == listOf(8001L) }

        var error: Pair<Int, Long?>? = null
        controller.onErrorBid.observeForever(Observer { error = it })
        controller.bid(8002L)
        waitFor { error != null }
        assertEquals(R.string.prebookings_release_error_conflict_override to 8002L, error)

        controller.bid(8002L, overrideConflict = true)
        waitFor { bids() == listOf(8001L, 8002L) }
    }
}
