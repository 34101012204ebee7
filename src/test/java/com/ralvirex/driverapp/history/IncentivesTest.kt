package com.ralvirex.driverapp.history

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.JsonParser
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import stubs.dispatch.DispatchServer

/**
 * The drawer's Incentives entry from the app's start: the intro pages, then the driver's challenges (one
 * opened to its details) and held perks from the dispatch web API; one swipe on a perk uses it once. Two perks
 * that both take a destination each keep their own.
 */
@RunWith(RobolectricTestRunner::class)
class IncentivesTest {

    @After
    fun closeMainScreen() = MainScreen.close()

    /**
     * Looks up the fragment shown under that detail's tag and returns null when it is not added,
     * which is how the test sees that a screen has closed.
     */
    private fun MainActivity.shown(detail: FragmentDetail) = supportFragmentManager.findFragmentByTag(detail.tag)?.view

    /**
     * Rows with no title view or no text are skipped rather than failing the test.
     */
    private fun titles(list: RecyclerView) = MainScreen.rows(list).mapNotNull { it.findViewById<TextView>(R.id.title)?.text?.toString() }

    /**
     * Sends one synthetic touch at horizontal position x, halfway down the view, with down time
     * and event time both set to now, then pumps 20 ms so the view handles it before the next
     * event.
     */
    private fun touch(view: View, action: Int, x: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.height / 2f, 0))
        StartHarness.pump(20)
    }

    @Test
    fun challengesAndPerksShownAndOneSwipeUsesAPerkOnce() {
        // The store is changed before MainScreen.open, so the app finds these records from its
        // start.
        StartHarness.startStandIns()
        val store = DispatchServer.store()
        store.system().addProperty("apiVersion", 68) // the entry shows from web API version 68
        // The settings' features are replaced by the incentives flag alone.
        store.record("settings").asJsonObject.addProperty("features", DriverSettings.Features.INCENTIVES.value)
        // Two challenges are not frozen and one is, which is why the overview later shows 2 active
        // challenges; only "Weekly 10" carries a perk, and its two conditions are checked in the
        // details.
        store.putRecord("driverchallengesprogress", JsonParser.parseString(
            """[{"challengeID":11,"name":"Weekly 10","description":"10 jobs","bookingsGoal":10,"currentBookingsCount":6,"isFrozen":false,
                "perk":{"name":"Skip the queue","description":"Front of your zone","imageID":1,"pointCost":null,"conditions":[
                    {"imageID":1,"warningImageID":"","millisecondsRemaining":"0","description":"Weekdays only"},
                    {"imageID":1,"warningImageID":"","millisecondsRemaining":"0","description":"In the city"}]}},
               {"challengeID":12,"name":"Airport run","description":"3 airport jobs","bookingsGoal":3,"currentBookingsCount":1,"isFrozen":false},
               {"challengeID":13,"name":"Night owl","description":"5 night jobs","bookingsGoal":5,"currentBookingsCount":0,"isFrozen":true}]"""))
        // Perk 31 is held 2 times out of a maximum of 3, so one activation leaves it held once in
        // the store.
        store.putRecord("perks", JsonParser.parseString(
            """[{"autoID":"31","name":"Skip the queue","description":"Front of your zone","imageID":1,"currentHeld":2,"maxHeld":3,"conditions":[],"sourceName":"Weekly 10","flags":[]},
               {"autoID":"32","name":"Free coffee","description":"At the depot","imageID":1,"currentHeld":1,"maxHeld":1,"conditions":[],"sourceName":"Airport run","flags":[]}]"""))
        val main = MainScreen.open()

        // The first tap opens the intro: its two pages, each without its info button.
        MainScreen.drawerClick(main, DrawerItem.NavigationIncentives)
        // The !! fails the test here if the first tap did not open the intro.
        val intro = main.shown(FragmentDetail.INCENTIVES_OVERVIEW_INTO)!!
        StartHarness.pump()
        assertEquals(2, intro.findViewById<ViewPager2>(R.id.pager).adapter!!.itemCount)
        // single fails the test unless exactly one carousel page fragment is attached.
        val page = main.supportFragmentManager.fragments.single { it.javaClass.simpleName == "IncentiveCarouselPageFragment" }.requireView()
        assertEquals(View.GONE, page.findViewById<View>(R.id.info_button).visibility)
        intro.findViewById<View>(R.id.next).performClick()
        StartHarness.pump()
        val dots = intro.findViewById<LinearLayout>(R.id.dots) // one a page, the shown page's lit
        // After one tap on next, the first dot is dimmed to 0.2 and the second is lit at 1.
        assertEquals(listOf(0.2f, 1f), (0 until dots.childCount).map { dots.getChildAt(it).alpha })
        // A tap on next from the last page leaves the intro for the overview.
        intro.findViewById<View>(R.id.next).performClick()
        StartHarness.pump()

        val overview = main.shown(FragmentDetail.INCENTIVES)!!
        // The count fills in only after the web fetch, so the test pumps until it reads 2.
        assertTrue(StartHarness.pumpUntil { overview.findViewById<TextView>(R.id.active_challenges).text == main.getString(R.string.active_challenges, 2) })
        overview.findViewById<View>(R.id.challenges).performClick()
        StartHarness.pump()
        val challenges = main.shown(FragmentDetail.CHALLENGES)!!.findViewById<RecyclerView>(R.id.list)
        // The result is not asserted; if the adapter never arrives, the title check below fails
        // instead.
        StartHarness.pumpUntil { challenges.adapter != null }
        assertEquals(listOf("Weekly 10", "Airport run", "Night owl"), titles(challenges))

        // A challenge's details: its progress, its perk, and the perk's conditions behind the reward.
        MainScreen.rows(challenges).first { it.findViewById<TextView>(R.id.title)?.text == "Weekly 10" }.findViewById<View>(R.id.content_card).performClick()
        StartHarness.pump()
        val detail = main.shown(FragmentDetail.CHALLENGE_DETAIL)!!
        StartHarness.pumpUntil { detail.findViewById<TextView>(R.id.title).text == "Weekly 10" }
        // 6 and 10 are currentBookingsCount and bookingsGoal of challenge 11.
        assertEquals(listOf("6", "10", "Skip the queue"), listOf(R.id.progress, R.id.total, R.id.perk_title).map { detail.findViewById<TextView>(it).text.toString() })
        detail.findViewById<View>(R.id.reward).performClick()
        val conditions = detail.findViewById<RecyclerView>(R.id.list)
        StartHarness.pumpUntil { conditions.adapter!!.itemCount == 2 }
        assertEquals(listOf("Weekdays only", "In the city"), MainScreen.rows(conditions).map { it.findViewById<TextView>(R.id.text).text.toString() })
        detail.findViewById<View>(R.id.navigate_back).performClick()
        StartHarness.pump()

        main.shown(FragmentDetail.CHALLENGES)!!.findViewById<View>(R.id.navigate_back).performClick()
        StartHarness.pump()
        overview.findViewById<View>(R.id.rewards).performClick()
        StartHarness.pump()
        val perks = main.shown(FragmentDetail.PERKS)!!.findViewById<RecyclerView>(R.id.list)
        StartHarness.pumpUntil { perks.adapter!!.itemCount == 2 }
        val perkRows = MainScreen.rows(perks)
        assertEquals(listOf("Skip the queue", "Free coffee"), perkRows.map { it.findViewById<TextView>(R.id.title).text.toString() })
        // The first row is perk 31, the one whose activation is counted at the end.
        perkRows[0].findViewById<View>(R.id.root).performClick()
        StartHarness.pump()

        // One swipe of the thumb from start to end.
        val details = main.shown(FragmentDetail.PERKS_DETAIL)!!
        StartHarness.pumpUntil { details.findViewById<TextView>(R.id.title).text == "Skip the queue" }
        val swipe = details.findViewById<View>(R.id.swipeable_layout)
        touch(swipe, MotionEvent.ACTION_DOWN, 5f)
        // The moves go 20 pixels at a time across the full width, so the thumb reaches the end
        // before it is let go.
        for (x in 20..swipe.width step 20) touch(swipe, MotionEvent.ACTION_MOVE, x.toFloat())
        touch(swipe, MotionEvent.ACTION_UP, swipe.width.toFloat())
        // The perk's detail screen closes once the swipe completes.
        assertTrue(StartHarness.pumpUntil { main.shown(FragmentDetail.PERKS_DETAIL) == null })
        // Two more seconds pass so that any second activation request would be recorded before the
        // count.
        StartHarness.pump(2000)

        // The path is matched ignoring case.
        assertEquals(1, store.requests().count { it.method == "POST" && it.path.endsWith("perks/31/activate", true) })
        assertEquals(1, store.record("perks").asJsonArray[0].asJsonObject["currentHeld"].asInt)
    }

    @Test
    fun perksThatTakeADestinationEachKeepTheirOwnPerk() {
        StartHarness.startStandIns()
        DispatchServer.store().putRecord("perks", JsonParser.parseString(
            """[{"autoID":"41","name":"Home time","description":"Jobs towards home","imageID":1,"currentHeld":1,"maxHeld":1,"conditions":[],"extraDestinationAddressRequired":true},
               {"autoID":"42","name":"Airport bound","description":"Jobs towards the airport","imageID":1,"currentHeld":1,"maxHeld":1,"conditions":[],"extraDestinationAddressRequired":true}]"""))
        MainScreen.open()
        val controller = KoinJavaComponent.get<IncentiveController>(IncentiveController::class.java)

        // getMyPerks suspends, and runBlocking waits until the perks value is set.
        runBlocking { controller.getMyPerks() }
        // Both ids come back in order, each row with its own perk.
        assertEquals(listOf("41", "42"), controller.perks.value.data!!.map { it.perk!!.id })
    }
}
