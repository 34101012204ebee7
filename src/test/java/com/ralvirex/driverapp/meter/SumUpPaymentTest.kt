package com.ralvirex.driverapp.meter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.view.View
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.gson.JsonParser
import com.ralvirex.driverapp.MainActivity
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
import com.sumup.merchant.reader.api.SumUpAPI
import com.sumup.merchant.reader.api.SumUpPayment
import com.sumup.merchant.reader.models.Merchant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import stubs.dispatch.DispatchServer
import stubs.mono.DriverService

/**
 * Job 46 with SumUp: the app signs in to the office's SumUp account with a token from the web API; the main
 * screen's Card payment hands the fare owed to SumUp's checkout. A declined card fails the payment, an
 * approved one on the retry authorises it.
 */
@RunWith(RobolectricTestRunner::class)
class SumUpPaymentTest {

    @After
    fun close() = MainScreen.close()

    /** The SumUp screen the app opened last closes and its result reaches the app. */
    private fun sumUpScreenCloses(main: MainActivity, action: String) {
        assertTrue(StartHarness.pumpUntil { shadowOf(main).peekNextStartedActivityForResult()?.intent?.action == action })
        val screen = shadowOf(main).nextStartedActivityForResult
        val result = SumUpAPI.close(screen.intent)
        shadowOf(main).receiveResult(screen.intent, result.resultCode, result.resultData)
        StartHarness.pump()
    }

    @Test
    fun sumUpPaymentDeclinedThenAuthorised() {
        val service = DriverService.get().apply { config.PaymentCardReader = RalvirexConfig.CardReaderType.SUMUP }
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val reader = adapter.getRemoteDevice("00:11:22:AA:BB:CD")
        shadowOf(reader).setBondState(BluetoothDevice.BOND_BONDED)   // the SumUp reader, paired with the phone
        shadowOf(adapter).setBondedDevices(setOf(reader))
        DispatchServer.start().also {   // the office's SumUp account, and the web API's token for it
            DispatchServer.store().putRecord("sumuptoken", JsonParser.parseString("""{"accessToken":"sup_at_7Qx2","expires":3600}"""))
        }
        SumUpAPI.logIn(Merchant("MCNQ4T2K", SumUpPayment.Currency.GBP))
        val main = MainScreen.open()
        sumUpScreenCloses(main, SumUpAPI.ACTION_LOGIN)   // signed in with the web API's token; SumUp's settings open
        val payments = DataStore.getPaymentSubject()
        payments.setPairedDevice(reader)   // picked on the Bluetooth screen (BluetoothFragment.onPairedDeviceSelected)
        main.cardReaderDeviceSelected()
        sumUpScreenCloses(main, SumUpAPI.ACTION_PAYMENT_SETTINGS)   // left with back
        assertTrue(StartHarness.pumpUntil { payments.state == PaymentSubject.State.INITIALISED && service.cardReaderConnected })
        service.status(RalvirexStatus().apply { Status = RalvirexStatus.StatusType.BUSY_POB; PaymentRequired = 1250 })
        assertTrue(StartHarness.pumpUntil { StatusController.status?.PaymentRequired == 1250 })

        ShadowChoreographer.setPaused(true)   // the payment screen relayouts on every frame (see CardPaymentTest)
        MainScreen.overflowClick(main, DrawerItem.CardPayment)
        fun pay() {
            assertTrue(StartHarness.pumpUntil { main.findViewById<View>(R.id.pay_by_card).isEnabled })
            main.findViewById<View>(R.id.pay_by_card).performClick()
            StartHarness.pump()
            MainScreen.dialog(main, InterruptTags.CARD_PAYMENT).getActionButton(WhichButton.POSITIVE).performClick()
            assertTrue(StartHarness.pumpUntil { payments.state == PaymentSubject.State.IN_PROGRESS })
            assertEquals("12.50", SumUpAPI.getLastCheckout().total.toPlainString())   // the fare owed, at SumUp's checkout
        }
        pay()
        val declined = service.transaction!!
        sumUpScreenCloses(main, SumUpAPI.ACTION_CHECKOUT)   // no card approved: SumUp declines it
        assertTrue(StartHarness.pumpUntil { payments.state == PaymentSubject.State.FAILED })
        assertEquals(main.getString(R.string.card_reader_transaction_failed), ShadowToast.getTextOfLatestToast())
        assertTrue(declined.Result != RalvirexPaymentTransaction.Status.AUTHORISED && service.transaction == null)
        pay()
        val sale = service.transaction!!
        SumUpAPI.approveNextCard("0010", "VISA")
        sumUpScreenCloses(main, SumUpAPI.ACTION_CHECKOUT)
        assertTrue(StartHarness.pumpUntil { sale.Result == RalvirexPaymentTransaction.Status.AUTHORISED })
        assertEquals("0010", sale.PartialPan)
        assertTrue(StartHarness.pumpUntil { main.supportFragmentManager.findFragmentByTag(FragmentDetail.CARD_PAYMENT_DETAIL.tag) == null })
    }
}
