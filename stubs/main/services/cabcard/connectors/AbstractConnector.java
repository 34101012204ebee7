// Stand-in for the CabCard reader SDK's link to the reader (services.cabcard.connectors, not served
// by a registry). No radio here: the link ends at the CabCardTerminal registered for the Bluetooth
// device's address (the reader this stand-in plays). Frames the reader sends while no one listens
// are lost, as on the link.
package services.cabcard.connectors;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.IOException;

public abstract class AbstractConnector {
    public interface DataListener {
        void onDataReceived(byte[] data);

        void onDisconnected();
    }

    protected final Context context;
    protected final BluetoothAdapter adapter;
    protected final BluetoothDevice device;
    private CabCardTerminal terminal;
    private volatile DataListener listener;

    protected AbstractConnector(Context context, BluetoothAdapter adapter, BluetoothDevice device) {
        this.context = context;
        this.adapter = adapter;
        this.device = device;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    public void connect() throws IOException {
        if (adapter == null || !adapter.isEnabled()) throw new IOException("Bluetooth is off");
        CabCardTerminal found = CabCardTerminal.find(device.getAddress());
        if (found == null) throw new IOException("No reader answers at " + device.getAddress());
        terminal = found;
        found.attach(this);
    }

    public void close() throws IOException {
        CabCardTerminal t = terminal;
        terminal = null;
        if (t != null) t.detach(this);
    }

    public boolean isConnected() {
        return terminal != null;
    }

    public void write(byte[] data) throws IOException {
        CabCardTerminal t = terminal;
        if (t == null) throw new IOException("Not connected");
        t.onCommand(data);
    }

    public void setDataListener(DataListener listener) {
        this.listener = listener;
    }

    /** The reader's side: bytes it sends. */
    void receive(byte[] data) {
        DataListener l = listener;
        if (l != null) l.onDataReceived(data);
    }

    /** The reader's side: the link dropped. */
    void linkLost() {
        terminal = null;
        DataListener l = listener;
        if (l != null) l.onDisconnected();
    }
}
