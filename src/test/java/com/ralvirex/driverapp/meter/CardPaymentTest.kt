package com.ralvirex.driverapp.meter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.DriverDetails
import com.ralvirex.driverapp.util.paymentHandlers.PaymentSubject
import com.ralvirex.driverservice.RalvirexConfig
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import services.cabcard.connectors.CabCardTerminal

/**
 * Job 46: with the CabCard reader the settings choose, the card payment dialog's pay sends the fare to the
 * reader; a declined card fails the payment, an approved one on the retry authorises it.
 */
@RunWith(RobolectricTestRunner::class)
class CardPaymentTest {

    @Test
    fun cabCardPaymentDeclinedThenAuthorised() {
        val address = "00:11:22:AA:BB:CC"
        val terminal = CabCardTerminal.install(address, 826)
        StartHarness.grantPermissions()
        val service = ReadyDriverService.connect { config.PaymentCardReader = RalvirexConfig.CardReaderType.CABCARD }
        Configuration.driverDetails = DriverDetails().apply { callSign = "1001" }   // the logged-on driver
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)   // the phone's Bluetooth is on
        val reader = adapter.getRemoteDevice(address)
        shadowOf(reader).setBondState(BluetoothDevice.BOND_BONDED)   // paired with the phone
        shadowOf(adapter).setBondedDevices(setOf(reader))

        val payments = DataStore.getPaymentSubject()
        payments.setPairedDevice(reader)   // picked in the Bluetooth settings
        payments.checkForDevice()   // as the main screen does when it opens
        assertTrue(StartHarness.pumpUntil { payments.state == PaymentSubject.State.INITIALISED && service.cardReaderConnected })
        payments.attach(PaymentSubject.Listener { _, _, _, _ -> })   // the card payment dialog opens
        assertTrue(StartHarness.pumpUntil { payments.isPaymentAllowed })

        payments.takePayment(1250, 0, false, null)   // the dialog's pay (CabCard does not use the activity)
        assertTrue(StartHarness.pumpUntil { terminal.pendingAmount == 1250L })
        terminal.presentCard("4761739001010010", false)
        assertTrue(StartHarness.pumpUntil { payments.state == PaymentSubject.State.FAILED })

        payments.takePayment(1250, 0, false, null)
        assertTrue(StartHarness.pumpUntil { terminal.pendingAmount == 1250L })
        terminal.presentCard("4761739001010010", true)
        assertTrue(StartHarness.pumpUntil { payments.state == PaymentSubject.State.SUCCESS })
    }
}
