package com.ralvirex.driverapp.meter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.view.View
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import services.cabcard.connectors.CabCardTerminal
import stubs.mono.DriverService

/**
 * Job 46: with the CabCard reader the settings choose, the main screen's Card payment entry opens the payment
 * screen; its pay and the confirm dialog's OK send the fare owed to the reader. A declined card fails the
 * payment, an approved one on the retry authorises it.
 */
@RunWith(RobolectricTestRunner::class)
class CardPaymentTest {

    @After
    fun close() = MainScreen.close()

    @Test
    fun cabCardPaymentDeclinedThenAuthorised() {
        val address = "00:11:22:AA:BB:CC"
        val terminal = CabCardTerminal.install(address, 826)
        val service = DriverService.get().apply { config.PaymentCardReader = RalvirexConfig.CardReaderType.CABCARD }
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)   // the phone's Bluetooth is on
        val reader = adapter.getRemoteDevice(address)
        shadowOf(reader).setBondState(BluetoothDevice.BOND_BONDED)   // paired with the phone
        shadowOf(adapter).setBondedDevices(setOf(reader))
        val main = MainScreen.open()
        val payments = DataStore.getPaymentSubject()
        payments.setPairedDevice(reader)   // picked on the Bluetooth screen (BluetoothFragment.onPairedDeviceSelected)
        main.cardReaderDeviceSelected()
        assertTrue(StartHarness.pumpUntil { payments.state == PaymentSubject.State.INITIALISED && service.cardReaderConnected })
        service.status(RalvirexStatus().apply { Status = RalvirexStatus.StatusType.BUSY_POB; PaymentRequired = 1250 })
        assertTrue(StartHarness.pumpUntil { StatusController.status?.PaymentRequired == 1250 })

        // Frames at the display's pace, as on a device: the payment screen's global-layout listener sets the
        // padding's layout params on every pass, so each frame asks for the next (unpaused, Robolectric runs them
        // back to back and never idles).
        ShadowChoreographer.setPaused(true)
        MainScreen.overflowClick(main, DrawerItem.CardPayment)
        fun pay() {
            assertTrue(StartHarness.pumpUntil { main.findViewById<View>(R.id.pay_by_card).isEnabled })
            main.findViewById<View>(R.id.pay_by_card).performClick()
            StartHarness.pump()
            MainScreen.dialog(main, InterruptTags.CARD_PAYMENT).getActionButton(WhichButton.POSITIVE).performClick()
            assertTrue(StartHarness.pumpUntil { terminal.pendingAmount == 1250L })
            StartHarness.pump()
            assertEquals(PaymentSubject.State.IN_PROGRESS, payments.state)   // waiting for the card
        }
        pay()
        terminal.presentCard("4761739001010010", false)
        assertTrue(StartHarness.pumpUntil { payments.state == PaymentSubject.State.FAILED })
        pay()
        val sale = service.transaction!!
        terminal.presentCard("4761739001010010", true)
        assertTrue(StartHarness.pumpUntil { sale.Result == RalvirexPaymentTransaction.Status.AUTHORISED })
        assertTrue(StartHarness.pumpUntil { main.supportFragmentManager.findFragmentByTag(FragmentDetail.CARD_PAYMENT_DETAIL.tag) == null })   // paid: the screen closes
    }
}
