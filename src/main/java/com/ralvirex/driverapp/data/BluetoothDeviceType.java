/*
 * Lists the Bluetooth device kinds the app can offer, pairing each kind with a string resource for
 * its display name and, where one exists, the matching driver-service device type. Whether a kind
 * is offered is decided from configuration.
 */
package com.ralvirex.driverapp.data;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverservice.RalvirexBluetoothDevice;

public enum BluetoothDeviceType {
    BLUETOOTH_METER(R.string.bluetooth_meter, RalvirexBluetoothDevice.Type.METER),
    BLUETOOTH_PRINTER(R.string.bluetooth_printer, RalvirexBluetoothDevice.Type.PRINTER),
    BLUETOOTH_PERIPHERAL_INTERFACE(R.string.bluetooth_peripheral_interface, RalvirexBluetoothDevice.Type.BT_PIA),
    BLUETOOTH_OTHER_CARD_READER(R.string.payment_card_reader, RalvirexBluetoothDevice.Type.CARD_READER),
    /**
     * These two kinds have no driver-service type, so getType returns null for them.
     */
    BLUETOOTH_PAYPAL_CARD_READER(R.string.bluetooth_paypal_card_reader, null),
    BLUETOOTH_CABCARD_CARD_READER(R.string.bluetooth_cabcard_card_reader, null);

    private final int deviceTypeName;
    private final RalvirexBluetoothDevice.Type iType;

    BluetoothDeviceType(int deviceTypeName, RalvirexBluetoothDevice.Type iType) {
        this.deviceTypeName = deviceTypeName;
        this.iType = iType;
    }

    public int getDeviceTypeName() {
        return deviceTypeName;
    }

    public RalvirexBluetoothDevice.Type getType() {
        return iType;
    }

    /**
     * The cab-card reader depends only on its own configuration flag. Every other kind is
     * available when its driver-service type is in the configured types, so the PayPal reader,
     * which passes null, depends on whether that collection holds null.
     */
    public boolean isAvailable() {
        if (iType == null && this == BLUETOOTH_CABCARD_CARD_READER) {
            return Configuration.isUsingCabCard();
        } else {
            return Configuration.bluetoothTypes.contains(this.iType);
        }
    }

}
