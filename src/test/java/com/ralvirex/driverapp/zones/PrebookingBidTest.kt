package com.ralvirex.driverapp.zones

import androidx.lifecycle.Observer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.controllers.PreBookingBidController
import com.ralvirex.driverapp.services.WebAPIConnection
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
 * Job 38: a bid on a prebooking is accepted; a bid on a second one at the same pickup time is refused
 * as an overridable conflict, with the booking id kept for the override, and the override then goes.
 */
@RunWith(RobolectricTestRunner::class)
class PrebookingBidTest {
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

    private fun bids() = DispatchServer.store().record("prebooking/bids")?.asJsonArray?.map { it.asJsonObject.get("id").asLong } ?: emptyList()

    @Test
    fun bidConflictAndOverride() {
        val logOn = WebAPIConnection.authenticate()
        waitFor { logOn in answers }
        val controller = PreBookingBidController.instance

        controller.bid(8001L)
        waitFor { bids() == listOf(8001L) }

        var error: Pair<Int, Long?>? = null
        controller.onErrorBid.observeForever(Observer { error = it })
        controller.bid(8002L)
        waitFor { error != null }
        assertEquals(R.string.prebookings_release_error_conflict_override to 8002L, error)

        controller.bid(8002L, overrideConflict = true)
        waitFor { bids() == listOf(8001L, 8002L) }
    }
}
