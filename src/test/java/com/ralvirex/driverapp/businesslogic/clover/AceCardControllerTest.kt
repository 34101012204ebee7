package com.ralvirex.driverapp.businesslogic.clover

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.gson.JsonParser
import com.ralvirex.driverapp.businesslogic.base.controllers.Authenticate
import com.ralvirex.driverapp.businesslogic.base.controllers.RetryController
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.dispatch.DispatchServer

/** Job 48: the ACE card the driver types is checked with the office for the current booking. */
@RunWith(RobolectricTestRunner::class)
class AceCardControllerTest {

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
        DispatchServer.store().putRecord("activebooking", JsonParser.parseString("""[{"BookingId": 5001}]"""))
        DispatchServer.store().putRecord("acecards", JsonParser.parseString("""["123456789012"]"""))
    }

    @After
    fun tearDown() = DispatchServer.stop()

    @Test
    fun aKnownCardIsAcceptedAndAnUnknownOneRefused() = runBlocking {
        assertEquals(0, Authenticate.perform()!!.error) // the driver is logged on by then
        val controller = AceCardController()
        val states = mutableListOf<AceCardController.State>()
        val collecting = launch(Dispatchers.Unconfined) { controller.checkAceCard.collect { states += it.state } }
        // A refused card is an error the client offers to retry; the driver answers "No" (RetryInterrupt).
        var prompts = 0
        val driver = launch {
            RetryController.requestsSharedFlow.collect { (id, _) ->
                prompts++
                while (true) {
                    RetryController.popCallback(id)?.let { it(Result.success(false)); return@collect }
                    delay(10)
                }
            }
        }

        controller.checkAceCard(5001, "123456789012")
        controller.checkAceCard(5001, "999")
        controller.checkAceCard(0, "123456789012") // no booking: refused without asking the office
        collecting.cancel()
        driver.cancel()

        assertEquals(
            listOf(
                AceCardController.State.LOADING, AceCardController.State.SUCCESSFUL,
                AceCardController.State.LOADING, AceCardController.State.ERROR,
                AceCardController.State.LOADING, AceCardController.State.ERROR,
            ),
            states,
        )
        assertEquals(1, prompts)
        assertEquals(2, DispatchServer.store().requests().count { it.path.endsWith("validateACEcard", ignoreCase = true) })
    }
}
