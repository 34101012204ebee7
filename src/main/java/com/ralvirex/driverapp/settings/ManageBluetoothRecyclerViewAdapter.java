/*
 * Rebuilds a map from each connected Bluetooth device's address to a readable device-type name,
 * then runs the parent's refresh so the rows show current names. It also swaps in a row layout for
 * the device-management screen.
 */
package com.ralvirex.driverapp.settings;

import android.content.Context;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.adapter.BluetoothRecyclerViewAdapter;
import com.ralvirex.driverapp.data.BluetoothDeviceType;
import com.ralvirex.driverapp.interfaces.BluetoothInterface;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverservice.RalvirexBluetoothDevice;

public class ManageBluetoothRecyclerViewAdapter extends BluetoothRecyclerViewAdapter {

    public ManageBluetoothRecyclerViewAdapter(Context context, BluetoothInterface bluetoothInterface) {
        super(context, bluetoothInterface);

        // Assigned after super() returns, so it replaces any layout value the parent constructor
        // set.
        deviceLayout = R.layout.manage_bluetooth_device_item;
    }

    @Override
    public void notifyChanged() {
        // Cleared first so addresses of devices that are no longer connected drop out of the map.
        addressMap.clear();

        for (RalvirexBluetoothDevice ralvirexBluetoothDevice : Connection.getConnectedBluetoothDevices()) {
            for (BluetoothDeviceType bluetoothDeviceType : BluetoothDeviceType.values()) {
                // A device whose DeviceType matches no enum value gets no entry, and if two
                // connected devices share an address, the later one's name wins.
                if (ralvirexBluetoothDevice.DeviceType == bluetoothDeviceType.getType())
                    addressMap.put(ralvirexBluetoothDevice.Address, mContext.getString(bluetoothDeviceType.getDeviceTypeName()));
            }
        }

        // Runs only after the map is rebuilt, so the parent refresh sees the new names.
        super.notifyChanged();
    }
}
