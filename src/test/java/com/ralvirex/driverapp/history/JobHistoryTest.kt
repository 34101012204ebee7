package com.ralvirex.driverapp.history

import android.app.Application
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.jobhistory.controllers.GetJobHistory
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.ralvirex.driverapp.businesslogic.jobhistory.models.PaymentType
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import com.ralvirex.driverapp.zones.WebApiOnStandIn
import java.time.LocalDate
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.dispatch.DispatchServer

/**
 * The drawer's job history from the app's start lists today's jobs with their addresses, fares, payment
 * types and outcomes. The history of a chosen range comes from the dispatch web API (start inclusive,
 * end exclusive), with each job's earning and payment type; asking again for days already held is
 * answered from the cache without a request.
 */
@RunWith(RobolectricTestRunner::class)
class JobHistoryTest {

    @After
    fun tearDown() {
        MainScreen.close()
        DispatchServer.stop()
    }

    /** Today's jobs on the stand-in: a copy of its first job under each booking, picked up at midnight. */
    private fun jobsToday(vararg jobs: Triple<Long, String, String>) {
        val all = DispatchServer.store().record("jobhistory/all").asJsonArray
        jobs.forEach { (booking, payment, pickup) ->
            all.add(all[0].deepCopy().asJsonObject.apply {
                addProperty("bookingID", booking)
                addProperty("cost", booking)
                addProperty("paymentMethod", payment)
                addProperty("pickupDate", "${LocalDate.now()}T00:00:00")
                addProperty("archiveReason", "Completed")
                getAsJsonArray("stages")[0].asJsonObject.addProperty("address", pickup)
            })
        }
    }

    @Test
    fun todaysJobsListedFromTheDrawer() {
        StartHarness.startStandIns()
        DispatchServer.store().record("settings").asJsonObject.addProperty("reports", 1) // the job history report
        jobsToday(Triple(6001L, "Cash", "1 High Street, Townsville"), Triple(6002L, "Card", "Airport Terminal 1"),
            Triple(6003L, "Account", "Market Square, Townsville"))
        val main = MainScreen.open()
        MainScreen.drawerClick(main, DrawerItem.NavigationJobHistory)

        val list = main.supportFragmentManager.findFragmentByTag(FragmentDetail.JOB_HISTORY_DETAIL.tag)!!.requireView().findViewById<RecyclerView>(R.id.job_history_view)
        StartHarness.pumpUntil { list.adapter!!.itemCount == 3 }
        val rows = MainScreen.rows(list)
        fun texts(id: Int) = rows.map { it.findViewById<TextView>(id).text.toString() }
        // The latest job first.
        assertEquals(listOf("Market Square", "Airport Terminal 1", "1 High Street"), texts(R.id.pickup))
        assertEquals(listOf("£60.03", "£60.02", "£60.01"), texts(R.id.price))
        assertEquals(listOf(R.string.job_payment_type_account, R.string.job_payment_type_card, R.string.job_payment_type_cash).map { main.getString(it) }, texts(R.id.payment_type_text))
        assertEquals(List(3) { main.getString(R.string.card_completed) }, texts(R.id.status_text))
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), rows.map { it.findViewById<View>(R.id.date_grouping).visibility })
    }

    private fun history(from: Calendar, to: Calendar): List<Job> {
        var result: ApiResponse<List<Job>>? = null
        GetJobHistory.perform(from.timeInMillis, to.timeInMillis) { result = it }
        val deadline = System.currentTimeMillis() + 15_000
        while (result == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return (result as ApiResponse.Success).data
    }

    private fun at(day: Int, hour: Int) = Calendar.getInstance().apply { clear(); set(2026, Calendar.DECEMBER, day, hour, 0) }

    @Test
    @Config(application = Application::class)
    fun jobsOfTheRangeWithTheirEarningsThenFromTheCache() {
        WebApiOnStandIn.pointAtStandIn()
        // The session of an earlier sign-in has expired: the first call re-authenticates.
        ApiConfiguration.webApiToken = "expired"
        val jobs = history(at(1, 0), at(10, 12))
        // 5003 is picked up at 12:00 on the 10th, the end of the range, so it is left out.
        assertEquals(listOf(5001L, 5002L), jobs.map { it.bookingID })
        assertEquals(listOf(1050L, 2380L), jobs.map { it.getEarning() })
        assertEquals(listOf(PaymentType.CASH, PaymentType.PREPAY), jobs.map { it.getPaymentType() })

        val asked = DispatchServer.store().requests().count { it.path.endsWith("JobHistory") }
        assertEquals(listOf(5002L), history(at(2, 0), at(4, 0)).map { it.bookingID })
        assertTrue(DispatchServer.store().requests().count { it.path.endsWith("JobHistory") } == asked)
    }
}
