/*
 * Logs Bluetooth connect and disconnect events to analytics and passes the actual work to
 * Connection. connectDevice remembers the device it was asked to connect. Later,
 * onBluetoothConnectionComplete gives that remembered device and the outcome to every attached
 * Listener, then clears it, so the two calls are expected in that order.
 */
package com.ralvirex.driverapp.controllers

import com.ralvirex.driverapp.util.Connection
import com.ralvirex.driverservice.RalvirexBluetoothDevice
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import kotlin.jvm.JvmStatic

object BluetoothController : KoinComponent {
    @JvmStatic
    fun connectDevice(device: RalvirexBluetoothDevice?): Boolean {
        device?.let {
            analyticsController.logBluetoothDevice(
                device.Name ?: "Unknown",
                device.DeviceType?.name ?: "Unknown",
                true
            )
        }
        // Stored even when null, so a completion report after a null request passes null to
        // listeners.
        connectingDevice = device
        return Connection.connectBluetoothDevice(device)
    }

    @JvmStatic
    fun disconnectDevice(address: String) {
        connectingDevice?.let {
            analyticsController.logBluetoothDevice(
                it.Name ?: "Unknown",
                it.DeviceType?.name ?: "Unknown",
                false
            )
        }
        // Disconnects by the device type of each connected device whose address matches; when none
        // match, nothing happens.
        Connection.getConnectedBluetoothDevices()
            .filter { d -> d.Address == address }
            .forEach { Connection.disconnectBluetoothDevice(it.DeviceType) }
    }

    @JvmStatic
    fun isDeviceConnected(address: String): Boolean {
        val devices = Connection.getConnectedBluetoothDevices()
        return devices.firstOrNull { it.Address == address } != null
    }

    @JvmStatic
    fun onBluetoothConnectionComplete(success: Boolean) {
        // Iterates a copy so a listener may attach or remove itself during the callback.
        observers.toList().forEach {
            it.onBluetoothConnectionComplete(connectingDevice, success)
        }
        connectingDevice = null
    }

    @JvmStatic
    fun attach(listener: Listener) {
        observers.add(listener)
    }

    @JvmStatic
    fun remove(listener: Listener) {
        observers.remove(listener)
    }

    private val analyticsController by inject<AnalyticsController>()
    private val observers: MutableList<Listener> = ArrayList()
    private var connectingDevice: RalvirexBluetoothDevice? = null

    interface Listener {
        fun onBluetoothConnectionComplete(device: RalvirexBluetoothDevice?, success: Boolean)
    }
}
