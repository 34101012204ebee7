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
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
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
 * lists the driver's star breakdown and the top drivers, Missed jobs tables the missed jobs by kind,
 * Average charts the driver's earnings against the average earner's, Busy periods lists the busy hours
 * the driver missed; and the report periods a day, a month and the current period (clamped to the
 * first job and to now).
 */
@RunWith(RobolectricTestRunner::class)
class ReportsTest {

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

    /** The totals row (the last child) of a column of a report's table. */
    private fun View.total(column: Int) = findViewById<LinearLayout>(column).let { (it.getChildAt(it.childCount - 1) as TextView).text.toString() }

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
        StartHarness.pumpUntil { earnings.total(R.id.jobs_column) == "4" }
        assertEquals(listOf("4", "£26.00", "£18.00", "£31.00", "£75.00"),
            listOf(R.id.jobs_column, R.id.cash_column, R.id.prepay_column, R.id.account_column, R.id.total_column_small).map { earnings.total(it) })

        // Ratings: the star bars as shares of all ratings, then the top drivers.
        reportsClick(main, DrawerItem.NavigationRatings)
        val list = main.shown(FragmentDetail.RATING_DETAIL).findViewById<RecyclerView>(R.id.ratings_list_view)
        StartHarness.pumpUntil { list.adapter!!.itemCount == 4 }
        val rows = MainScreen.rows(list)
        val bars = listOf(R.id.valueFiveStar, R.id.valueFourStar, R.id.valueThreeStar).map {
            (rows[0].findViewById<View>(it).layoutParams as PercentRelativeLayout.LayoutParams).percentLayoutInfo.widthPercent
        }
        assertEquals(listOf(0.8f, 0.16f, 0.04f), bars)
        assertEquals(listOf("Kim Lee (D1007)", "Ola Nowak (D1003)", "You (D1001)"), rows.drop(1).map { it.findViewById<TextView>(R.id.driver_name).text.toString() })
    }

    @Test
    fun missedJobsAverageAndBusyPeriodsFromTheDrawer() {
        StartHarness.startStandIns()
        val store = DispatchServer.store()
        store.system().addProperty("apiVersion", 36) // busy periods show from web API version 36
        val day = LocalDate.now().minusDays(1) // the week starts on it, so the current week holds all its hours
        store.record("settings").asJsonObject.apply {
            addProperty("reports", 8 or 16) // the missed jobs and busy periods reports
            addProperty("startIdOfWeek", day.dayOfWeek.name)
        }
        store.putRecord("missedjobs/hours", JsonParser.parseString(
            """[{"hour":"${day}T01:00:00","noJobCount":1,"noJobTotal":1200},{"hour":"${day}T05:00:00","rejectCount":2,"rejectTotal":3100},
                {"hour":"${day}T09:00:00","recoverCount":1,"recoverTotal":850}]"""))
        store.putRecord("jobhistory/hours", JsonParser.parseString("""[{"hour":"${day}T05:00:00","cashTotal":1500},{"hour":"${day}T10:00:00","cardTotal":900}]"""))
        store.putRecord("jobhistory/hours/average", JsonParser.parseString(
            """[{"hour":"${day}T01:00:00","cashTotal":2000},{"hour":"${day}T02:00:00","cardTotal":1000},{"hour":"${day}T09:00:00","cashTotal":500}]"""))
        store.putRecord("shifthistory", JsonParser.parseString("""[{"from":"${day}T04:00:00","to":"${day}T05:00:00"}]"""))
        store.putRecord("busyhistory", JsonParser.parseString(
            """{"busyLevel":0.5,"metric":1,"data":[{"hour":"${day}T01:00:00","busyness":0.8},{"hour":"${day}T02:00:00","busyness":0.9},
                {"hour":"${day}T05:00:00","busyness":0.7},{"hour":"${day}T07:00:00","busyness":0.2},{"hour":"${day}T09:00:00","busyness":0.6}]}"""))
        val main = MainScreen.open { SettingsController.devMode = true } // the average report is a developer's entry

        // Missed jobs: the week's missed jobs by kind in the totals row, and their counts in the legend.
        reportsClick(main, DrawerItem.NavigationMissedJobs)
        val missed = main.shown(FragmentDetail.MISSED_JOB_DETAIL)
        StartHarness.pumpUntil { missed.total(R.id.jobs_missed_column) == "£51.50" }
        assertEquals(listOf("£51.50", "£12.00", "£8.50", "£31.00"),
            listOf(R.id.jobs_missed_column, R.id.no_job_column, R.id.recover_job_column, R.id.reject_job_column).map { missed.total(it) })
        val legend = missed.findViewById<LinearLayout>(R.id.legend_container)
        assertEquals(listOf("1", "1", "2"), (0 until legend.childCount).map { legend.getChildAt(it).findViewById<TextView>(R.id.legend_value).text.toString() })

        // Average: the average earner's and the driver's takings for the week in the chart's legend.
        reportsClick(main, DrawerItem.NavigationAverage)
        val average = main.shown(FragmentDetail.AVERAGE_DETAIL).findViewById<LinearLayout>(R.id.legend_container)
        StartHarness.pumpUntil { average.childCount == 2 }
        assertEquals(listOf("£35.00", "£24.00"), (0 until 2).map { average.getChildAt(it).findViewById<TextView>(R.id.legend_value).text.toString() })

        // Busy periods: the busy hours the driver was off shift, joined where they follow on (their amounts added),
        // the dearest first, each with its bar as a share of the dearest.
        reportsClick(main, DrawerItem.NavigationBusyPeriods)
        val busy = main.shown(FragmentDetail.BUSY_PERIOD_DETAIL).findViewById<RecyclerView>(R.id.busy_period_list_view)
        StartHarness.pumpUntil { busy.adapter!!.itemCount == 4 }
        val periods = MainScreen.rows(busy).drop(2)
        assertEquals(listOf("£30.00", "£5.00"), periods.map { it.findViewById<TextView>(R.id.valueText).text.toString() })
        assertEquals(listOf(1f, 1f / 6), periods.map { (it.findViewById<View>(R.id.valueMissed).layoutParams as PercentRelativeLayout.LayoutParams).percentLayoutInfo.widthPercent })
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
