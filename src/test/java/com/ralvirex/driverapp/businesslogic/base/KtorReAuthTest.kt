package com.ralvirex.driverapp.businesslogic.base

import android.app.Application
import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.base.utils.WebApiConstants
import com.ralvirex.driverapp.zones.WebApiOnStandIn
import io.ktor.client.call.body
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.dispatch.DispatchServer

/**
 * A web-API call with a session token the dispatch web API does not know: it answers 401, the ghost client
 * authenticates again with the vehicle and PIN, keeps the new session and sends the call again with it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KtorReAuthTest {

    @After
    fun stop() = DispatchServer.stop()

    @Test
    fun expiredSessionIsRenewedAndTheCallRepeated() = runBlocking {
        WebApiOnStandIn.pointAtStandIn()
        ApiConfiguration.webApiToken = "stale"

        val result = KtorApiClient.makeNetworkCall(
            RequestHolder<String>(name = "Details", path = "/api/driverapp/details", headers = WebApiConstants.defaultHeaders), null
        ) { it.body<String>() }

        assertTrue((result as ApiResponse.Success).data.contains("D1001"))
        assertNotEquals("stale", ApiConfiguration.webApiToken)
        assertEquals(listOf("GET /api/driverapp/details", "POST /api/driverapp/Authenticate", "GET /api/driverapp/details"),
            DispatchServer.store().requests().map { "${it.method} ${it.path}" })
    }
}
