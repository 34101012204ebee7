package com.ralvirex.driverapp.meter

import com.ralvirex.driverapp.controllers.MeterController
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.util.Connection
import com.ralvirex.driverapp.util.RalvirexMessenger
import com.ralvirex.driverservice.RalvirexBluetoothDevice
import com.ralvirex.driverservice.RalvirexStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 53: PrintReceipt prints the hired meter's receipt on the paired printer; "yes" on the retry prompt prints it again. */
@RunWith(RobolectricTestRunner::class)
class ReceiptPrintTest {

    @Test
    fun meterReceiptIsPrintedAndPrintedAgainOnRetry() {
        val service = ReadyDriverService.connect {
            bluetoothDevices += RalvirexBluetoothDevice(RalvirexBluetoothDevice.Type.PRINTER, "Printer", "00:11:22:33:44:55")
        }
        service.status(RalvirexStatus().apply { Status = RalvirexStatus.StatusType.BUSY_POB })
        RalvirexMessenger.startMeter(null)
        assertTrue(StartHarness.pumpUntil { MeterController.isInternalMeterActive() })
        service.meterChanged(1250, 0, 3)
        StartHarness.pump()

        Connection.printReceipt()   // the overflow's PrintReceipt
        assertTrue(StartHarness.pumpUntil { service.printed.size == 1 })
        assertEquals(listOf("Distance 0.0 Waiting 3 min", "Fare £12.50", "Total £12.50"), service.printed[0])
        assertFalse(Connection.isPrinting())

        Connection.confirmPrint(true)   // the retry prompt's "yes"
        assertTrue(StartHarness.pumpUntil { service.printed.size == 2 })
    }
}
