package com.ralvirex.driverapp.zones

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.dispatch.DispatchServer

/**
 * Job 39: autobid loads its config, settings and zones from the web API, checks a radius against the
 * company's maximum, and saves the preferred zones, which the server then holds.
 */
@RunWith(RobolectricTestRunner::class)
class AutobidTest {
    private val answers = mutableListOf<WebAPIConnection.ResponseObject>()
    private val listener = object : WebAPIConnection.CommandListener {
        override fun doAfter(responseObject: WebAPIConnection.ResponseObject): Boolean {
            answers.add(responseObject)
            return false // only watches: the app's own listeners still get each answer
        }
    }

    @Before
    fun setUp() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        val ports = DispatchServer.start()
        ApiConfiguration.replaceAllWebAddresses(listOf(ApiConfiguration.WebApiAddress("127.0.0.1", ports.web, ApiConfiguration.SCHEME.HTTP)))
        ApiConfiguration.systemId = 101
        ApiConfiguration.mdtId = 1001
        ApiConfiguration.driverPin = 1234
        ApiConfiguration.webApiToken = null
        // A company with autobid on (features bit AUTOBID_ENABLED), a vehicle and a callsign.
        ApiConfiguration._driverSettings = DriverSettings(features = DriverSettings.Features.AUTOBID_ENABLED.value)
        Configuration.vehicleDetails = VehicleDetails()
        Configuration.VehicleCallsign = "C1"
        WebAPIConnection.attach(listener)
    }

    @After
    fun tearDown() {
        WebAPIConnection.remove(listener)
        DispatchServer.stop()
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    @Test
    fun loadsChecksRadiusAndSavesPreferredZones() {
        val logOn = WebAPIConnection.authenticate()
        waitFor { answers.any { it.uuid == logOn } }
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
