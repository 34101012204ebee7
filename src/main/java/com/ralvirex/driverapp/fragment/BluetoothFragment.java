/*
 * Lets the user find, pair and pick a Bluetooth card reader for payments. The scan button starts a
 * discovery capped at 30 seconds, and the broadcast receiver fills the list with unbonded devices
 * that pass the name filter. Tapping an unbonded device runs ConnectTask, which requests a bond
 * off the main thread and records pairingDevice. A later ACL_CONNECTED broadcast for that address
 * finishes the pairing by handing the device to DataStore's payment subject and notifying
 * MainActivity. pairingDevice is the shared guard: while it is set, taps are ignored, and it is
 * cleared by success, failure or the pairing timeout.
 */
package com.ralvirex.driverapp.fragment;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.adapter.BluetoothRecyclerViewAdapter;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.controllers.BluetoothController;
import com.ralvirex.driverapp.interfaces.BluetoothInterface;
import com.ralvirex.driverapp.interfaces.OnBackPressedListener;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.RotateLoading;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.ralvirex.driverservice.RalvirexBluetoothDevice;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

public class BluetoothFragment extends BaseFragment implements OnBackPressedListener,
        BluetoothController.Listener, BluetoothInterface {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String PAIRING_DEVICE = "PAIRING_DEVICE";
    private static final String DISCOVERED_DEVICES = "DISCOVERED_DEVICES";

    private static final int DISCONNECT_DELAY = 5 * 1000;
    /**
     * Starts when the bond request is accepted; if no matching ACL_CONNECTED arrives within 60,000
     * ms, stopPairing clears the guard and restores the scan button.
     */
    private static final int PAIRING_TIMEOUT = 60 * 1000;

    /**
     * Only names starting with one of these two prefixes are checked against the MDT number in
     * isValidName.
     */
    private final String GPC_PIA = "GPC PIA";
    private final String EZURIO_BLU2I = "Ezurio blu2i";
    /**
     * With mdtId 7 this formats to "MDT7 ", and the trailing space stops it matching "MDT70 ".
     */
    private final String MDT_NUMBER = "MDT%d ";

    /**
     * Holds the stopPairing posts so onPostExecute can cancel a pending one with removeCallbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final int DISCOVERY_TIMEOUT = 30 * 1000;

    private BluetoothAdapter mBtAdapter;
    private FloatingActionButton scanButton;
    private BluetoothRecyclerViewAdapter mDevicesAdapter;
    /**
     * Non-null from ConnectTask.onPreExecute until pairing succeeds, fails or times out, and both
     * selection callbacks do nothing while it is set.
     */
    private BluetoothDevice pairingDevice; //debouncing mechanism
    private RotateLoading loading;
    private SharedPreferences sharedPref;
    private View rootView;

    public BluetoothFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bluetooth, container, false);

        TextView title = rootView.findViewById(R.id.title);
        title.setText(R.string.cabcard_connect);

        TextView instruction = rootView.findViewById(R.id.message);
        instruction.setText(R.string.cabcard_instructions);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        RecyclerView devicesList = rootView.findViewById(R.id.devices_list);
        devicesList.setVisibility(View.VISIBLE);
        devicesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mDevicesAdapter = new BluetoothRecyclerViewAdapter(getActivity(), this);
        devicesList.setAdapter(mDevicesAdapter);

        // After recreation, discovered devices and any pending pairing target come back, and a
        // fresh 60-second timeout is scheduled so a restored pairing state still expires.
        if (savedInstanceState != null) {
            mDevicesAdapter.addDiscoveredDevices(savedInstanceState.<BluetoothDevice>getParcelableArrayList(DISCOVERED_DEVICES));
            pairingDevice = savedInstanceState.getParcelable(PAIRING_DEVICE);
            if (pairingDevice != null) {
                handler.postDelayed(stopPairing, PAIRING_TIMEOUT);
            }
        }

        scanButton = rootView.findViewById(R.id.button_scan);
        // Restarts discovery, relists bonded devices and hides the button until discovery finishes
        // or its timeout fires.
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doDiscovery();
                mDevicesAdapter.addPairedDevices(mBtAdapter.getBondedDevices());
                scanButton.hide();
            }
        });
        scanButton.show();

        loading = rootView.findViewById(R.id.rotate_loading);

        return rootView;
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // One receiver is registered for five actions and onReceive dispatches on the action, so a
        // single unregisterReceiver in onPause removes all of them.
        getContext().registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        getContext().registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        getContext().registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED));

        getContext().registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        getContext().registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        // Relisting bonded devices on every resume picks up pairings made while the fragment was
        // paused.
        mDevicesAdapter.addPairedDevices(mBtAdapter.getBondedDevices());

        BluetoothController.attach(this);
        // The BluetoothController listener and the back listener stay attached only between
        // onResume and onPause.
        getMainActivity().addFragmentBackListener(NavigationViewModel.FragmentDetail.HOME_DETAIL, this);
    }

    @Override
    public void onPause() {
        if (mBtAdapter != null) {
            // Discovery is cancelled here so it does not keep running while the fragment is not
            // shown.
            mBtAdapter.cancelDiscovery();
        }
        getContext().unregisterReceiver(mReceiver);

        BluetoothController.remove(this);
        getMainActivity().removeFragmentBackListener(NavigationViewModel.FragmentDetail.HOME_DETAIL);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores null instead of a list if the view was never created.
        outState.putParcelableArrayList(DISCOVERED_DEVICES, mDevicesAdapter != null ? mDevicesAdapter.getDiscoveredDevices() : null);
        outState.putParcelable(PAIRING_DEVICE, pairingDevice);
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Both helpers check isStart first, so repeated calls do not restart or double-stop the
     * animation.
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
    public void onBluetoothConnectionComplete(RalvirexBluetoothDevice device, boolean success) {
        Toast.makeText(getContext(), success ? R.string.bluetooth_connection_succeeded : R.string.bluetooth_connection_failed, Toast.LENGTH_SHORT).show();
        mDevicesAdapter.notifyDataSetChanged();
    }

    private void doDiscovery() {
        startLoading();
        // Each scan starts from an empty discovered list, and a running discovery is cancelled
        // before startDiscovery.
        mDevicesAdapter.clearDiscoveredDevices();

        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        mBtAdapter.startDiscovery();

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                //Kill the discovery after DISCOVERY_TIMEOUT
                if (mBtAdapter.isDiscovering()) {
                    mBtAdapter.cancelDiscovery();

                    stopLoading();

                    scanButton.show();
                }
            }
        }, DISCOVERY_TIMEOUT);
    }

    @Override
    public void onPairedDeviceSelected(BluetoothDevice device) {
        // Selection is ignored while a pairing is pending; otherwise the device becomes the
        // payment subject's paired device and MainActivity is told a reader was chosen.
        if (pairingDevice == null) {
            mBtAdapter.cancelDiscovery();

            DataStore.getPaymentSubject().setPairedDevice(device);

            if (getMainActivity() != null) {
                getMainActivity().cardReaderDeviceSelected();
            }

            mDevicesAdapter.notifyChanged();
        }
    }

    @Override
    public void onDiscoveredDeviceSelected(BluetoothDevice device) {
        if (pairingDevice == null) {
            // An unbonded device first disconnects the current payment device and then bonds via
            // ConnectTask, while a device bonded since discovery takes the paired-device path.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                mBtAdapter.cancelDiscovery();

                DataStore.getPaymentSubject().disconnectDevice();

                new ConnectTask(device).execute();
            } else {
                onPairedDeviceSelected(device);
            }
        }
    }

    @Override
    public void onRemoveDevice(BluetoothDevice device) {

    }

    private void pairingFailed() {
        // Clearing the guard first re-enables selection while the failure dialog is shown.
        pairingDevice = null;
        MaterialDialog dialog = UtilMethods.makeDialog(getContext());
        dialog.title(R.string.bluetooth_pairing_failed, null);
        dialog.message(R.string.bluetooth_pairing_failed_message, null, null);
        dialog.positiveButton(R.string.ok, null, null);
        UtilMethods.showDialog(dialog);
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around the background createBond call,
     * and setting pairingDevice in onPreExecute blocks further taps during the request.
     */
    private class ConnectTask extends AsyncTask<Void, Void, Boolean> {

        private final BluetoothDevice device;

        public ConnectTask(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startLoading();
            Toast.makeText(getContext(), R.string.bluetooth_pairing, Toast.LENGTH_LONG).show();
            mBtAdapter.cancelDiscovery();
            scanButton.hide();
            pairingDevice = device;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return createBond(device);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // Cancels any earlier pending timeout so at most one stopPairing is queued.
            handler.removeCallbacks(stopPairing);
            // Success only means the bond request was accepted, and completion arrives later as
            // ACL_CONNECTED; Boolean.TRUE.equals also treats a null result as failure.
            if (Boolean.TRUE.equals(success)) {
                handler.postDelayed(stopPairing, PAIRING_TIMEOUT);
            } else {
                pairingDevice = null;
                stopLoading();
                scanButton.show();
                pairingFailed();
            }
        }
    }

    private boolean createBond(BluetoothDevice device) {
        try {
            // Returns true at once for an already bonded device without calling createBond; any
            // exception is reported to Crashlytics and counted as failure.
            return (device.getBondState() == BluetoothDevice.BOND_BONDED || device.createBond());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    private Runnable stopPairing = new Runnable() {
        @Override
        public void run() {
            // Does nothing if ACL_CONNECTED or a failure already cleared the guard.
            if (pairingDevice != null) {
                pairingDevice = null;
                stopLoading();
                scanButton.show();
            }
        }
    };

    @Override
    public boolean onBackPressed() {
        return true;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On Android 12 (S) and later, every broadcast is ignored unless BLUETOOTH_CONNECT is
            // granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            String action = intent.getAction();
            BluetoothDevice intentDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                mDevicesAdapter.notifyDataSetChanged();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Bonded devices are skipped here because they appear among paired devices.
                if (intentDevice.getBondState() != BluetoothDevice.BOND_BONDED && isValidName(intentDevice.getName())) {
                    mDevicesAdapter.addDiscoveredDevice(intentDevice);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                stopLoading();
                scanButton.show();
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                stopLoading();

                // A connected device leaves the discovered list whether or not it is the one being
                // paired.
                mDevicesAdapter.removeDiscoveredDevice(intentDevice);

                // The address comparison ties the connection to the device ConnectTask bonded, so
                // other devices connecting do not finish the pairing.
                if (pairingDevice != null && pairingDevice.getAddress().equals(intentDevice.getAddress())) {
                    mDevicesAdapter.addPairedDevice(intentDevice);

                    DataStore.getPaymentSubject().setPairedDevice(intentDevice);
                    // MainActivity is notified one second later, and the null check covers the
                    // fragment being detached by then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getMainActivity() != null) {
                                getMainActivity().cardReaderDeviceSelected();
                            }
                        }
                    }, 1000);

                    // With the guard cleared, the pending stopPairing finds null and does nothing.
                    pairingDevice = null;
                }

                scanButton.show();
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // After a disconnect, bonded devices are relisted.
                mDevicesAdapter.addPairedDevices(mBtAdapter.getBondedDevices());
            }
        }

        // Names without either prefix pass, and so does null. With mdtId 12, "GPC PIA MDT12 A"
        // passes, "GPC PIA MDT3 A" is rejected and "Other reader" passes.
        private boolean isValidName(String name) {
            if (name != null && (name.startsWith(EZURIO_BLU2I) || name.startsWith(GPC_PIA))) {
                final int mdtID = ApiConfiguration.mdtId;
                return name.contains(String.format(Locale.getDefault(), MDT_NUMBER, mdtID));
            } else {
                return true;
            }
        }
    };
}
