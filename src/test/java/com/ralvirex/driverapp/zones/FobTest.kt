package com.ralvirex.driverapp.zones

import androidx.startup.AppInitializer
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.storage.SharedPreferencesInitializer
import com.ralvirex.driverapp.controllers.FobController
import com.ralvirex.driverapp.services.WebAPIConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.dispatch.DispatchServer

/**
 * Job 41: a follow-on booking assigned to the driver is fetched, shown and kept across restarts, then
 * removed on the server, which clears it.
 */
@RunWith(RobolectricTestRunner::class)
class FobTest {
    private val web = WebApiOnStandIn()

    @Before
    fun setUp() {
        AppInitializer.getInstance(RuntimeEnvironment.getApplication()).initializeComponent(SharedPreferencesInitializer::class.java)
        web.start()
    }

    @After
    fun tearDown() {
        web.stop()
    }

    private fun waitFor(done: () -> Boolean) = web.waitFor(done)

    @Test
    fun assignedFobIsShownKeptAndRemoved() {
        val logOn = WebAPIConnection.authenticate()
        waitFor { logOn in web.answers }

        FobController.onJobAssigned(9001L)
        waitFor { FobController.booking != null }
        assertEquals(9001L, FobController.booking!!.bookingID)
        assertEquals(true, FobController.showHasAssignedJob.value)
        assertTrue(SettingsController.storedBooking!!.contains("9001"))

        FobController.removeFob(9001L)
        waitFor { FobController.loading.value == false }
        assertEquals(true, FobController.hasRemovedJob.value)
        assertEquals(false, FobController.showHasAssignedJob.value)
        assertNull(SettingsController.storedBooking)
        assertTrue(DispatchServer.store().requests().any { it.path.endsWith("followonbooking/remove/9001") })
    }
}
