package com.ralvirex.driverapp.zones

import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings
import com.ralvirex.driverapp.controllers.ZoneChangeController
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.DataStore
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.dispatch.DispatchServer

/**
 * Job 36: the zone file changes on the server; ZoneChangeController keeps the old zones, loads the
 * new ones and tells its listeners, and the old-vs-new difference names the zone whose boundary moved.
 */
@RunWith(RobolectricTestRunner::class)
class ZoneChangeTest {
    private val web = WebApiOnStandIn()

    @Before
    fun setUp() {
        web.start()
        // Settings as the server sends them: the zone file's company and modified date (the zones cache keeps both).
        ApiConfiguration._driverSettings = DriverSettings(zonesCompany = "FLEET101", zonesModified = "2026-12-01T08:00:00")
    }

    @After
    fun tearDown() {
        web.stop()
    }

    private fun waitFor(done: () -> Boolean) = web.waitFor(done)

    @Test
    fun changedZoneFileIsReloadedAndShownOldVersusNew() {
        val logOn = WebAPIConnection.authenticate()
        waitFor { logOn in web.answers }
        val first = WebAPIConnection.getZones(true)
        waitFor { first in web.answers }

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
