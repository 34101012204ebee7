package com.ralvirex.driverapp.zones

import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings
import com.ralvirex.driverapp.controllers.AutobidController
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.util.RalvirexMessenger
import com.ralvirex.driverapp.util.VehicleDetails
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.dispatch.DispatchServer

/**
 * Autobid loads its config, settings and zones from the web API, checks a radius against the
 * company's maximum, and saves the preferred zones, which the server then holds.
 */
@RunWith(RobolectricTestRunner::class)
class AutobidTest {
    private val web = WebApiOnStandIn()

    @Before
    fun setUp() {
        web.start()
        // A company with autobid on (features bit AUTOBID_ENABLED), a vehicle and a callsign.
        ApiConfiguration._driverSettings = DriverSettings(features = DriverSettings.Features.AUTOBID_ENABLED.value)
        Configuration.vehicleDetails = VehicleDetails()
        Configuration.VehicleCallsign = "C1"
    }

    @After
    fun tearDown() {
        web.stop()
    }

    private fun waitFor(done: () -> Boolean) = web.waitFor(done)

    @Test
    fun loadsChecksRadiusAndSavesPreferredZones() {
        val logOn = WebAPIConnection.authenticate()
        waitFor { logOn in web.answers }
        // A web API recent enough for autobid.
        ApiConfiguration.webApiVersion = 76
        AutobidController.initialise(object : RetryProvider {
            override fun retry(response: WebAPIConnection.ResponseObject): UUID? = null
            override fun retry(response: RalvirexMessenger.ResponseObject): UUID? = null
        })
        waitFor { AutobidController.stateLiveData.value == AutobidController.State.AVAILABLE }
        assertEquals(listOf<Short>(1, 2, 3), AutobidController.zonesLiveData.value!!.map { it.number })

        // The company's maximum radius is 10.
        assertEquals(AutobidController.DistanceError.TOO_FARE, AutobidController.isValidDistance("12"))
        assertEquals(AutobidController.DistanceError.NONE, AutobidController.isValidDistance("10"))

        var saved = false
        AutobidController.saveZones(listOf<Short>(2, 3)) { saved = true }
        waitFor { saved }
        assertEquals(listOf(2, 3), DispatchServer.store().record("autobiddriverconfig").asJsonObject
            .getAsJsonArray("preferredZones").map { it.asInt })
    }
}
