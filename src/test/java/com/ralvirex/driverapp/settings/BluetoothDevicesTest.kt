package com.ralvirex.driverapp.settings

import android.bluetooth.BluetoothAdapter
import com.ralvirex.driverapp.controllers.BluetoothController
import com.ralvirex.driverapp.offers.OffersTestSupport
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverservice.RalvirexBluetoothDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A Bluetooth printer the phone has paired, connected through BluetoothController, is reported connected by
 * the driver service, listed as connected, and gone again after a disconnect by its address; a device the
 * phone does not know fails to connect.
 */
@RunWith(RobolectricTestRunner::class)
class BluetoothDevicesTest {

    @Test
    fun pairedPrinterConnectsAndDisconnectsAnUnknownDeviceFails() {
        val service = OffersTestSupport.connect()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice("00:11:22:33:44:55")))   // paired on the phone
        val printer = RalvirexBluetoothDevice(RalvirexBluetoothDevice.Type.PRINTER, "Receipts", "00:11:22:33:44:55")
        var completed: Pair<RalvirexBluetoothDevice?, Boolean>? = null
        BluetoothController.attach(object : BluetoothController.Listener {
            override fun onBluetoothConnectionComplete(device: RalvirexBluetoothDevice?, success: Boolean) {
                completed = device to success
            }
        })

        assertTrue(BluetoothController.connectDevice(printer))
        assertTrue(StartHarness.pumpUntil { completed != null })
        assertSame(printer, completed!!.first)
        assertTrue(completed!!.second)
        assertTrue(BluetoothController.isDeviceConnected("00:11:22:33:44:55"))

        BluetoothController.disconnectDevice("00:11:22:33:44:55")
        assertFalse(BluetoothController.isDeviceConnected("00:11:22:33:44:55"))
        assertEquals(0, service.bluetoothDevices.size)

        completed = null
        BluetoothController.connectDevice(RalvirexBluetoothDevice(RalvirexBluetoothDevice.Type.PRINTER, "Other", "66:77:88:99:AA:BB"))
        assertTrue(StartHarness.pumpUntil { completed != null })
        assertFalse(completed!!.second)
        assertFalse(BluetoothController.isDeviceConnected("66:77:88:99:AA:BB"))
    }
}
