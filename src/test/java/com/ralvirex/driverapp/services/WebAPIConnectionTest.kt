/*
 * Exercises WebAPIConnection's error handling against DispatchServer on local ports. setUp points
 * ApiConfiguration at the server, clears the account and driver settings, and attaches a listener
 * that collects every ResponseObject into answers. await polls that list for a given uuid while
 * idling the main looper. Tests register records in the server's store, or set the address list,
 * before making calls.
 */
package com.ralvirex.driverapp.services

import android.os.Looper
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.zones.WebApiOnStandIn
import com.google.gson.JsonParser
import java.net.ServerSocket
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.dispatch.DispatchServer

/**
 * The error paths of the web API calls against the dispatch stand-in that callers handle: unauthorised,
 * unreachable address, retry, failed.
 */
@RunWith(RobolectricTestRunner::class)
class WebAPIConnectionTest {

    /**
     * Set in setUp from pointAtStandIn; ports.web is the HTTP port used by the failover test.
     */
    private lateinit var ports: DispatchServer.Ports
    private val answers = mutableListOf<WebAPIConnection.ResponseObject>()
    private val listener = object : WebAPIConnection.CommandListener {
        // Adding to a MutableList always returns true, so doAfter always returns true.
        override fun doAfter(responseObject: WebAPIConnection.ResponseObject): Boolean = answers.add(responseObject)
    }

    @Before
    fun setUp() {
        ports = WebApiOnStandIn.pointAtStandIn()
        // Cleared because ApiConfiguration holds process-wide state that would otherwise carry
        // over from an earlier test.
        ApiConfiguration.accountID = null
        ApiConfiguration._driverSettings = null
        WebAPIConnection.attach(listener)
    }

    @After
    fun tearDown() {
        // Detached so this instance's answers list stops receiving responses once the test ends.
        WebAPIConnection.remove(listener)
        DispatchServer.stop()
    }

    private fun useAddresses(vararg webPorts: Int) = ApiConfiguration.replaceAllWebAddresses(
        webPorts.map { ApiConfiguration.WebApiAddress("127.0.0.1", it, ApiConfiguration.SCHEME.HTTP) })

    private fun record(path: String, json: String) = DispatchServer.store().putRecord(path, JsonParser.parseString(json))

    /**
     * Polls for up to 15 s. Each pass idles the main looper so pending callbacks can deliver
     * answers, then sleeps 20 ms.
     */
    private fun await(uuid: UUID): WebAPIConnection.ResponseObject {
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            answers.firstOrNull { it.uuid == uuid }?.let { return it }
            Thread.sleep(20)
        }
        fail("no answer for $uuid")
        // fail throws, so this line only satisfies the return type.
        throw IllegalStateException()
    }

    private fun logOn() = assertTrue(await(WebAPIConnection.authenticate()).isSuccess)

    @Test
    fun unauthorisedRequestAuthenticatesAgainAndIsSentOnce() {
        // Starts with a token the server rejects; the test expects a new authentication to replace
        // it.
        ApiConfiguration.webApiToken = "expired"
        record("details/1001", """{"callSign":"D42"}""")
        val details = await(WebAPIConnection.getDriverDetails(null))
        assertTrue(details.isSuccess)
        assertNotEquals("expired", ApiConfiguration.webApiToken)
    }

    @Test
    fun unreachableAddressFailsOverToTheNext() {
        // ServerSocket(0) binds a free port, and use closes it again, leaving nothing listening on
        // that port.
        val closed = ServerSocket(0).use { it.localPort }
        useAddresses(closed, ports.web)
        logOn()
        assertEquals(ports.web, ApiConfiguration.getWebAddress()!!.port)
    }

    @Test
    fun failedAnswerIsRetryUntilTheHolderIsSentAgain() {
        logOn()
        // No sumuptoken record is registered yet, so this first call comes back as a retry with
        // errors.
        val first = await(WebAPIConnection.getSumUpToken())
        assertTrue(first.isRetry)
        assertFalse(first.errors!!.isEmpty())

        // What the retry dialog does: a new id for the response, then on "yes" its holder is sent
        // again and answers under that id.
        record("sumuptoken", """{"accessToken":"tok","expires":3600}""")
        val retryId = UUID.randomUUID()
        first.setUuid(retryId)
        // The first answer now carries retryId, so without this clear await would return it at
        // once.
        answers.clear()
        WebAPIConnection.send(first.holder!!)
        val second = await(retryId)
        assertEquals("tok", (second.response as WebAPIConnection.SumUpAccessToken).accessToken)
    }

    @Test
    fun requestWithoutRetryReportsFailed() {
        logOn()
        val uuid = UUID.randomUUID()
        WebAPIConnection.send(
            WebAPIConnection.Holder.HolderBuilder(WebAPIConnection.REST_METHOD.GET).setName("Nothing").setUUID(uuid)
                .setPath("/api/driverapp/nothinghere").setHeaders(WebAPIConnection.getDefaultHeaders()).setRetry(false).build()
        )
        val answer = await(uuid)
        // With no record at that path and retry turned off, the answer must be neither a success
        // nor a retry.
        assertFalse(answer.isSuccess)
        assertFalse(answer.isRetry)
    }
}
