package com.ralvirex.driverapp.history

import android.app.Application
import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.jobhistory.controllers.GetJobHistory
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.ralvirex.driverapp.businesslogic.jobhistory.models.PaymentType
import com.ralvirex.driverapp.zones.WebApiOnStandIn
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.dispatch.DispatchServer

/**
 * Job 59: the driver's job history for a chosen range comes from the dispatch web API (start
 * inclusive, end exclusive), with each job's earning and payment type; asking again for days already
 * held is answered from the cache without a request.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JobHistoryJobTest {

    @Before
    fun setUp() {
        WebApiOnStandIn.pointAtStandIn()
        // The session of an earlier sign-in has expired: the first call re-authenticates.
        ApiConfiguration.webApiToken = "expired"
    }

    @After
    fun tearDown() = DispatchServer.stop()

    private fun history(from: Calendar, to: Calendar): List<Job> {
        var result: ApiResponse<List<Job>>? = null
        GetJobHistory.perform(from.timeInMillis, to.timeInMillis) { result = it }
        val deadline = System.currentTimeMillis() + 15_000
        while (result == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return (result as ApiResponse.Success).data
    }

    private fun at(day: Int, hour: Int) = Calendar.getInstance().apply { clear(); set(2026, Calendar.DECEMBER, day, hour, 0) }

    @Test
    fun jobsOfTheRangeWithTheirEarningsThenFromTheCache() {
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
