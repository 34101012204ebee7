package com.ralvirex.driverapp.history

import com.ralvirex.driverapp.adapter.RatingsRecyclerViewAdapter
import com.ralvirex.driverapp.data.Period
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.stats.fragment.StatsFragmentContainer
import com.ralvirex.driverapp.zones.WebApiOnStandIn
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Job 60: the reports page a day, a month and the current period (clamped to the first job and to
 * now), and the top-driver ratings from the dispatch web API fill the ratings list.
 */
@RunWith(RobolectricTestRunner::class)
class ReportsJobTest {
    private val web = WebApiOnStandIn()

    private fun at(month: Int, day: Int, hour: Int) = Calendar.getInstance().apply { clear(); set(2026, month, day, hour, 0) }

    /** The reports container with its first job date and "now" fixed. */
    private class Reports(val first: Calendar, val now: Calendar) : StatsFragmentContainer() {
        override fun getMinDate(): Calendar = first.clone() as Calendar
        override fun getMaxDate(): Calendar = now.clone() as Calendar
    }

    @After
    fun tearDown() = web.stop()

    @Test
    fun periodsOfTheReportsAndTheTopDriverRatings() {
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

        web.start()
        val uuid = WebAPIConnection.getTopDrivers()
        web.waitFor { web.responses[uuid] != null }

        val adapter = RatingsRecyclerViewAdapter(RuntimeEnvironment.getApplication())
        adapter.setData(web.responses[uuid]!!.response as WebAPIConnection.TopDrivers)
        // A header row, then one row per top driver.
        assertEquals(3, adapter.itemCount)
    }
}
