package com.ralvirex.driverapp.zones

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.tabs.TabLayout
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings
import com.ralvirex.driverapp.controllers.PreBookingBidController
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.interrupt.BaseInterrupt.InterruptTags
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.dispatch.DispatchServer

/**
 * Prebookings: the overflow's Prebookings lists the jobs assigned ahead and those open for bids; a bid on a
 * prebooking is accepted, a bid on a second one at the same pickup time is refused as an overridable conflict,
 * with the booking id kept for the override, and the override then goes. A reject of a job assigned ahead that
 * the driver cancels at the penalty disclaimer springs its card back.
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

    /**
     * The job assigned ahead (jobpreview.json), opened from the Prebookings list and swiped away to reject it, where
     * the company's penalty disclaimer asks first: the driver's No springs the card back, asks nothing more and
     * leaves the card to swipe again.
     */
    @Test
    fun rejectCancelledAtTheDisclaimerSpringsTheCardBack() {
        val store = StartHarness.startStandIns {
            addProperty("features", DriverSettings.Features.PREBOOKING_BID.value)
            addProperty("commands", DriverSettings.CommandTypes.JOB_PREVIEW.value)
            addProperty("bidForPrebookingsPenaltyDisclaimer", "A late cancellation is charged.")
        }
        store.system().addProperty("apiVersion", 61)
        val main = MainScreen.open()
        MainScreen.overflowClick(main, DrawerItem.Prebookings)
        val screen = main.supportFragmentManager.findFragmentByTag(FragmentDetail.PREBOOKINGS_DETAIL.tag)!!.requireView()
        val list = screen.findViewById<RecyclerView>(R.id.prebookings_recycler_view)
        assertTrue(StartHarness.pumpUntil { list.adapter?.itemCount == 1 })
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 1600)
        list.getChildAt(0).findViewById<View>(R.id.content_layout).performClick()
        fun details() = main.supportFragmentManager.findFragmentByTag(FragmentDetail.BID_DETAILS.tag)?.view
        assertTrue(StartHarness.pumpUntil { details()?.isShown == true })
        // The screen is laid out here at a phone's size, as the list above.
        details()!!.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        details()!!.layout(0, 0, 480, 1600)
        val swipe = details()!!.findViewById<View>(R.id.active_bid_details_swipe)
        val card = details()!!.findViewById<View>(R.id.active_bid_details_drag_card)
        fun disclaimer() = main.supportFragmentManager.findFragmentByTag(InterruptTags.CUSTOM_MESSAGE.name)
        // A swipe of the finger to the left across the card.
        fun swipeLeft() {
            val t = SystemClock.uptimeMillis()
            fun touch(action: Int, x: Float) = swipe.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, card.height / 2f, 0))
                .also { StartHarness.pump(20) }
            touch(MotionEvent.ACTION_DOWN, swipe.width - 5f)
            for (x in swipe.width - 20 downTo 0 step 20) touch(MotionEvent.ACTION_MOVE, x.toFloat())
            touch(MotionEvent.ACTION_UP, 0f)
        }

        swipeLeft()
        assertTrue(StartHarness.pumpUntil { disclaimer() != null })
        MainScreen.dialog(main, InterruptTags.CUSTOM_MESSAGE).getActionButton(WhichButton.NEGATIVE).performClick()
        StartHarness.pump(1000)
        assertNull(disclaimer())
        assertEquals(0f, card.rotation)

        swipeLeft()
        assertTrue(StartHarness.pumpUntil { disclaimer() != null })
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
