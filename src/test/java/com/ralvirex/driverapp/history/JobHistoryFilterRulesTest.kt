package com.ralvirex.driverapp.history

import android.content.Context
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.viewmodel.JobHistoryViewModel
import com.ralvirex.driverapp.zones.WebApiOnStandIn
import java.time.LocalDate
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.dispatch.DispatchServer

/**
 * The job history filters: up to three price ranges cut from the distinct earnings (open below,
 * closed above), payment types in the order first seen, and both filters applied together.
 */
@RunWith(RobolectricTestRunner::class)
class JobHistoryFilterRulesTest {

    private class Owner : LifecycleOwner {
        override val lifecycle = LifecycleRegistry(this)
    }

    @After
    fun tearDown() = DispatchServer.stop()

    @Test
    fun priceRangesAndPaymentTypesNarrowTheList() {
        WebApiOnStandIn.pointAtStandIn()
        // The session of an earlier sign-in has expired: the first call re-authenticates.
        ApiConfiguration.webApiToken = "expired"

        val from = Calendar.getInstance().apply { clear(); set(2026, Calendar.DECEMBER, 1) }
        val to = Calendar.getInstance().apply { clear(); set(2026, Calendar.DECEMBER, 16) }
        val viewModel = JobHistoryViewModel()
        viewModel.setContextProvider(object : ContextProvider {
            override fun getContext(): Context = RuntimeEnvironment.getApplication()
            override fun log(message: String) = Unit
        })
        viewModel.arguments = Bundle().apply {
            putBundle(JobHistoryViewModel.FILTERS, Bundle().apply {
                putSerializable(JobHistoryViewModel.DATE_FILTER, Pair(from, to))
            })
        }
        viewModel.onCreate(Owner())
        val deadline = System.currentTimeMillis() + 15_000
        while (viewModel.jobHistoryLiveData.value == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Newest first: 5004 (cash 700), 5003 (account 2500), 5002 (card 2380), 5001 (cash 1050).
        assertEquals(listOf(5004L, 5003L, 5002L, 5001L), viewModel.jobHistoryLiveData.value!!.map { it.bookingID })
        // "All prices" and (0, 1050], (1050, 2380], (2380, 2500]; "All types" and cash, account, card.
        assertEquals(4, viewModel.priceFiltersLiveData.value!!.size)
        assertEquals(4, viewModel.paymentTypeFiltersLiveData.value!!.size)

        viewModel.onPriceFilterClicked(0, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(5004L, 5001L), viewModel.jobHistoryLiveData.value!!.map { it.bookingID })

        viewModel.onPriceFilterClicked(0, false)
        viewModel.onPriceFilterClicked(2, true)
        viewModel.onPaymentFilterClicked(1, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(5003L), viewModel.jobHistoryLiveData.value!!.map { it.bookingID })
    }

    /** Cleared, the date filter is today so far; a start then picked for yesterday keeps the end at now, so today's job stays listed. */
    @Test
    fun startPickedAfterClearingTheDateKeepsTodaysJobs() {
        WebApiOnStandIn.pointAtStandIn()
        ApiConfiguration.webApiToken = "expired"
        val all = DispatchServer.store().record("jobhistory/all").asJsonArray
        all.add(all[0].deepCopy().asJsonObject.apply {
            addProperty("bookingID", 6001L)
            addProperty("pickupDate", "${LocalDate.now()}T00:00:00")
        })
        val viewModel = JobHistoryViewModel()
        viewModel.setContextProvider(object : ContextProvider {
            override fun getContext(): Context = RuntimeEnvironment.getApplication()
            override fun log(message: String) = Unit
        })
        // Loaded once the loader is off and the fetch's list has been posted, a moment after the loader.
        fun loaded() {
            val before = viewModel.jobHistoryLiveData.value
            shadowOf(Looper.getMainLooper()).idle()
            val deadline = System.currentTimeMillis() + 15_000
            while ((viewModel.showLoadingLiveData.value != false || viewModel.jobHistoryLiveData.value === before) &&
                System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        viewModel.onCreate(Owner())
        loaded()
        assertTrue(6001L in viewModel.jobHistoryLiveData.value!!.map { it.bookingID })

        viewModel.clearDateFilterClicked()
        loaded()
        val yesterday = LocalDate.now().minusDays(1)
        viewModel.onDateClicked(yesterday.year, yesterday.monthValue - 1, yesterday.dayOfMonth, JobHistoryViewModel.CalendarPicker.FROM)
        viewModel.onTimeClicked(0, 0, JobHistoryViewModel.CalendarPicker.FROM)
        viewModel.applyFilterClicked()
        loaded()
        assertTrue(6001L in viewModel.jobHistoryLiveData.value!!.map { it.bookingID })
    }
}
