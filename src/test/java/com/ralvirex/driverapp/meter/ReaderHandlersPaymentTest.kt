package com.ralvirex.driverapp.meter

import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.controllers.StatusController
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.interrupt.BaseInterrupt.InterruptTags
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.paymentHandlers.PaymentSubject
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import com.ralvirex.driverservice.RalvirexConfig.CardReaderType
import com.ralvirex.driverservice.RalvirexPaymentTransaction
import com.ralvirex.driverservice.RalvirexStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import stubs.device.CabCardGoApp
import stubs.mono.DriverService

/**
 * Job 46 through the two other reader handlers the settings choose: CabCard Go hands the fare owed to the
 * CabCard app on the phone and takes its answer; any other reader type (here a Verifone PIM) pays on the
 * driver service's own reader, which asks for the card and ends the transaction.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderHandlersPaymentTest {

    @After
    fun close() = MainScreen.close()

    @Test
    fun cabCardGoDeclinedThenApprovedInTheCabCardApp() {
        CabCardGoApp.install()
        val (main, service) = paymentScreen(CardReaderType.CABCARD_GO)
        val payments = DataStore.getPaymentSubject()
        pay(main)
        val declined = CabCardGoApp.nextPayment(main)!!
        assertEquals(1250, declined.amount)
        assertEquals("BookingID_" + JobController.getJob()!!.BookingID, declined.reference)
        assertEquals(PaymentSubject.State.IN_PROGRESS, payments.state)   // the CabCard app has the payment
        declined.presentCard("4761739001010010", false)
        assertTrue(StartHarness.pumpUntil { payments.state == PaymentSubject.State.FAILED })
        pay(main)
        val sale = service.transaction!!
        CabCardGoApp.nextPayment(main)!!.presentCard("4761739001010010", true)
        assertTrue(StartHarness.pumpUntil { service.transaction == null && sale.Result == RalvirexPaymentTransaction.Status.AUTHORISED })
        assertEquals("0010", sale.PartialPan)
        assertTrue(StartHarness.pumpUntil { main.supportFragmentManager.findFragmentByTag(FragmentDetail.CARD_PAYMENT_DETAIL.tag) == null })
    }

    @Test
    fun serviceReaderAbortedThenApproved() {
        val (main, service) = paymentScreen(CardReaderType.VERIFONE_PIM) { ownReader = true }
        val payments = DataStore.getPaymentSubject()
        pay(main)
        val progress = MainScreen.dialog(main, InterruptTags.CARD_READER_PROGRESS).findViewById<TextView>(R.id.messageText)
        assertEquals(main.getString(R.string.please_insert_card), progress.text.toString())   // the reader asks for the card
        val aborted = service.transaction!!
        MainScreen.dialog(main, InterruptTags.CARD_READER_PROGRESS).findViewById<View>(R.id.btnAbort).performClick()
        assertTrue(StartHarness.pumpUntil { payments.state == PaymentSubject.State.FAILED && service.transaction == null })
        assertEquals(RalvirexPaymentTransaction.Status.INCOMPLETE, aborted.Result)
        pay(main)
        val sale = service.transaction!!
        service.presentCard("4761739001010010", true)
        assertTrue(StartHarness.pumpUntil { main.supportFragmentManager.findFragmentByTag(FragmentDetail.CARD_PAYMENT_DETAIL.tag) == null })
        assertEquals(RalvirexPaymentTransaction.Status.AUTHORISED, sale.Result)
        assertEquals(1250, sale.total)
    }

    /** The main screen on a job owing 1250 with [reader] chosen, and its payment screen opened from the overflow. */
    private fun paymentScreen(reader: CardReaderType, setUp: DriverService.() -> Unit = {}): Pair<MainActivity, DriverService> {
        val service = DriverService.get().apply { config.PaymentCardReader = reader; setUp() }
        val main = MainScreen.open()
        service.status(RalvirexStatus().apply { Status = RalvirexStatus.StatusType.BUSY_POB; PaymentRequired = 1250 })
        assertTrue(StartHarness.pumpUntil { StatusController.status?.PaymentRequired == 1250 })
        ShadowChoreographer.setPaused(true)   // the payment screen relayouts on every frame (see CardPaymentTest)
        MainScreen.overflowClick(main, DrawerItem.CardPayment)
        return main to service
    }

    /** Pay on the payment screen and OK on the confirm dialog. */
    private fun pay(main: MainActivity) {
        assertTrue(StartHarness.pumpUntil { main.findViewById<View>(R.id.pay_by_card).isEnabled })
        main.findViewById<View>(R.id.pay_by_card).performClick()
        StartHarness.pump()
        MainScreen.dialog(main, InterruptTags.CARD_PAYMENT).getActionButton(WhichButton.POSITIVE).performClick()
        StartHarness.pump()
    }
}
