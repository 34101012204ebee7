/*
 * Shows a Bluetooth settings screen that turns the adapter on and off, scans for devices, and lets
 * the user pick a device type for a paired or discovered device so that it is bonded and
 * connected. One BluetoothBroadcastReceiver, registered in onResume and removed in onPause, keeps
 * the switch, the label and the ManageBluetoothRecyclerViewAdapter lists in step with adapter and
 * device events. Pairing a new device runs ConnectTask, which bonds in the background; if the bond
 * is not yet complete, it stores pairingDevice and pairingType and arms the stopPairing timeout.
 * Either an ACL connect for that address or the timeout then clears them. The address assigned to
 * each BluetoothDeviceType is kept through SettingsController, keyed by the enum constant's name.
 */
package com.ralvirex.driverapp.settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.list.DialogSingleChoiceExtKt;
import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.controllers.BluetoothController;
import com.ralvirex.driverapp.data.BluetoothDeviceType;
import com.ralvirex.driverapp.interfaces.BluetoothInterface;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.RotateLoading;
import com.ralvirex.driverservice.RalvirexBluetoothDevice;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A fragment representing the bluetooth management screen.
 */
public class ManageBluetoothFragment extends Fragment implements BluetoothController.Listener, BluetoothInterface {
    /**
     * Milliseconds that stopPairing waits after a bond request is still in progress: 30 * 1000 =
     * 30000 ms.
     */
    private static final int PAIRING_TIMEOUT = 30 * 1000;
    /**
     * Milliseconds between dropping an existing connection and reconnecting the same device as a
     * new type in deviceSelected: 5000 ms.
     */
    private static final int DISCONNECT_DELAY = 5 * 1000;
    /**
     * Format used by isValidName. With mdtId 12 it yields "MDT12 ", and the trailing space stops
     * "MDT1 " from matching a name that contains "MDT12".
     */
    private static final String MDT_NUMBER = "MDT%d ";

    private static final String CREATE_BOND = "createBond";
    private static final String REMOVE_BOND = "removeBond";
    private static final String EZURIO_BLU2I = "Ezurio blu2i";
    private static final String GPC_PIA = "GPC PIA";
    private static final String PAYPAL = "paypal";
    /**
     * Bundle keys used by onSaveInstanceState and restored in onCreateView.
     */
    private static final String DISCOVERED_DEVICES = "DISCOVERED_DEVICES";
    private static final String PAIRING_DEVICE = "PAIRING_DEVICE";
    private static final String PAIRING_TYPE = "PAIRING_TYPE";

    private TextView blueLabel;
    private SwitchCompat switchCompat;
    private RecyclerView recyclerView;
    private ManageBluetoothRecyclerViewAdapter mDevicesAdapter;
    private BluetoothAdapter mBtAdapter;
    /**
     * Set while ACTION_STATE_CHANGED syncs the switch, so that the programmatic setChecked does
     * not call enable() or disable() back on the adapter.
     */
    private boolean ignoreChecked;
    private RotateLoading loading;
    private FloatingActionButton scanButton;

    /**
     * The device whose bond was requested but not finished. While it is non-null, onRemoveDevice
     * does nothing, and the ACL connect branch and stopPairing act on it. It is kept across
     * recreation through the saved state.
     */
    private BluetoothDevice pairingDevice;
    /**
     * Type chosen for pairingDevice. A null getType() makes the ACL connect branch hand the device
     * to the payment subject instead of BluetoothController.
     */
    private BluetoothDeviceType pairingType;

    private final BroadcastReceiver mReceiver = new BluetoothBroadcastReceiver();

    /**
     * Main-looper handler for the pairing timeout and the delayed reconnect, so those callbacks
     * run on the UI thread and can touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getBaseActivity().getSupportToolBar().setTitle(R.string.manage_bluetooth);

        View view = inflater.inflate(R.layout.fragment_manage_bluetooth, container, false);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        blueLabel = view.findViewById(R.id.enable_blue);

        mDevicesAdapter = new ManageBluetoothRecyclerViewAdapter(getActivity(), this);
        // Discovered devices and any pending pair are restored before the list is attached. This
        // way a recreation during pairing still lets the ACL connect branch finish it.
        if (savedInstanceState != null) {
            mDevicesAdapter.addDiscoveredDevices(savedInstanceState.getParcelableArrayList(DISCOVERED_DEVICES));
            pairingDevice = savedInstanceState.getParcelable(PAIRING_DEVICE);
            pairingType = (BluetoothDeviceType) savedInstanceState.getSerializable(PAIRING_TYPE);
        }

        recyclerView = view.findViewById(R.id.devices_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mDevicesAdapter);

        switchCompat = view.findViewById(R.id.switch_blue);
        // The switch state is set before its listener is attached, so the initial value does not
        // trigger enable() or disable().
        switchCompat.setChecked(mBtAdapter.isEnabled());
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!ignoreChecked) {
                    if (isChecked) {
                        mBtAdapter.enable();
                        blueLabel.setText(R.string.bluetooth_enabled);
                        recyclerView.setVisibility(View.VISIBLE);
                        // scanButton is assigned later in this method; the listener only reads it
                        // when the switch is toggled, after onCreateView has returned.
                        scanButton.show();
                    } else {
                        mBtAdapter.disable();
                        blueLabel.setText(R.string.bluetooth_disabled);
                        recyclerView.setVisibility(View.GONE);
                        scanButton.hide();
                        stopLoading();
                    }
                }
            }
        });

        scanButton = view.findViewById(R.id.button_scan);

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // doDiscovery clears the discovered list, so the bonded set is added again to keep
                // paired devices shown. The button stays hidden until ACTION_DISCOVERY_FINISHED
                // shows it.
                doDiscovery();
                mDevicesAdapter.addPairedDevices(mBtAdapter.getBondedDevices());
                scanButton.hide();
            }
        });

        if (mBtAdapter.isEnabled()) {
            blueLabel.setText(R.string.bluetooth_enabled);
            recyclerView.setVisibility(View.VISIBLE);
            scanButton.show();
        } else {
            blueLabel.setText(R.string.bluetooth_disabled);
            recyclerView.setVisibility(View.GONE);
            scanButton.hide();
        }

        loading = view.findViewById(R.id.rotate_loading);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // One receiver is registered for six actions; the single unregisterReceiver in onPause
        // removes it from all of them.
        getContext().registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        getContext().registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        getContext().registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED));
        getContext().registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        getContext().registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        getContext().registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Paired devices are reloaded on each resume so that bonds made or removed while the
        // screen was paused appear.
        mDevicesAdapter.addPairedDevices(mBtAdapter.getBondedDevices());

        // Paired with BluetoothController.remove in onPause, so this fragment gets
        // onBluetoothConnectionComplete only while resumed.
        BluetoothController.attach(this);
    }

    @Override
    public void onPause() {
        if (mBtAdapter != null) {
            // Any running scan is stopped while the receiver that would handle ACTION_FOUND and
            // ACTION_DISCOVERY_FINISHED is unregistered.
            mBtAdapter.cancelDiscovery();
        }

        getContext().unregisterReceiver(mReceiver);

        BluetoothController.remove(this);

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only discovered devices are saved; paired ones are rebuilt from getBondedDevices in
        // onResume.
        outState.putParcelableArrayList(DISCOVERED_DEVICES, mDevicesAdapter.getDiscoveredDevices());
        outState.putParcelable(PAIRING_DEVICE, pairingDevice);
        outState.putSerializable(PAIRING_TYPE, pairingType);
    }

    /**
     * Both guards make start and stop idempotent, so overlapping scans, pairing and toggles can
     * call them repeatedly.
     */
    private void startLoading() {
        if (!loading.isStart()) {
            loading.start();
        }
    }

    private void stopLoading() {
        if (loading.isStart()) {
            loading.stop();
        }
    }

    @Override
    public void onBluetoothConnectionComplete(RalvirexBluetoothDevice device, boolean connected) {
        Toast.makeText(getContext(), connected ? R.string.bluetooth_connection_succeeded : R.string.bluetooth_connection_failed, Toast.LENGTH_SHORT).show();

        // The list is refreshed so each row reflects the new connection result.
        mDevicesAdapter.notifyChanged();
    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {
        startLoading();

        // Clearing first means a rescan lists only devices reported by this discovery.
        mDevicesAdapter.clearDiscoveredDevices();

        // If we're already discovering, stop it
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        mBtAdapter.startDiscovery();
    }

    // The BroadcastReceiver that listens for bluetooth device and adapter changes
    private class BluetoothBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The device the broadcast refers to, if any
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                mDevicesAdapter.notifyChanged();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // If it's already paired, skip it, because it's been listed already
                if ((device.getBondState() != BluetoothDevice.BOND_BONDED) && isValidName(device.getName())) {
                    // isValidName also filters out terminal-specific devices that belong to
                    // another MDT.
                    mDevicesAdapter.addDiscoveredDevice(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                stopLoading();
                scanButton.show();
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Acts only once the bond reaches BOND_BONDED. BOND_BONDING and a missing extra,
                // which defaults to BOND_NONE, are ignored.
                if (BluetoothDevice.BOND_BONDED == intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)) {
                    DataStore.getMainApplication().getApplicationContext().unregisterReceiver(this);

                    DataStore.getPaymentSubject().setBondedDevice(device);
                    DataStore.getPaymentSubject().connectDevice();
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // Compared by address, so any BluetoothDevice object for the same hardware matches
                // the pending one.
                if (pairingDevice != null && device.getAddress().equals(pairingDevice.getAddress())) {
                    if (pairingType.getType() == null) {
                        DataStore.getPaymentSubject().setPairedDevice(device);
                    } else {
                        BluetoothController.connectDevice(new RalvirexBluetoothDevice(pairingType.getType(), device.getName(), device.getAddress()));
                    }

                    // Clearing the pending pair turns the already-posted stopPairing into a no-op
                    // when it fires.
                    pairingDevice = null;
                    pairingType = null;

                    stopLoading();
                    scanButton.show();
                }

                // Every ACL connect, whether pending or not, moves the device from the discovered
                // list to the paired list.
                mDevicesAdapter.addPairedDevice(device);
                mDevicesAdapter.removeDiscoveredDevice(device);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                mDevicesAdapter.addPairedDevices(mBtAdapter.getBondedDevices());
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // ignoreChecked brackets setChecked so the listener does not echo the adapter
                // change back as enable() or disable().
                ignoreChecked = true;
                switchCompat.setChecked(mBtAdapter.isEnabled());
                ignoreChecked = false;

                if (mBtAdapter.isEnabled()) {
                    blueLabel.setText(R.string.bluetooth_enabled);

                    mDevicesAdapter.addPairedDevices(mBtAdapter.getBondedDevices());
                    recyclerView.setVisibility(View.VISIBLE);
                    scanButton.show();
                } else {
                    blueLabel.setText(R.string.bluetooth_disabled);

                    recyclerView.setVisibility(View.GONE);
                    scanButton.hide();
                }
            }
        }

        /**
         * Null names, and names without the EZURIO_BLU2I or GPC_PIA prefix, always pass. Prefixed
         * names pass only if they contain this terminal's tag; for example, mdtId 7 needs "MDT7 "
         * in the name.
         */
        private boolean isValidName(String devname) {
            boolean result = true;
            if (devname != null && (devname.startsWith(EZURIO_BLU2I) || devname.startsWith(GPC_PIA))) {
                result = devname.contains(String.format(Locale.getDefault(), MDT_NUMBER, ApiConfiguration.mdtId));
            }
            return result;
        }
    }

    @Override
    public void onPairedDeviceSelected(final BluetoothDevice device) {
        final ArrayList<String> deviceTypes = new ArrayList<>();
        final ArrayList<BluetoothDeviceType> types = new ArrayList<>();

        for (final BluetoothDeviceType type : BluetoothDeviceType.values()) {
            // Every available type is offered, except BLUETOOTH_PAYPAL_CARD_READER, which appears
            // only when the lower-cased device name contains PAYPAL. deviceTypes and types are
            // filled in step, so a dialog index maps straight into types.
            if (type.isAvailable() && (type != BluetoothDeviceType.BLUETOOTH_PAYPAL_CARD_READER || device.getName() != null && device.getName().toLowerCase().contains(PAYPAL))) {
                deviceTypes.add(getString(type.getDeviceTypeName()));
                types.add(type);
            }
        }

        final MaterialDialog dialog = UtilMethods.makeDialog(getContext());
        dialog.title(R.string.bluetooth_select_type_title, null);
        DialogSingleChoiceExtKt.listItemsSingleChoice(dialog, null, deviceTypes, null, -1, true, -1, -1, (materialDialog, index, text) -> {
            deviceSelected(index, types, device);
            return null;
        });
        dialog.positiveButton(R.string.ok, null, null);
        UtilMethods.showDialog(dialog);

        // Cancel discovery because it's costly and we're about to connect
        mBtAdapter.cancelDiscovery();
    }

    /**
     * Decides how to reach the chosen type for an already paired device, using the addresses
     * stored through SettingsController as the record of which type each device serves.
     */
    private void deviceSelected(final int index, final ArrayList<BluetoothDeviceType> types, final BluetoothDevice device) {
        // Attempt to connect the device

        final BluetoothDeviceType deviceType = types.get(index);
        // A paired device needs no bond wait, so any pending pair from an earlier pick is dropped.
        pairingDevice = null;
        pairingType = null;

        // If this address is already stored for the chosen type, nothing is done apart from
        // refreshing the list.
        if (!isDeviceConnected(deviceType, device)) {
            // For the two card reader types, the payment subject is disconnected, any
            // BluetoothController link for this address is dropped, and only the stored address is
            // updated. No connectDevice is called in these branches.
            if (deviceType == BluetoothDeviceType.BLUETOOTH_PAYPAL_CARD_READER) {
                DataStore.getPaymentSubject().disconnectDevice();
                if (isDeviceConnected(device)) {
                    BluetoothController.disconnectDevice(device.getAddress());
                }
                setDeviceConnected(BluetoothDeviceType.BLUETOOTH_PAYPAL_CARD_READER, device);
            } else if (deviceType == BluetoothDeviceType.BLUETOOTH_CABCARD_CARD_READER) {
                DataStore.getPaymentSubject().disconnectDevice();
                if (isDeviceConnected(device)) {
                    BluetoothController.disconnectDevice(device.getAddress());
                }
                setDeviceConnected(BluetoothDeviceType.BLUETOOTH_CABCARD_CARD_READER, device);
            } else if (isDeviceConnected(BluetoothDeviceType.BLUETOOTH_PAYPAL_CARD_READER, device)) {
                DataStore.getPaymentSubject().disconnectDevice();
                BluetoothController.connectDevice(new RalvirexBluetoothDevice(deviceType.getType(), device.getName(), device.getAddress()));
                setDeviceConnected(deviceType, device);
            } else if (isDeviceConnected(BluetoothDeviceType.BLUETOOTH_CABCARD_CARD_READER, device)) {
                DataStore.getPaymentSubject().disconnectDevice();
                BluetoothController.connectDevice(new RalvirexBluetoothDevice(deviceType.getType(), device.getName(), device.getAddress()));
                setDeviceConnected(deviceType, device);
            } else if (isDeviceConnected(device)) {
                BluetoothController.disconnectDevice(device.getAddress());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothController.connectDevice(new RalvirexBluetoothDevice(deviceType.getType(), device.getName(), device.getAddress()));
                        setDeviceConnected(deviceType, device);
                    }
                }, DISCONNECT_DELAY);
            } else {
                // The device is not stored under any type, so it connects immediately.
                BluetoothController.connectDevice(new RalvirexBluetoothDevice(deviceType.getType(), device.getName(), device.getAddress()));
                setDeviceConnected(deviceType, device);
            }
        }

        mDevicesAdapter.notifyChanged();
    }

    @Override
    public void onDiscoveredDeviceSelected(final BluetoothDevice device) {
        final ArrayList<String> deviceTypes = new ArrayList<>();
        final ArrayList<BluetoothDeviceType> types = new ArrayList<>();

        for (final BluetoothDeviceType type : BluetoothDeviceType.values()) {
            if (type.isAvailable() && (type != BluetoothDeviceType.BLUETOOTH_PAYPAL_CARD_READER || device.getName() != null && device.getName().toLowerCase().contains(PAYPAL))) {
                deviceTypes.add(getString(type.getDeviceTypeName()));
                types.add(type);
            }
        }

        final MaterialDialog dialog = UtilMethods.makeDialog(getContext());
        dialog.title(R.string.bluetooth_select_type_title, null);
        DialogSingleChoiceExtKt.listItemsSingleChoice(dialog, null, deviceTypes, null, -1, true, -1, -1, (materialDialog, index, text) -> {
            // Each pick starts with no pending pair; ConnectTask.onPostExecute sets it again if
            // the bond is still in progress.
            pairingDevice = null;
            pairingType = null;

            BluetoothDeviceType type = types.get(index);

            if (type == BluetoothDeviceType.BLUETOOTH_PAYPAL_CARD_READER) {
                // If the type of device picked is PAYPAL, we disconnect any current connection
                // and set in the preferences as the saved paypal reader for the next time the
                // system will be connecting
                DataStore.getPaymentSubject().disconnectDevice();
                SettingsController.setString(type.name(), device.getAddress());
            }

            // A new ConnectTask runs for each pick, and the bond request runs off the UI thread.
            new ConnectTask(device, type).execute();

            return null;
        });
        dialog.positiveButton(R.string.ok, null, null);
        UtilMethods.showDialog(dialog);

        // Cancel discovery because it's costly and we're about to connect
        mBtAdapter.cancelDiscovery();
    }

    /**
     * Stores the address under deviceType's name and clears it from every other type key that held
     * it. For example, an address stored under BLUETOOTH_CABCARD_CARD_READER and then set to
     * another type leaves the CABCARD key null.
     */
    private void setDeviceConnected(final BluetoothDeviceType deviceType, final BluetoothDevice device) {
        for (final BluetoothDeviceType type : BluetoothDeviceType.values()) {
            if (type == deviceType) {
                SettingsController.setString(type.name(), device.getAddress());
            } else if (device.getAddress().equals(SettingsController.getString(type.name()))) {
                SettingsController.setString(type.name(), null);
            }
        }
    }

    private boolean isDeviceConnected(final BluetoothDeviceType deviceType, final BluetoothDevice device) {
        // A missing key yields false, because String.equals(null) is false.
        return device.getAddress().equals(SettingsController.getString(deviceType.name()));
    }

    /**
     * True when the address is stored under any type; the loop returns at the first match.
     */
    private boolean isDeviceConnected(final BluetoothDevice device) {
        for (final BluetoothDeviceType type : BluetoothDeviceType.values()) {
            if (device.getAddress().equals(SettingsController.getString(type.name()))) {
                return true;
            }
        }

        return false;
    }

    private void pairingFailed() {
        // The pending pair is cleared before the check, so the state resets even when no dialog
        // can be shown after onSaveInstanceState. In that case the spinner and scan button are
        // left as they are.
        pairingDevice = null;
        pairingType = null;

        if (!UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())) {
            final MaterialDialog dialog = UtilMethods.makeDialog(getContext());
            dialog.title(R.string.bluetooth_pairing_failed, null);
            dialog.message(R.string.bluetooth_pairing_failed_message, null, null);
            dialog.positiveButton(R.string.ok, null, null);

            UtilMethods.showDialog(dialog);

            stopLoading();
            scanButton.show();
        }
    }

    @Override
    public void onRemoveDevice(final BluetoothDevice device) {
        // Removal is skipped while a pairing is pending, so the timeout and the ACL connect branch
        // still find pairingDevice.
        if (pairingDevice == null) {
            DataStore.getPaymentSubject().disconnectDevice(device);
            BluetoothController.disconnectDevice(device.getAddress());

            removeBond(device);

            // Clear any connected device flag
            for (BluetoothDeviceType type : BluetoothDeviceType.values()) {
                String addressConnected = SettingsController.getString(type.name());
                if (addressConnected != null && addressConnected.equals(device.getAddress())) {
                    SettingsController.remove(type.name());
                    // The loop stops at the first type key whose stored address matches.
                    break;
                }
            }

            mDevicesAdapter.removePairedDevice(device);
            mBtAdapter.cancelDiscovery();
        }
    }

    /**
     * Requests a bond in the background, then on the UI thread does one of three things: connects
     * at once if already bonded, starts the pairing wait, or reports failure.
     */
    private class ConnectTask extends AsyncTask<Void, Void, Boolean> {

        private final BluetoothDevice device;
        private final BluetoothDeviceType deviceType;

        ConnectTask(final BluetoothDevice device, final BluetoothDeviceType deviceType) {
            this.device = device;
            this.deviceType = deviceType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            startLoading();

            // Cancel discovery because it's costly and we're about to connect
            mBtAdapter.cancelDiscovery();
            scanButton.hide();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The result is true when the device is already bonded or the bond request was
            // accepted, not when the bond completes.
            return createBond(device);
        }

        @Override
        protected void onPostExecute(Boolean connected) {
            super.onPostExecute(connected);

            if (Boolean.TRUE.equals(connected)) {
                // createBond can return before bonding finishes, so the state is checked again. A
                // bonded device connects now; any other device waits for an ACL connect or the
                // timeout.
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    mDevicesAdapter.addPairedDevice(device);
                    mDevicesAdapter.removeDiscoveredDevice(device);

                    BluetoothController.connectDevice(new RalvirexBluetoothDevice(deviceType.getType(), device.getName(), device.getAddress()));

                    scanButton.show();
                } else {
                    startLoading();

                    pairingDevice = device;
                    pairingType = deviceType;

                    // We give it some time, let's see if the device pairs
                    handler.removeCallbacks(stopPairing); // Make really sure it's been stopped
                    handler.postDelayed(stopPairing, PAIRING_TIMEOUT);
                }
            } else {
                // Any earlier timeout is cancelled so that it cannot call pairingFailed a second
                // time.
                handler.removeCallbacks(stopPairing);

                pairingFailed();
            }
        }
    }

    private boolean createBond(BluetoothDevice btDevice) {
        try {
            // No new request is made for an already bonded device. A refused request returns
            // false, and any exception is recorded to Crashlytics and also returns false.
            if (btDevice.getBondState() != BluetoothDevice.BOND_BONDED && !btDevice.createBond()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    private void removeBond(BluetoothDevice btDevice) {
        try {
            // removeBond is looked up by name through reflection. A missing method or a failed
            // invoke is recorded to Crashlytics, and onRemoveDevice continues with the
            // stored-address and list updates.
            Method m = btDevice.getClass().getMethod(REMOVE_BOND);
            m.invoke(btDevice);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Runs PAIRING_TIMEOUT after a bond is left pending. If the ACL connect branch has not cleared
     * pairingDevice by then, the pairing is reported as failed.
     */
    private final Runnable stopPairing = new Runnable() {
        @Override
        public void run() {
            if (pairingDevice != null) {
                pairingFailed();
            }
        }
    };
}
