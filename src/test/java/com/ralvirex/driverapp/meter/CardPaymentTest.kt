package com.ralvirex.driverapp.meter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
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
import com.sumup.merchant.reader.api.SumUpAPI
import com.sumup.merchant.reader.api.SumUpPayment
import com.sumup.merchant.reader.models.Merchant
import com.sumup.merchant.reader.models.TransactionInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import services.cabcard.connectors.CabCardTerminal
import stubs.device.CabCardGoApp
import stubs.dispatch.DispatchServer
import stubs.mono.DriverService

/**
 * A card payment through each handler the settings choose: the main screen's Card payment opens the payment screen; its
 * pay and the confirm dialog's OK hand the fare owed to the reader. A declined (or aborted) card fails the
 * payment, an approved one on the retry authorises it and the screen closes.
 */
@RunWith(RobolectricTestRunner::class)
class CardPaymentTest {

    @After
    fun close() = MainScreen.close()

    /** The CabCard reader paired with the phone and picked on the Bluetooth screen takes the card. */
    @Test
    fun cabCardPaymentDeclinedThenAuthorised() {
        val address = "00:11:22:AA:BB:CC"
        val terminal = CabCardTerminal.install(address, 826)
        val service = DriverService.get().apply { config.PaymentCardReader = CardReaderType.CABCARD }
        val reader = pairedReader(address)
        val main = MainScreen.open()
        val payments = DataStore.getPaymentSubject()
        payments.setPairedDevice(reader)   // picked on the Bluetooth screen (BluetoothFragment.onPairedDeviceSelected)
        main.cardReaderDeviceSelected()
        assertTrue(StartHarness.pumpUntil { payments.state == PaymentSubject.State.INITIALISED && service.cardReaderConnected })
        openPayment(main, service)
        fun payOnReader() {
            pay(main)
            assertTrue(StartHarness.pumpUntil { terminal.pendingAmount == 1250L })
            StartHarness.pump()
            assertEquals(PaymentSubject.State.IN_PROGRESS, payments.state)   // waiting for the card
        }
        payOnReader()
        terminal.presentCard("4761739001010010", false)
        assertTrue(StartHarness.pumpUntil { payments.state == PaymentSubject.State.FAILED })
        payOnReader()
        val sale = service.transaction!!
        terminal.presentCard("4761739001010010", true)
        assertTrue(StartHarness.pumpUntil { sale.Result == RalvirexPaymentTransaction.Status.AUTHORISED })
        screenCloses(main)
    }

    /** CabCard Go hands the fare owed to the CabCard app on the phone and takes its answer. */
    @Test
    fun cabCardGoDeclinedThenApprovedInTheCabCardApp() {
        CabCardGoApp.install()
        val service = DriverService.get().apply { config.PaymentCardReader = CardReaderType.CABCARD_GO }
        val main = MainScreen.open()
        openPayment(main, service)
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
        screenCloses(main)
    }

    /** Any other reader type (here a Verifone PIM) pays on the driver service's own reader, which asks for the card. */
    @Test
    fun serviceReaderAbortedThenApproved() {
        val service = DriverService.get().apply { config.PaymentCardReader = CardReaderType.VERIFONE_PIM; ownReader = true }
        val main = MainScreen.open()
        openPayment(main, service)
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
        screenCloses(main)
        assertEquals(RalvirexPaymentTransaction.Status.AUTHORISED, sale.Result)
        assertEquals(1250, sale.total)
    }

    /**
     * SumUp: the app signs in to the office's SumUp account with a token from the web API and hands the fare owed
     * to SumUp's checkout.
     */
    @Test
    fun sumUpPaymentDeclinedThenAuthorised() {
        val service = DriverService.get().apply { config.PaymentCardReader = CardReaderType.SUMUP }
        val reader = pairedReader("00:11:22:AA:BB:CD")   // the SumUp reader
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
        openPayment(main, service)
        fun payAtCheckout() {
            pay(main)
            assertTrue(StartHarness.pumpUntil { payments.state == PaymentSubject.State.IN_PROGRESS })
            assertEquals("12.50", SumUpAPI.getLastCheckout().total.toPlainString())   // the fare owed, at SumUp's checkout
        }
        payAtCheckout()
        val declined = service.transaction!!
        sumUpScreenCloses(main, SumUpAPI.ACTION_CHECKOUT)   // no card approved: SumUp declines it
        assertTrue(StartHarness.pumpUntil { payments.state == PaymentSubject.State.FAILED })
        assertEquals(main.getString(R.string.card_reader_transaction_failed), ShadowToast.getTextOfLatestToast())
        assertTrue(declined.Result != RalvirexPaymentTransaction.Status.AUTHORISED && service.transaction == null)
        payAtCheckout()
        val sale = service.transaction!!
        SumUpAPI.approveNextCard("0010", "VISA")
        sumUpScreenCloses(main, SumUpAPI.ACTION_CHECKOUT)
        assertTrue(StartHarness.pumpUntil { sale.Result == RalvirexPaymentTransaction.Status.AUTHORISED })
        assertEquals("0010", sale.PartialPan)
        screenCloses(main)
    }

    /** A tip of 1.15 the customer adds on the SumUp reader is kept as a gratuity of 115, not 114. */
    @Test
    fun sumUpTipKeptToTheMinorUnit() {
        val service = DriverService.get().apply { config.PaymentCardReader = CardReaderType.SUMUP }
        val reader = pairedReader("00:11:22:AA:BB:CD")
        DispatchServer.start().also {
            DispatchServer.store().putRecord("sumuptoken", JsonParser.parseString("""{"accessToken":"sup_at_7Qx2","expires":3600}"""))
        }
        SumUpAPI.logIn(Merchant("MCNQ4T2K", SumUpPayment.Currency.GBP))
        val main = MainScreen.open()
        sumUpScreenCloses(main, SumUpAPI.ACTION_LOGIN)
        val payments = DataStore.getPaymentSubject()
        payments.setPairedDevice(reader)
        main.cardReaderDeviceSelected()
        sumUpScreenCloses(main, SumUpAPI.ACTION_PAYMENT_SETTINGS)
        assertTrue(StartHarness.pumpUntil { payments.state == PaymentSubject.State.INITIALISED && service.cardReaderConnected })
        openPayment(main, service)
        pay(main)
        assertTrue(StartHarness.pumpUntil { shadowOf(main).peekNextStartedActivityForResult()?.intent?.action == SumUpAPI.ACTION_CHECKOUT })
        val sale = service.transaction!!
        val checkout = shadowOf(main).nextStartedActivityForResult   // SumUp's checkout answers: approved, with the tip
        shadowOf(main).receiveResult(checkout.intent, 1, Intent().putExtra("tx-info", TransactionInfo("T7Q2", 1.15, TransactionInfo.Card("0010", "VISA"))))
        assertTrue(StartHarness.pumpUntil { sale.Result == RalvirexPaymentTransaction.Status.AUTHORISED })
        assertEquals(115, sale.Gratuity)
    }

    /**
     * Clover: once a terminal is connected on Clover connect, the fare owed goes to it through the Clover cloud. A
     * card the terminal declines asks the driver whether to retry; he does not and the payment fails.
     */
    @Test
    fun cloverPaymentDeclinedThenAuthorised() {
        val service = DriverService.get().apply { config.PaymentCardReader = CardReaderType.CLOVER }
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
        openPayment(main, service)
        pay(main)
        assertTrue(StartHarness.pumpUntil { service.transaction != null })
        val declined = service.transaction!!
        assertTrue(StartHarness.pumpUntil { main.supportFragmentManager.findFragmentByTag(InterruptTags.RALVIREX_MESSENGER_RETRY.name) != null })
        MainScreen.dialog(main, InterruptTags.RALVIREX_MESSENGER_RETRY).getActionButton(WhichButton.NEGATIVE).performClick()   // declined: no retry
        assertTrue(StartHarness.pumpUntil { payments.state == PaymentSubject.State.FAILED && service.transaction == null })
        assertEquals(RalvirexPaymentTransaction.Status.INCOMPLETE, declined.Result)
        DispatchServer.store().putRecord("clover/limit/C043UQ03550001", JsonPrimitive(5000))   // the next card's issuer approves up to 50.00
        pay(main)
        assertTrue(StartHarness.pumpUntil { service.transaction != null })
        val sale = service.transaction!!
        assertTrue(StartHarness.pumpUntil { sale.Result == RalvirexPaymentTransaction.Status.AUTHORISED })
        assertEquals(1250, DispatchServer.store().record("clover/payments")!!.asJsonArray.last().asJsonObject["amount"].asInt)
        screenCloses(main)
    }

    /** A reader at [address] paired with the phone, its Bluetooth on. */
    private fun pairedReader(address: String): BluetoothDevice {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val reader = adapter.getRemoteDevice(address)
        shadowOf(reader).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(reader))
        return reader
    }

    /** A job owing 1250, and the payment screen opened from the main screen's overflow. */
    private fun openPayment(main: MainActivity, service: DriverService) {
        service.status(RalvirexStatus().apply { Status = RalvirexStatus.StatusType.BUSY_POB; PaymentRequired = 1250 })
        assertTrue(StartHarness.pumpUntil { StatusController.status?.PaymentRequired == 1250 })
        // Frames at the display's pace, as on a device: the payment screen's global-layout listener sets the
        // padding's layout params on every pass, so each frame asks for the next (unpaused, Robolectric runs them
        // back to back and never idles).
        ShadowChoreographer.setPaused(true)
        MainScreen.overflowClick(main, DrawerItem.CardPayment)
    }

    /** Pay on the payment screen and OK on the confirm dialog. */
    private fun pay(main: MainActivity) {
        assertTrue(StartHarness.pumpUntil { main.findViewById<View>(R.id.pay_by_card).isEnabled })
        main.findViewById<View>(R.id.pay_by_card).performClick()
        StartHarness.pump()
        MainScreen.dialog(main, InterruptTags.CARD_PAYMENT).getActionButton(WhichButton.POSITIVE).performClick()
        StartHarness.pump()
    }

    /** Paid: the payment screen closes. */
    private fun screenCloses(main: MainActivity) =
        assertTrue(StartHarness.pumpUntil { main.supportFragmentManager.findFragmentByTag(FragmentDetail.CARD_PAYMENT_DETAIL.tag) == null })

    /** The SumUp screen the app opened last closes and its result reaches the app. */
    private fun sumUpScreenCloses(main: MainActivity, action: String) {
        assertTrue(StartHarness.pumpUntil { shadowOf(main).peekNextStartedActivityForResult()?.intent?.action == action })
        val screen = shadowOf(main).nextStartedActivityForResult
        val result = SumUpAPI.close(screen.intent)
        shadowOf(main).receiveResult(screen.intent, result.resultCode, result.resultData)
        StartHarness.pump()
    }
}
