package com.ralvirex.driverapp.zones

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.startup.AppInitializer
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.storage.SharedPreferencesInitializer
import com.ralvirex.driverapp.controllers.FobController
import com.ralvirex.driverapp.services.WebAPIConnection
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
 * Job 41: a follow-on booking assigned to the driver is fetched, shown and kept across restarts, then
 * removed on the server, which clears it.
 */
@RunWith(RobolectricTestRunner::class)
class FobTest {
    private val answers = mutableListOf<UUID>()
    private val listener = object : WebAPIConnection.CommandListener {
        override fun doAfter(responseObject: WebAPIConnection.ResponseObject): Boolean {
            answers.add(responseObject.uuid!!)
            return false // only watches: the app's own listeners still get each answer
        }
    }

    @Before
    fun setUp() {
        AppInitializer.getInstance(RuntimeEnvironment.getApplication()).initializeComponent(SharedPreferencesInitializer::class.java)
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
    fun assignedFobIsShownKeptAndRemoved() {
        val logOn = WebAPIConnection.authenticate()
        waitFor { logOn in answers }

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
