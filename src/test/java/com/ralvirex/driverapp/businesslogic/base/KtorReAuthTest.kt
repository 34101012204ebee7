package com.ralvirex.driverapp.businesslogic.base

import android.app.Application
import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.AuthenticationResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.base.utils.WebApiConstants
import com.sun.net.httpserver.HttpServer
import io.ktor.client.call.body
import io.ktor.serialization.kotlinx.xml.DefaultXml
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A web-API call whose session token has expired: the server answers 401, the ghost client
 * re-authenticates (POST Authenticate), keeps the new token and sends the call again with it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KtorReAuthTest {
    private val seen: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/api/driverapp/") { exchange ->
            val path = exchange.requestURI.path
            val session = exchange.requestHeaders.getFirst(WebApiConstants.AUTH_SESSION_HEADER)
            seen.add("${exchange.requestMethod} $path $session")
            val (status, type, body) = when {
                path.endsWith("/Authenticate") -> Triple(200, "text/xml",
                    DefaultXml.encodeToString(AuthenticationResponse.serializer(), AuthenticationResponse(apiVersion = 42, token = "fresh")))
                session == "fresh" -> Triple(200, "text/plain", "details")
                else -> Triple(401, "application/json", "")
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun expiredSessionIsRenewedAndTheCallRepeated() = runBlocking {
        ApiConfiguration.replaceAllWebAddresses(listOf(ApiConfiguration.WebApiAddress("127.0.0.1", server.address.port, ApiConfiguration.SCHEME.HTTP)))
        ApiConfiguration.webApiToken = "stale"

        val result = KtorApiClient.makeNetworkCall(
            RequestHolder<String>(name = "Details", path = "/api/driverapp/details", headers = WebApiConstants.defaultHeaders), null
        ) { it.body<String>() }

        assertEquals("details", (result as ApiResponse.Success).data)
        assertEquals("fresh", ApiConfiguration.webApiToken)
        assertEquals(listOf("GET /api/driverapp/details stale", "POST /api/driverapp/Authenticate stale", "GET /api/driverapp/details fresh"), seen)
    }
}
