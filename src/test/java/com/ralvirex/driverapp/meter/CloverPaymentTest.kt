package com.ralvirex.driverapp.meter

import android.view.View
import android.widget.EditText
import com.google.gson.JsonPrimitive
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.controllers.StatusController
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.interrupt.BaseInterrupt.InterruptTags
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.paymentHandlers.PaymentSubject
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import com.ralvirex.driverservice.RalvirexConfig
import com.ralvirex.driverservice.RalvirexPaymentTransaction
import com.ralvirex.driverservice.RalvirexStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import stubs.dispatch.DispatchServer
import stubs.mono.DriverService

/**
 * Job 46 with the Clover reader the settings choose: once a terminal is connected on Clover connect, the main
 * screen's Card payment sends the fare owed to it through the Clover cloud. A card the terminal declines asks
 * the driver whether to retry; he does not and the payment fails. An approved card on the next pay authorises it.
 */
@RunWith(RobolectricTestRunner::class)
class CloverPaymentTest {

    @After
    fun close() = MainScreen.close()

    @Test
    fun cloverPaymentDeclinedThenAuthorised() {
        val service = DriverService.get().apply { config.PaymentCardReader = RalvirexConfig.CardReaderType.CLOVER }
        val main = MainScreen.open()
        val connect = main.supportFragmentManager.findFragmentByTag(FragmentDetail.CLOVER_CONNECT.tag)!!.requireView()
        connect.findViewById<EditText>(R.id.clover_connect_device_id).setText("C043UQ03550001")
        connect.findViewById<View>(R.id.connect).performClick()
        assertTrue(StartHarness.pumpUntil { connect.findViewById<View>(R.id.clover_connect_success).visibility == View.VISIBLE })
        val shown = StatusController.status
        connect.findViewById<View>(R.id.clover_connect_success_close).performClick()   // closing asks the office for the status
        assertTrue(StartHarness.pumpUntil { StatusController.status !== shown })
        val payments = DataStore.getPaymentSubject()
        assertTrue(StartHarness.pumpUntil { payments.state == PaymentSubject.State.INITIALISED && service.cardReaderConnected })
        service.status(RalvirexStatus().apply { Status = RalvirexStatus.StatusType.BUSY_POB; PaymentRequired = 1250 })
        assertTrue(StartHarness.pumpUntil { StatusController.status?.PaymentRequired == 1250 })

        ShadowChoreographer.setPaused(true)   // the payment screen relayouts on every frame (see CardPaymentTest)
        MainScreen.overflowClick(main, DrawerItem.CardPayment)
        fun pay(): RalvirexPaymentTransaction {
            assertTrue(StartHarness.pumpUntil { main.findViewById<View>(R.id.pay_by_card).isEnabled })
            main.findViewById<View>(R.id.pay_by_card).performClick()
            StartHarness.pump()
            MainScreen.dialog(main, InterruptTags.CARD_PAYMENT).getActionButton(WhichButton.POSITIVE).performClick()
            assertTrue(StartHarness.pumpUntil { service.transaction != null })
            return service.transaction!!
        }
        val declined = pay()
        assertTrue(StartHarness.pumpUntil { main.supportFragmentManager.findFragmentByTag(InterruptTags.RALVIREX_MESSENGER_RETRY.name) != null })
        MainScreen.dialog(main, InterruptTags.RALVIREX_MESSENGER_RETRY).getActionButton(WhichButton.NEGATIVE).performClick()   // declined: no retry
        assertTrue(StartHarness.pumpUntil { payments.state == PaymentSubject.State.FAILED && service.transaction == null })
        assertEquals(RalvirexPaymentTransaction.Status.INCOMPLETE, declined.Result)
        DispatchServer.store().putRecord("clover/limit/C043UQ03550001", JsonPrimitive(5000))   // the next card's issuer approves up to 50.00
        val sale = pay()
        assertTrue(StartHarness.pumpUntil { sale.Result == RalvirexPaymentTransaction.Status.AUTHORISED })
        assertEquals(1250, DispatchServer.store().record("clover/payments")!!.asJsonArray.last().asJsonObject["amount"].asInt)
        assertTrue(StartHarness.pumpUntil { main.supportFragmentManager.findFragmentByTag(FragmentDetail.CARD_PAYMENT_DETAIL.tag) == null })
    }
}
