package com.ralvirex.driverapp.meter

import com.google.gson.JsonParser
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.controllers.PayByLinkController
import com.ralvirex.driverapp.offers.OffersTestSupport
import com.ralvirex.driverapp.services.SendSmsLinkToNumber
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.zones.WebApiOnStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.dispatch.DispatchServer

/** Job 49: the base's pay-by-link reaches the QR code; the driver fetches a fresh link from the web and texts it to the passenger. */
@RunWith(RobolectricTestRunner::class)
class PayByLinkTest {

    @Test
    fun linkFromTheBaseIsRefreshedFromTheWebAndTexted() {
        val service = ReadyDriverService.connect()
        val web = WebApiOnStandIn().apply { start() }
        val logOn = WebAPIConnection.authenticate()
        web.waitFor { logOn in web.answers }
        DispatchServer.store().putRecord("activebooking", JsonParser.parseString("""[{"BookingId": 77, "price": 1250}]"""))
        JobController.setJob(OffersTestSupport.job(1, 77))

        service.payByLink("https://pay.example/77")
        assertTrue(StartHarness.pumpUntil { PayByLinkController.qrLink == "https://pay.example/77" })
        assertTrue(PayByLinkController.hasPayByLinkQrCode)

        PayByLinkController.getCustomerPayByLink()   // the QR screen's refresh
        assertTrue(StartHarness.pumpUntil { !PayByLinkController.gettingPayByLinkQrCode })
        val link = PayByLinkController.qrLink!!
        assertNotEquals("https://pay.example/77", link)

        val sms = SendSmsLinkToNumber.perform("07700900123", link)   // the SMS dialog's OK
        web.waitFor { sms in web.answers }
        val sent = DispatchServer.store().record("sms/sent")!!.asJsonArray.single().asJsonObject
        assertEquals(link, sent["paymentLink"].asString)
        web.stop()
    }
}
