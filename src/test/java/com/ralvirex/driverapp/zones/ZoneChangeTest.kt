package com.ralvirex.driverapp.zones

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings
import com.ralvirex.driverapp.controllers.ZoneChangeController
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.DataStore
import com.google.gson.JsonParser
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
 * Job 36: the zone file changes on the server; ZoneChangeController keeps the old zones, loads the
 * new ones and tells its listeners, and the old-vs-new difference names the zone whose boundary moved.
 */
@RunWith(RobolectricTestRunner::class)
class ZoneChangeTest {
    private val answers = mutableListOf<UUID>()
    private val listener = object : WebAPIConnection.CommandListener {
        override fun doAfter(responseObject: WebAPIConnection.ResponseObject): Boolean {
            answers.add(responseObject.uuid!!)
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
        // Settings as the server sends them: the zone file's company and modified date (the zones cache keeps both).
        ApiConfiguration._driverSettings = DriverSettings(zonesCompany = "FLEET101", zonesModified = "2026-12-01T08:00:00")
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
    fun changedZoneFileIsReloadedAndShownOldVersusNew() {
        val logOn = WebAPIConnection.authenticate()
        waitFor { logOn in answers }
        val first = WebAPIConnection.getZones(true)
        waitFor { first in answers }

        // Zone 2 (Station) gets a fifth boundary point on the server.
        val zones = DispatchServer.store().record("zones").deepCopy().asJsonObject
        zones.getAsJsonArray("zones")[1].asJsonObject.getAsJsonArray("points")
            .add(JsonParser.parseString("""{"x": -390000, "y": 185430000}"""))
        DispatchServer.store().putRecord("zones", zones)

        var notified = 0
        ZoneChangeController.attach(object : ZoneChangeController.Listener {
            override fun onZonesChange() { notified++ }
        })
        ZoneChangeController.onZoneChanged()
        waitFor { notified == 1 }

        val changes = DataStore.getOldZoneCache().getZoneDif(DataStore.getFromZonesCache())
        assertEquals(listOf("Station"), changes.map { it.name })
        assertEquals(4 to 5, changes[0].oldItems.size to changes[0].newItems.size)
    }
}
