package com.ralvirex.driverapp.history

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.percentlayout.widget.PercentRelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.data.Period
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.stats.fragment.StatsFragmentContainer
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import java.time.LocalDate
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.dispatch.DispatchServer

/**
 * The drawer's Reports from the app's start: Earnings tables the day's jobs by payment type, Ratings
 * lists the driver's star breakdown and the top drivers; and the report periods a day, a month and the
 * current period (clamped to the first job and to now).
 */
@RunWith(RobolectricTestRunner::class)
class ReportsJobTest {

    private fun at(month: Int, day: Int, hour: Int) = Calendar.getInstance().apply { clear(); set(2026, month, day, hour, 0) }

    /** The reports container with its first job date and "now" fixed. */
    private class Reports(val first: Calendar, val now: Calendar) : StatsFragmentContainer() {
        override fun getMinDate(): Calendar = first.clone() as Calendar
        override fun getMaxDate(): Calendar = now.clone() as Calendar
    }

    @After
    fun tearDown() = MainScreen.close()

    /** A sub-entry of the drawer's Reports, with Reports expanded as a tap on it does. */
    private fun reportsClick(main: MainActivity, item: DrawerItem) {
        val slider = main.findViewById<MaterialDrawerSliderView>(R.id.slider_start)
        val reports = slider.adapter.getPosition(DrawerItem.NavigationReports.id)
        if (slider.adapter.getPosition(item.id) < 0) slider.expandableExtension.expand(reports)
        MainScreen.drawerClick(main, item)
    }

    private fun MainActivity.shown(detail: FragmentDetail) = supportFragmentManager.findFragmentByTag(detail.tag)!!.requireView()

    @Test
    fun earningsAndRatingsFromTheDrawer() {
        StartHarness.startStandIns()
        val store = DispatchServer.store()
        store.record("settings").asJsonObject.addProperty("reports", 4 or 32) // the earnings and ratings reports
        store.putRecord("jobhistory/hours", JsonParser.parseString(
            """[{"hour":"${LocalDate.now()}T00:00:00","cashTotal":2600,"cashCount":2,"cashFare":2600,"cardTotal":1800,"cardCount":1,"cardFare":1800,
                "accountTotal":3100,"accountCount":1,"accountFare":3100,"areaCharge":0}]"""))
        store.putRecord("topdrivers", JsonParser.parseString(
            """{"rank":4,"rating":4.8,"fiveStar":40,"fourStar":8,"threeStar":2,"twoStar":0,"oneStar":0,"totalStarRatings":50,
                "topDrivers":[{"callsign":"D1007","forename":"Kim","surname":"Lee","rating":4.95},{"callsign":"D1003","forename":"Ola","surname":"Nowak","rating":4.9},
                {"callsign":"D1001","forename":"Alex","surname":"Driver","rating":4.85}]}"""))
        val main = MainScreen.open()

        // Earnings: the week so far, with today's four jobs in the totals row of each column.
        reportsClick(main, DrawerItem.NavigationEarnings)
        val earnings = main.shown(FragmentDetail.EARNINGS_DETAIL)
        fun total(column: Int) = earnings.findViewById<LinearLayout>(column).let { (it.getChildAt(it.childCount - 1) as TextView).text.toString() }
        StartHarness.pumpUntil { total(R.id.jobs_column) == "4" }
        assertEquals(listOf("4", "£26.00", "£18.00", "£31.00", "£75.00"),
            listOf(R.id.jobs_column, R.id.cash_column, R.id.prepay_column, R.id.account_column, R.id.total_column_small).map { total(it) })

        // Ratings: the star bars as shares of all ratings, then the top drivers.
        reportsClick(main, DrawerItem.NavigationRatings)
        val list = main.shown(FragmentDetail.RATING_DETAIL).findViewById<RecyclerView>(R.id.ratings_list_view)
        @Suppress("UNCHECKED_CAST") val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        StartHarness.pumpUntil { adapter.itemCount == 4 }
        val rows = (0 until adapter.itemCount).map { i -> adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView }
        val bars = listOf(R.id.valueFiveStar, R.id.valueFourStar, R.id.valueThreeStar).map {
            (rows[0].findViewById<View>(it).layoutParams as PercentRelativeLayout.LayoutParams).percentLayoutInfo.widthPercent
        }
        assertEquals(listOf(0.8f, 0.16f, 0.04f), bars)
        assertEquals(listOf("Kim Lee (D1007)", "Ola Nowak (D1003)", "You (D1001)"), rows.drop(1).map { it.findViewById<TextView>(R.id.driver_name).text.toString() })
    }

    @Test
    fun periodsOfTheReports() {
        val reports = Reports(at(Calendar.NOVEMBER, 2, 10), at(Calendar.DECEMBER, 16, 9))

        val today = reports.dateToPosition(reports.getMaxDate(), Period.DAY)
        assertEquals(44, today)
        val day = reports.positionToSelectedDays(today, Period.DAY)
        assertEquals(at(Calendar.DECEMBER, 16, 0).timeInMillis, day.first.dateTime.timeInMillis)
        assertEquals(at(Calendar.DECEMBER, 16, 9).timeInMillis, day.last.dateTime.timeInMillis)

        assertEquals(1, reports.dateToPosition(reports.getMaxDate(), Period.MONTH))
        val november = reports.positionToSelectedDays(0, Period.MONTH)
        assertEquals(at(Calendar.NOVEMBER, 2, 10).timeInMillis, november.first.dateTime.timeInMillis)
        assertEquals(at(Calendar.DECEMBER, 1, 0).timeInMillis - 1, november.last.dateTime.timeInMillis)
    }
}
