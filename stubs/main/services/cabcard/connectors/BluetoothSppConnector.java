// Stand-in for the CabCard reader SDK's Bluetooth classic SPP (RFCOMM) link (services.cabcard.connectors, not served by a
// registry); see AbstractConnector.
package services.cabcard.connectors;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class BluetoothSppConnector extends AbstractConnector {
    public BluetoothSppConnector(Context context, BluetoothAdapter adapter, BluetoothDevice device) {
        super(context, adapter, device);
    }
}
