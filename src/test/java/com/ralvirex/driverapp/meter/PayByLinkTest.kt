package com.ralvirex.driverapp.meter

import android.view.View
import android.widget.ImageView
import com.google.gson.JsonParser
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings
import com.ralvirex.driverapp.controllers.PayByLinkController
import com.ralvirex.driverapp.controllers.TaxiStateController
import com.ralvirex.driverapp.controllers.TaxiStateController.TaxiState
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.offers.OffersTestSupport
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.util.Connection
import com.ralvirex.driverapp.view.layout.frame.SwipeToAcceptLayout
import com.ralvirex.driverservice.RalvirexConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.dispatch.DispatchServer
import stubs.mono.DriverService

/**
 * On a job awaiting payment, the base's pay-by-link (the Mono event) shows its QR code on the payment
 * overlay; the driver's SMS-link choice there fetches a fresh link for the booking from the web and shows it.
 */
@RunWith(RobolectricTestRunner::class)
class PayByLinkTest {

    @After
    fun close() = MainScreen.close()

    /** Job 77 on board awaiting 12.50 on the main screen, then the base's link shown as a QR code. */
    private fun baseLinkShownForJobOnBoard(): Pair<MainActivity, ImageView> {
        val service = DriverService.get()
        val main = MainScreen.open()
        OffersTestSupport.acceptedJobOnBoard(service, 77) { PaymentRequired = 1250 }
        assertTrue(StartHarness.pumpUntil { main.findViewById<View>(R.id.pay_by_card_link_button)?.isShown == true })
        service.payByLink("https://pay.example/77")
        val qr = main.findViewById<ImageView>(R.id.qr_code_view)
        assertTrue(StartHarness.pumpUntil { qr.isShown && qr.drawable != null })
        return main to qr
    }

    @Test
    fun baseLinkIsShownAndRefreshedFromTheWeb() {
        val store = StartHarness.startStandIns { addProperty("features", DriverSettings.Features.PAY_BY_LINK.value) }
        store.putRecord("activebooking", JsonParser.parseString("""[{"BookingId": 77, "price": 1250}]"""))
        val (main, qr) = baseLinkShownForJobOnBoard()
        assertEquals("https://pay.example/77", PayByLinkController.qrLink)

        main.findViewById<View>(R.id.pay_by_card_link_button).performClick()   // the SMS link
        assertTrue(StartHarness.pumpUntil { PayByLinkController.qrLink?.startsWith("https://pay.example/77") == false })
        assertTrue(StartHarness.pumpUntil { qr.isShown && qr.drawable != null })
    }

    /** Once the link's resend countdown has run out, resend stays usable after the driver leaves the app and comes back. */
    @Test
    fun resendStaysUsableAfterReturningOnceTheCountdownEnded() {
        StartHarness.startStandIns { addProperty("features", DriverSettings.Features.PAY_BY_LINK.value) }
        val (main, qr) = baseLinkShownForJobOnBoard()
        val resend = (qr.parent as View).findViewById<View>(R.id.resend_button)
        assertTrue(StartHarness.pumpUntil(60_000) { PayByLinkController.timerFinished && resend.isEnabled })

        MainScreen.leaveAndReturn(main)
        assertTrue(resend.isEnabled)
    }

    /** With pay by link at the end, the swipe bar stays locked while the fare sent at the destination awaits its answer, a screen refresh too. */
    @Test
    fun barStaysLockedWhileTheFareIsSentWithPayByLinkAtEnd() {
        StartHarness.startStandIns { addProperty("features", DriverSettings.Features.PAY_BY_LINK.value) }
        val service = DriverService.get().apply { config.Meter = RalvirexConfig.MeterConnection.NONE }
        val main = MainScreen.open()
        OffersTestSupport.acceptedJobOnBoard(service, 77) { FareRequired = true }
        fun bar() = main.findViewById<SwipeToAcceptLayout>(R.id.swipeableLayout)
        assertTrue(StartHarness.pumpUntil { TaxiStateController.currentState == TaxiState.POB_DROPOFF && (bar()?.width ?: 0) > 0 })
        val bar = bar()
        TaxiStateController.onLayoutSwiped(bar, main)   // dropped off
        assertTrue(StartHarness.pumpUntil { TaxiStateController.currentState == TaxiState.ARRIVED_AT_DESTINATION })
        Connection.setPayByLinkAtEnd(true)   // the fare screen's SMS link
        TaxiStateController.onLayoutSwiped(bar, main)   // the fare goes to the driver service
        TaxiStateController.updateText()   // the screen refreshes before the answer
        assertTrue(bar.lock)
    }
}
