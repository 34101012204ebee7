/*
 * Callback contract that hands back a Bluetooth device after it is picked from a discovered list
 * or a paired list, or marked for removal.
 */
package com.ralvirex.driverapp.interfaces;

import android.bluetooth.BluetoothDevice;

public interface BluetoothInterface {
    void onDiscoveredDeviceSelected(BluetoothDevice device);

    void onPairedDeviceSelected(BluetoothDevice device);

    void onRemoveDevice(BluetoothDevice device);
}
