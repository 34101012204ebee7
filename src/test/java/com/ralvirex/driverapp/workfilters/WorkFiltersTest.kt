package com.ralvirex.driverapp.workfilters

import android.app.Application
import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.workfilters.controller.WorkFiltersController
import com.ralvirex.driverapp.businesslogic.workfilters.models.CapabilitiesModel
import com.ralvirex.driverapp.businesslogic.workfilters.models.ColourModel
import com.ralvirex.driverapp.businesslogic.workfilters.models.WorkFilter
import com.ralvirex.driverapp.zones.WebApiOnStandIn
import com.google.gson.Gson
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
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
 * The driver's capabilities (colours, order) and the bid-radius flag are put to the web API
 * (PUT WorkFilter) and read back from the driver details the server then holds.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WorkFiltersTest {

    @Before
    fun setUp() {
        WebApiOnStandIn.pointAtStandIn()
        // A session from an earlier start that the server no longer knows: the first call re-authenticates.
        ApiConfiguration.webApiToken = "expired"
    }

    @After
    fun tearDown() = DispatchServer.stop()

    private fun savedWorkFilter(): WorkFilter =
        Gson().fromJson(DispatchServer.store().record("details/1001").asJsonObject.get("workFilter"), WorkFilter::class.java)

    private fun await(send: ((ApiResponse<String>) -> Unit) -> Unit) {
        val answers = ArrayBlockingQueue<ApiResponse<String>>(1)
        send { answers.put(it) }
        val answer = answers.poll(15, TimeUnit.SECONDS)
        assertTrue("$answer", answer is ApiResponse.Success)
    }

    @Test
    fun colourSwapClearAndBidRadiusAreSavedAndReadBack() {
        val controller = WorkFiltersController()
        controller.availableCapabilities = Gson().fromJson(DispatchServer.store().record("capabilities").asJsonObject.get("capabilities"),
            Array<CapabilitiesModel>::class.java).toList()
        controller.workFilter = savedWorkFilter()
        val (estate, wheelchair, pets) = controller.capabilitiesFlow.value

        // Estate takes Wheelchair's colour: the two swap. Pets loses its colour and is not sent.
        controller.changeColorForCapability(ColourModel(255, 160, 0), estate)
        controller.changeColorForCapability(null, controller.capabilitiesFlow.value.first { it.code == pets.code })
        await { controller.sendWorkFilters(it) }

        val saved = savedWorkFilter()
        assertEquals(listOf("EST" to ColourModel(255, 160, 0), "WAV" to ColourModel(0, 128, 255)),
            saved.capabilities!!.map { it.code to it.colour })
        assertEquals(wheelchair.code, saved.capabilities!![1].code)
        assertEquals(false, saved.showBookingsOutsideBidRadius)

        await { controller.showBookingsOutsideBidRadiusChanged(true, it) }
        assertEquals(true, savedWorkFilter().showBookingsOutsideBidRadius)
        assertEquals(true, controller.showBookingsOutsideBidRadiusFlow.value)
    }
}
