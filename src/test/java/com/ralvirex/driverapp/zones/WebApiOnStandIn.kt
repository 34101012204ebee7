package com.ralvirex.driverapp.zones

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.services.WebAPIConnection
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.dispatch.DispatchServer
import java.util.UUID

/**
 * The web API on the dispatch stand-in as the zones tests use it: wifi up, the stand-in's address, the
 * fleet's vehicle and PIN, no session yet; the answers the app gets are watched (by id), not taken.
 */
class WebApiOnStandIn {
    val answers = mutableListOf<UUID>()
    val responses = java.util.concurrent.ConcurrentHashMap<UUID, WebAPIConnection.ResponseObject>()
    private val listener = object : WebAPIConnection.CommandListener {
        override fun doAfter(responseObject: WebAPIConnection.ResponseObject): Boolean {
            answers.add(responseObject.uuid!!)
            responses[responseObject.uuid!!] = responseObject
            return false // only watches: the app's own listeners still get each answer
        }
    }

    fun start() {
        pointAtStandIn()
        WebAPIConnection.attach(listener)
    }

    fun stop() {
        WebAPIConnection.remove(listener)
        DispatchServer.stop()
    }

    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    companion object {
        /**
         * Wifi up, the stand-in started and the web API pointed at it with the fleet's vehicle and PIN, no
         * session yet; without watching answers (a test under a plain Application has no WebAPIConnection).
         */
        fun pointAtStandIn(): DispatchServer.Ports {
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
            return ports
        }
    }
}
