/*
 * Drives a receipt print end to end: a paired printer, a busy-on-board status and a started
 * internal meter, then the PrintReceipt drawer entry and the retry prompt. Each print lands in the
 * service's printed list, so the list's size counts prints.
 */
package com.ralvirex.driverapp.meter

import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.controllers.MeterController
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.interrupt.BaseInterrupt.InterruptTags
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverservice.RalvirexBluetoothDevice
import com.ralvirex.driverservice.RalvirexStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.mono.DriverService

/** PrintReceipt prints the hired meter's receipt on the paired printer; "yes" on the retry prompt prints it again. */
@RunWith(RobolectricTestRunner::class)
class ReceiptPrintTest {

    @After
    fun close() = MainScreen.close()

    @Test
    fun meterReceiptIsPrintedAndPrintedAgainOnRetry() {
        val service = DriverService.get().apply {
            // Listed with type PRINTER so that the service reports a paired printer.
            bluetoothDevices += RalvirexBluetoothDevice(RalvirexBluetoothDevice.Type.PRINTER, "Printer", "00:11:22:33:44:55")
        }
        val main = MainScreen.open()
        service.status(RalvirexStatus().apply { Status = RalvirexStatus.StatusType.BUSY_POB })
        main.findViewById<android.view.View>(R.id.startButton).performClick()   // the meter's start
        // Start is clicked without a pump, so this wait covers the meter's move to active.
        assertTrue(StartHarness.pumpUntil { MeterController.isInternalMeterActive() })
        // The printed lines tie these values to the receipt: 1250 shows as Fare £12.50 and 3 as
        // Waiting 3 min.
        service.meterChanged(1250, 0, 3)
        StartHarness.pump()

        MainScreen.overflowClick(main, DrawerItem.PrintReceipt)
        assertTrue(StartHarness.pumpUntil { service.printed.size == 1 })
        // takeLast(3) skips the template lines; the same 1250 gives both fare and total.
        assertEquals(listOf("Distance 0.0 Waiting 3 min", "Fare £12.50", "Total £12.50"), service.printed[0].takeLast(3))   // after the web template

        val retry = MainScreen.dialog(main, InterruptTags.RETRY_PRINT_RECEIPT)
        retry.getActionButton(WhichButton.NEGATIVE).performClick()   // its "yes"
        // A second print appends a second entry rather than replacing the first.
        assertTrue(StartHarness.pumpUntil { service.printed.size == 2 })
    }
}
