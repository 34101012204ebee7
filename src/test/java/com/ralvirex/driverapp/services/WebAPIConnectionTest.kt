package com.ralvirex.driverapp.services

import android.os.Looper
import com.ralvirex.driverapp.businesslogic.base.models.AuthenticationResponse
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings
import com.ralvirex.driverapp.data.JobPeriod
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.zones.WebApiOnStandIn
import com.google.gson.JsonParser
import java.net.ServerSocket
import java.util.Calendar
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
 * The web API calls against the dispatch stand-in, one per family, and the error paths callers
 * handle (retry, failed, unauthorised, unreachable address).
 */
@RunWith(RobolectricTestRunner::class)
class WebAPIConnectionTest {

    private lateinit var ports: DispatchServer.Ports
    private val answers = mutableListOf<WebAPIConnection.ResponseObject>()
    private val listener = object : WebAPIConnection.CommandListener {
        override fun doAfter(responseObject: WebAPIConnection.ResponseObject): Boolean = answers.add(responseObject)
    }

    @Before
    fun setUp() {
        ports = WebApiOnStandIn.pointAtStandIn()
        ApiConfiguration.accountID = null
        ApiConfiguration._driverSettings = null
        WebAPIConnection.attach(listener)
    }

    @After
    fun tearDown() {
        WebAPIConnection.remove(listener)
        DispatchServer.stop()
    }

    private fun useAddresses(vararg webPorts: Int) = ApiConfiguration.replaceAllWebAddresses(
        webPorts.map { ApiConfiguration.WebApiAddress("127.0.0.1", it, ApiConfiguration.SCHEME.HTTP) })

    private fun record(path: String, json: String) = DispatchServer.store().putRecord(path, JsonParser.parseString(json))

    private fun await(uuid: UUID): WebAPIConnection.ResponseObject {
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            answers.firstOrNull { it.uuid == uuid }?.let { return it }
            Thread.sleep(20)
        }
        fail("no answer for $uuid")
        throw IllegalStateException()
    }

    private fun logOn() = assertTrue(await(WebAPIConnection.authenticate()).isSuccess)

    @Test
    fun authenticatesThenDownloadsSettings() {
        val auth = await(WebAPIConnection.authenticate())
        assertEquals(0, (auth.response as AuthenticationResponse).error)
        assertTrue(ApiConfiguration.webApiToken!!.isNotEmpty())
        assertEquals(50, ApiConfiguration.webApiVersion)

        record("settings", """{"companyId":"C-7","defaultPage":2}""")
        val settings = await(WebAPIConnection.getSettings(null))
        assertEquals("C-7", (settings.response as DriverSettings).companyId)
    }

    @Test
    fun driverDetailsBecomeTheDriversDetails() {
        logOn()
        record("details/1001", """{"callSign":"D42","forename":"Ann","surname":"Lee"}""")
        val details = await(WebAPIConnection.getDriverDetails(null))
        assertTrue(details.isSuccess)
        assertEquals("D42", Configuration.driverDetails.callSign)
    }

    @Test
    fun zonesAreReadAndCached() {
        logOn()
        // As at the start, the settings (which name the zone file's company and date) are held first.
        ApiConfiguration._driverSettings = DriverSettings(zonesCompany = "C-7", zonesModified = "2026-11-01T08:00:00")
        record("zones", """{"displayed":400,"zones":[{"number":12,"name":"Centre","points":[{"x":100,"y":200},{"x":110,"y":210}]}]}""")
        val zones = await(WebAPIConnection.getZones(true)).response as WebAPIConnection.Zones
        assertEquals(12.toShort(), zones.ralvirexZones[0].ZoneId)
        assertEquals("Centre", zones.ralvirexZones[0].Name)
        assertEquals(200, zones.points[0].getPoint(0).Latitude)
        assertEquals(110, zones.points[0].getPoint(1).Longitude)
        assertEquals(12.toShort(), DataStore.getFromZonesCache().zones[0].number)
    }

    @Test
    fun jobHourHistoryReportComesFromTheMonthsAskedFor() {
        logOn()
        val from = Calendar.getInstance().apply { set(2026, Calendar.NOVEMBER, 1, 0, 0, 0) }
        val to = Calendar.getInstance().apply { set(2026, Calendar.NOVEMBER, 30, 23, 0, 0) }
        record("jobhistory/hours", """[{"hour":"2026-11-03T10:00:00","cashTotal":1200,"cashCount":2}]""")
        @Suppress("UNCHECKED_CAST")
        val periods = await(WebAPIConnection.getJobHourHistory(from, to, WebAPIConnection.Subject.SELF)).response as List<JobPeriod>
        assertEquals(1, periods.size)
        assertEquals(1200, periods[0].cashTotal)
        val sent = DispatchServer.store().requests().last { it.path.endsWith("jobhistory/hours") }
        assertTrue(sent.query.contains("Subject=SELF"))
    }

    @Test
    fun uploadedPictureAnswersItsAttachmentId() {
        logOn()
        record("uploadpicture", "57")
        val bytes = byteArrayOf(1, 2, 3, 4)
        val upload = await(WebAPIConnection.uploadPicture(bytes, 900L, "jpg", "AutoApprove-900", null))
        assertEquals(57, upload.response)
        val sent = DispatchServer.store().requests().last { it.path.endsWith("uploadpicture") }
        assertEquals("POST", sent.method)
        assertTrue(sent.query.contains("jobId=900"))
    }

    @Test
    fun unauthorisedRequestAuthenticatesAgainAndIsSentOnce() {
        ApiConfiguration.webApiToken = "expired"
        record("details/1001", """{"callSign":"D42"}""")
        val details = await(WebAPIConnection.getDriverDetails(null))
        assertTrue(details.isSuccess)
        assertNotEquals("expired", ApiConfiguration.webApiToken)
    }

    @Test
    fun unreachableAddressFailsOverToTheNext() {
        val closed = ServerSocket(0).use { it.localPort }
        useAddresses(closed, ports.web)
        logOn()
        assertEquals(ports.web, ApiConfiguration.getWebAddress()!!.port)
    }

    @Test
    fun failedAnswerIsRetryUntilTheHolderIsSentAgain() {
        logOn()
        val first = await(WebAPIConnection.getSumUpToken())
        assertTrue(first.isRetry)
        assertFalse(first.errors!!.isEmpty())

        // What the retry dialog does: a new id for the response, then on "yes" its holder is sent
        // again and answers under that id.
        record("sumuptoken", """{"accessToken":"tok","expires":3600}""")
        val retryId = UUID.randomUUID()
        first.setUuid(retryId)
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
        assertFalse(answer.isSuccess)
        assertFalse(answer.isRetry)
    }
}
