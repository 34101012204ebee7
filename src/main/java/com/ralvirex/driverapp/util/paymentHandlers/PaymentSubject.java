/*
 * Drives the taxi app's card-payment reader and reports its state to the UI. init picks one
 * PaymentHandler from Configuration, and most public methods then forward to it or do nothing when
 * none was picked. The Bluetooth path goes from checkForDevice, which looks up the saved reader
 * address, pairs through createBond and pairedCallback, and marks the device bonded, to
 * connectDevice, which authorises the handler or connects to the bonded device. Any change ends in
 * notifyState, which posts iNotifyStateRunnable on the main looper. That runnable turns the
 * handler's State into an enable flag and message for the listeners. takePayment only starts a
 * transaction when the state allows it and Connection has begun the transaction.
 */
package com.ralvirex.driverapp.util.paymentHandlers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.clover.handler.CloverHandler;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverservice.RalvirexConfig;
import com.ralvirex.driverservice.RalvirexPaymentTransaction;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@SuppressWarnings({"MissingPermission", "deprecation", "RedundantSuppression"})
@SuppressLint({"HardwareIds", "StaticFieldLeak"})
public class PaymentSubject {

    // Receives the handler's getProgress text each time onPaymentProgress runs, and once straight
    // away when attached.
    public interface ProgressListener {
        void onProgressMessage(String InProgressMessage);
    }

    // BackgroundColour is a colour resource id, or -1 for none. Message is a string resource id,
    // or 0 for none.
    public interface Listener {
        void onStateChanged(boolean AllowPayment, int BackgroundColour, int Message, State State);
    }

    // Bound to the looper of the thread that builds this object; it is used only for the Bluetooth
    // enable timeout.
    private final Handler handler = new Handler();
    private final MainApplication mainApplication;
    private final ArrayList<Listener> iListeners;
    // Listeners attached since the last notify run; they get the current state even when it has
    // not changed, and the list is then cleared.
    private final ArrayList<Listener> firstListeners;
    private final ArrayList<ProgressListener> iProgressListeners;
    private final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    // The reader chosen by the saved address, which may still be pairing; bondedDevice is set only
    // once the bond is confirmed, and it is the device connectDevice passes to the handler.
    protected BluetoothDevice pairedDevice;
    protected BluetoothDevice bondedDevice;
    private PaymentHandler iPaymentHandler;
    // Runs state notifications on the main thread whichever thread calls notifyState.
    private final Handler iHandler = new Handler (Looper.getMainLooper ());
    // A one-shot string resource set when the state first turns FAILED or SUCCESS; 0 means there
    // is nothing to show.
    private int iMessage = 0;
    // Kept between runs; AUTHENTICATED and UPDATE_REQUIRED have no case in the notify switch, so
    // they keep the previous value.
    private boolean enablePayment = false;
    private boolean iPaymentAllowed = false;
    // Starts as UNINITIALISED, so a first run that reports UNINITIALISED counts as unchanged and
    // only first-time listeners hear it.
    private State previousState = State.UNINITIALISED;
    // Set once connectDevice really tries a connection and never cleared here; getDeviceState uses
    // it to tell NotConnected from Disconnected.
    private boolean attemptedToConnect = false;

    public PaymentSubject (MainApplication application) {
        mainApplication = application;
        iListeners = new ArrayList<> ();
        firstListeners = new ArrayList<> ();
        iProgressListeners = new ArrayList<> ();
    }

    // The first matching reader type wins, in the order shown. If none match, iPaymentHandler
    // stays null and getState reports NOT_ALLOWED. connectDevice, setPairedDevice, hasSettings and
    // openSettings use the handler without a null check, so init must have set one before they are
    // called.
    public void init () {
        if (Configuration.isUsingCabCard ()) {
            iPaymentHandler = new CabCardHandler ();
        } else if (Configuration.isUsingClover ()) {
            iPaymentHandler = new CloverHandler ();
        } else if (Configuration.isUsingCabCardGo ()) {
            iPaymentHandler = new CabCardGoHandler ();
        } else if (Configuration.isUsingSumUp ()) {
            iPaymentHandler = new SumUpHandler ();
        } else if (Configuration.isUsingStandardCardPayment ()) {
            iPaymentHandler = new StandardPaymentHandler (mainApplication);
        }
    }

    // Adding to both lists makes sure the new listener gets the current state on the next run even
    // if nothing changed. The callback is posted, so it arrives later on the main thread and not
    // inside attach.
    public void attach (Listener DialogToAttach) {
        iListeners.add (DialogToAttach);
        firstListeners.add (DialogToAttach);
        if (!iPaymentAllowed) {
            Connection.initialisePayment ();
        }
        notifyState ();
    }

    // Pushes the current progress text at once, so a new listener does not wait for the next
    // update.
    public void attach (ProgressListener ProgressListener) {
        iProgressListeners.add (ProgressListener);
        onPaymentProgress ();
    }

    public void remove (Listener DialogToRemove) {
        iListeners.remove (DialogToRemove);
        firstListeners.remove (DialogToRemove);
    }

    public void remove (ProgressListener ProgressListener) {
        iProgressListeners.remove (ProgressListener);
    }

    // Clearing the saved address as well as both device fields stops a later checkForDevice from
    // reconnecting to this reader.
    public void disconnectDevice () {
        if (iPaymentHandler != null) {
            bondedDevice = null;
            pairedDevice = null;
            SettingsController.remove (iPaymentHandler.getPreferenceDeviceName ());
            iPaymentHandler.disconnectDevice ();
        }
    }

    // Acts only when the given device is the tracked paired or bonded one, so disconnect events
    // from other Bluetooth devices are ignored.
    public void disconnectDevice (BluetoothDevice DeviceToDisconnect) {
        if (iPaymentHandler != null && DeviceToDisconnect != null && (DeviceToDisconnect.equals (bondedDevice) || DeviceToDisconnect.equals (pairedDevice))) {
            bondedDevice = null;
            pairedDevice = null;
            SettingsController.remove (iPaymentHandler.getPreferenceDeviceName ());
            iPaymentHandler.disconnectDevice ();
        }
    }

    public void confirmPayment (long FareAmount, long TipAmount, boolean IsCashPayment, BaseActivity CurrentActivity, boolean PrintRequested) {
        // CurrentActivity is cast to MainActivity, so this only works when called from that
        // activity.
        if (iPaymentHandler != null) {
            ((MainActivity) CurrentActivity).showCardPaymentDialog (FareAmount, TipAmount, IsCashPayment, PrintRequested);
        }
    }

    // On success the method returns without notifying; every failed check falls through to
    // notifyState so listeners refresh the screen.
    public void takePayment (int TipAmount, int PrintDateTime, boolean Tap,  BaseActivity CurrentActivity) {
        if (iPaymentHandler != null) {
            State state = getState ();
            // A new payment may start only from a ready state or after the last payment finished;
            // IN_PROGRESS and the connecting states are refused.
            boolean validState = (state == State.INITIALISED || state == State.FAILED || state == State.SUCCESS);
            // The && chain short-circuits, so the handler's clearTransaction runs only when the
            // earlier checks pass, and its false result also blocks the payment.
            if ((Tap || isPaymentAllowed ()) && validState && iPaymentHandler.clearTransaction ()) {
                RalvirexPaymentTransaction transaction = Connection.createPaymentTransaction (TipAmount, Configuration.driverDetails.getCallSign (), Tap, true);
                if (transaction != null) {
                    transaction.Gratuity= PrintDateTime;
                    // Connection must accept the transaction before the handler is asked to take
                    // it; a false result leaves no payment started.
                    if (Connection.beginTransaction (transaction)) {
                        iPaymentHandler.takePayment (transaction, CurrentActivity);
                        return;
                    }
                }
            }
        }
        notifyState ();
    }

    public void abortTransaction (){
        // Aborts only while Connection reports a started transaction.
        if (iPaymentHandler != null && Connection.transactionStarted) {
            iPaymentHandler.abortTransaction ();
        }
    }

    public State getState () {
        State state;
            if (iPaymentHandler == null){
                state = State.NOT_ALLOWED;
            } else {
                state = iPaymentHandler.getState ();
            }
        // Every call is logged, including the many made by the notify runnable.
        PaymentHandler.log ("getState: " + state);
        return state;
    }

    public void notifyState () {
        // Removing before posting merges bursts: several calls before the main thread runs lead to
        // a single run.
        iHandler.removeCallbacks (iNotifyStateRunnable);
        iHandler.post (iNotifyStateRunnable);
    }

    public void onPaymentProgress () {
        if (iPaymentHandler != null) {
            String message = iPaymentHandler.getProgress ();
            for (ProgressListener listener : iProgressListeners) {
                listener.onProgressMessage (message);
            }
        }
    }

    @SuppressWarnings("RedundantIfStatement")
    public boolean isPaymentAllowed () {
        // Example: on CLOVER with iPaymentAllowed true but the handler not yet authorised, the
        // result is false. Reader types not listed need Connection.canBeginTransaction as well as
        // the flag.
        switch (Configuration.cardReaderType) {
            case NONE:
                return false;
            case PAYPAL_HERE:
            case CABCARD:
            case CABCARD_GO:
            case SUMUP:
            case SUMUP_DRIVER:
                return iPaymentAllowed;
            case CLOVER:
                if (!iPaymentAllowed || !isAuthorised ()) {
                    return false;
                }
                break;
            default:
                if (!iPaymentAllowed || !Connection.canBeginTransaction ()) {
                    return false;
                }
                break;
        }
        return true;
    }

    public void setPaymentAllowed (boolean allowed) {
        iPaymentAllowed = allowed;
        notifyState ();
    }

    // Each of these helpers needs both the allowed flag and the matching configured reader.
    public boolean isSumUpHereAllowed () {
        return iPaymentAllowed && Configuration.isUsingSumUp ();
    }

    public boolean isCloverAllowed () {
        return iPaymentAllowed && Configuration.isUsingClover ();
    }

    public boolean isCabCardAllowed () {
        return iPaymentAllowed && Configuration.isUsingCabCard ();
    }

    public boolean isStandardCardPaymentAllowed () {
        return iPaymentAllowed && Configuration.isUsingStandardCardPayment ();
    }

    public boolean canAbortPayment () {
        // Only the VERIFONE_PIM reader type is reported as able to abort.
        return Configuration.cardReaderType == RalvirexConfig.CardReaderType.VERIFONE_PIM;
    }

    public int getMessage () {
        return iMessage;
    }

    public void dismissMessage () {
        // Resetting to 0 hides the one-shot message; the notify runnable sets it again only on a
        // fresh change into FAILED or SUCCESS.
        iMessage = 0;
    }

    public boolean showMessage () {
        return iMessage != 0;
    }

    public void clearTransaction () {
        if (iPaymentHandler != null) {
            // The handler's boolean result is dropped here, unlike in takePayment.
            iPaymentHandler.clearTransaction ();
        }
    }

    public boolean isBluetoothEnabled () {
        return btAdapter.isEnabled ();
    }

    public boolean isAuthorised () {
        return iPaymentHandler != null && iPaymentHandler.isAuthorised ();
    }

    public boolean isAuthorising () {
        // Read straight from the handler's state, without logging through getState.
        return iPaymentHandler != null && iPaymentHandler.getState () == State.AUTHENTICATING;
    }

    public void onActivityResult (int RequestCode, Intent Data) {
        if (iPaymentHandler != null) {
            iPaymentHandler.handleActivityResult (RequestCode, Data);
        }
    }

    public void setPairedDevice (BluetoothDevice PairedDevice) {
        pairedDevice = PairedDevice;
        // Saves the address under the handler's own preference key, which is where checkForDevice
        // looks for it later.
        SettingsController.setString (iPaymentHandler.getPreferenceDeviceName (), PairedDevice.getAddress ());
    }

    public void setBondedDevice (BluetoothDevice BondedDeviceArg) {
        // Unlike setPairedDevice, this does not save anything to settings.
        bondedDevice = BondedDeviceArg;
    }

    // Stops quietly when no address is saved. Otherwise it reuses a matching bonded device, then
    // looks in the system's bonded set, then asks the adapter for a remote device. It pairs that
    // device when needed, and calls connectDevice only after bondedDevice is set.
    public void checkForDevice () {
        if (iPaymentHandler != null) {
            String preferredDevice = SettingsController.getString (iPaymentHandler.getPreferenceDeviceName ());
            if (preferredDevice != null) {
                // On Android 12 and later, connect and scan are runtime permissions; without them
                // the method shows a toast and stops.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
                    if (ActivityCompat.checkSelfPermission(mainApplication, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(mainApplication, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED){
                        Toast.makeText(mainApplication, R.string.bluetooth_disabled_message, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if (bondedDevice != null && bondedDevice.getAddress ().equals (preferredDevice)) {
                    connectDevice ();
                } else {
                    bondedDevice = null;
                    // A pairedDevice that already matches the saved address is kept, and the
                    // lookup is skipped.
                    if (pairedDevice == null || !pairedDevice.getAddress ().equals (preferredDevice)) {
                        // Try to find the bonded device
                        pairedDevice = null;
                        Set<BluetoothDevice> bondedDevices = btAdapter.getBondedDevices ();
                        if (bondedDevices != null) {
                            BluetoothDevice bonded = null;
                            for (BluetoothDevice device : bondedDevices) {
                                if (device.getAddress ().equals (preferredDevice)) {
                                    bonded = device;
                                    break;
                                }
                            }
                            if (bonded != null) {
                                pairedDevice = bonded;
                                bondedDevice = bonded;
                                connectDevice ();
                                return;
                            }
                        }
                        // A device with a null name is treated as not found; the state is re-sent
                        // and the search ends.
                        BluetoothDevice remoteDevice = btAdapter.getRemoteDevice (preferredDevice);
                        if (remoteDevice != null && remoteDevice.getName () != null) {
                            pairedDevice = remoteDevice;
                        } else {
                            notifyState ();
                            return;
                        }
                    }
                    // The receiver is registered before createBond so the bond-state broadcast
                    // cannot be missed.
                    if (pairedDevice != null && pairedDevice.getBondState () != BluetoothDevice.BOND_BONDED) {
                        DataStore.getMainApplication ().getApplicationContext ().registerReceiver (pairedCallback, new IntentFilter (BluetoothDevice.ACTION_BOND_STATE_CHANGED));
                        // A true result means pairing has started in the background;
                        // pairedCallback resumes the flow through checkForDevice.
                        if (pairedDevice.createBond ()) {
                            Toast.makeText (DataStore.getMainApplication (), R.string.card_reader_pairing, Toast.LENGTH_LONG).show ();
                            return;
                        } else {
                            pairedDevice = null;
                            DataStore.getMainApplication ().getApplicationContext ().unregisterReceiver (pairedCallback);
                        }
                    } else {
                        if (pairedDevice.getBondState () == BluetoothDevice.BOND_BONDED) {
                            bondedDevice = pairedDevice;
                            connectDevice ();
                            return;
                        } else {
                            pairedDevice = null;
                            bondedDevice = null;
                        }
                    }
                    // Reached after createBond fails, so listeners see that there is still no
                    // reader.
                    notifyState ();
                }
            }
        }
    }

    // Authorisation comes first. When no bonded device is known, checkForDevice runs, and it calls
    // back here only after setting bondedDevice, so the two methods do not loop on each other.
    public void connectDevice () {
        if (!iPaymentHandler.isAuthorised ()) {
            iPaymentHandler.authorise ();
        } else if (bondedDevice != null) {
            if (!iPaymentHandler.isConnected ()) {
                attemptedToConnect = true;
                Toast.makeText (DataStore.getMainApplication (), R.string.card_reader_connecting, Toast.LENGTH_LONG).show ();
                // User warnings are refreshed before the handler starts connecting.
                Connection.updateUserWarnings ();
                iPaymentHandler.connectDevice (bondedDevice);
            }
        } else {
            checkForDevice ();
        }
    }

    @SuppressWarnings("RedundantIfStatement")
    private final BroadcastReceiver pairedCallback = new BroadcastReceiver () {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals (action)) {
                // Get the current bond state
                int bondState = intent.getIntExtra (BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    DataStore.getMainApplication().getApplicationContext ().unregisterReceiver (this);
                    // The device comes from the broadcast; checkForDevice then checks its address
                    // against the saved one, finds it bonded and connects.
                    pairedDevice = intent.getParcelableExtra (BluetoothDevice.EXTRA_DEVICE);
                    checkForDevice ();
                    return;
                } else if (bondState == BluetoothDevice.BOND_NONE && pairedDevice != null && pairedDevice.equals (intent.getParcelableExtra (BluetoothDevice.EXTRA_DEVICE))) {
                    DataStore.getMainApplication().getApplicationContext ().unregisterReceiver (this);
                    pairedDevice = null;
                    notifyState ();
                    return;
                }
            }
        }
    };

    // Turning the adapter off with the state receiver registered gives an off-then-on cycle: when
    // STATE_OFF arrives, the receiver calls enableBluetooth. On an exception the receiver is
    // removed and the state re-sent.
    public void resetBluetooth () {
        try {
            mainApplication.registerReceiver (bluetoothStateReceiver, new IntentFilter (BluetoothAdapter.ACTION_STATE_CHANGED));
            btAdapter.disable ();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance ().recordException (e);
            mainApplication.unregisterReceiver (bluetoothStateReceiver);
            notifyState ();
        }
    }

    // When enable is refused, the receiver is removed at once. Otherwise a 15000 ms timeout is
    // armed in case STATE_ON never arrives.
    public void enableBluetooth () {
        try {
            mainApplication.registerReceiver (bluetoothStateReceiver, new IntentFilter (BluetoothAdapter.ACTION_STATE_CHANGED));
            if (!btAdapter.enable ()) {
                mainApplication.unregisterReceiver (bluetoothStateReceiver);
                notifyState ();
            } else {
                // Removing first keeps at most one timeout pending when this runs twice.
                handler.removeCallbacks (bluetoothStateChangeTimeout);
                handler.postDelayed (bluetoothStateChangeTimeout, 15000);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance ().recordException (e);
            mainApplication.unregisterReceiver (bluetoothStateReceiver);
            handler.removeCallbacks (bluetoothStateChangeTimeout);
            notifyState ();
        }
    }

    // -1 is the value used when the state extra is missing, and it matches neither branch. On
    // STATE_ON the timeout is cancelled and the receiver removed, and a device search runs only
    // when no reader is bonded yet.
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver () {
        @Override
        public void onReceive (Context context, Intent intent) {
            final int state = intent.getIntExtra (BluetoothAdapter.EXTRA_STATE, -1);
            if (state == BluetoothAdapter.STATE_OFF) {
                Toast.makeText (mainApplication.getApplicationContext (), R.string.bluetooth_disabled, Toast.LENGTH_SHORT).show ();
                enableBluetooth ();
            } else if (state == BluetoothAdapter.STATE_ON && btAdapter.isEnabled ()) {
                Toast.makeText (mainApplication.getApplicationContext (), R.string.bluetooth_enabled, Toast.LENGTH_SHORT).show ();
                handler.removeCallbacks (bluetoothStateChangeTimeout);
                mainApplication.unregisterReceiver (this);
                if (bondedDevice == null) {
                    checkForDevice ();
                }
            }
        }
    };

    // After 15 seconds, an adapter that is still off means the enable failed: stop listening and
    // re-send the state. If the adapter is on, the receiver has already handled it.
    private final Runnable bluetoothStateChangeTimeout = new Runnable () {
        @Override
        public void run () {
            if (!btAdapter.isEnabled ()) {
                mainApplication.unregisterReceiver (bluetoothStateReceiver);
                notifyState ();
            }
        }
    };

    public void updateReader () {
        if (iPaymentHandler != null) {
            iPaymentHandler.updateReader ();
        }
    }

    public boolean isTakingPayment() {
        // Returns false when no handler was picked.
        return iPaymentHandler != null && iPaymentHandler.isTakingPayment ();
    }

    public void checkToken (boolean setLoginCounter) {
        if (iPaymentHandler != null) {
            iPaymentHandler.checkToken (setLoginCounter);
        }
    }

    public boolean hasReceipt () {
        // Only CloverHandler has receipts; for any other handler these methods return false or do
        // nothing.
        if (iPaymentHandler != null && iPaymentHandler instanceof CloverHandler) {
            return ((CloverHandler) iPaymentHandler).hasReceipt ();
        }
        return false;
    }

    public void printReceipt (){
        if (iPaymentHandler != null && iPaymentHandler instanceof CloverHandler) {
            ((CloverHandler) iPaymentHandler).sendPrintReceiptRequest ();
        }
    }

    public void printReceipt (List<String> imagePayloads){
        if (iPaymentHandler != null && iPaymentHandler instanceof CloverHandler) {
            ((CloverHandler) iPaymentHandler).sendPrintReceiptRequest (imagePayloads);
        }
    }

    public void clearReciept () {
        if (iPaymentHandler != null && iPaymentHandler instanceof CloverHandler) {
            ((CloverHandler) iPaymentHandler).clearReceipt ();
        }
    }

    // Handlers that need no device always report Connected. With a paired but not yet bonded
    // reader the result is Connecting. Example: a bonded reader in CONNECTION_FAILED gives
    // NotConnected after connectDevice has tried, and Disconnected before any try. Any state
    // without its own case, such as INITIALISED or SUCCESS, gives Connected.
    public DeviceState getDeviceState () {
        if (iPaymentHandler != null) {
            if (!iPaymentHandler.requiresDevice ()) {
                return DeviceState.Connected;
            } else if (pairedDevice != null) {
                if (bondedDevice != null) {
                    switch (iPaymentHandler.getState ()) {
                        default:
                            return DeviceState.Connected;
                        case AUTHENTICATING:
                        case CONNECTING:
                            return DeviceState.Connecting;
                        case RE_CONNECTING:
                            return DeviceState.ReConnecting;
                        case NOT_ALLOWED:
                        case NOT_AUTHENTICATED:
                        case AUTHENTICATION_FAILED:
                        case CONNECTION_FAILED:
                        case UNINITIALISED:
                            return attemptedToConnect ? DeviceState.NotConnected : DeviceState.Disconnected;
                        case UPDATE_REQUIRED:
                            return DeviceState.UpdateRequired;
                    }
                } else {
                    return DeviceState.Connecting;
                }
            } else {
                return attemptedToConnect ? DeviceState.NotConnected : DeviceState.Disconnected;
            }
        }
        return DeviceState.Disconnected;
    }

    public boolean hasSettings () {
        return iPaymentHandler.hasSettings ();
    }

    public void openSettings () {
        iPaymentHandler.openSettings ();
    }

    public enum DeviceState {
        Disconnected,
        NotConnected,
        Connecting,
        ReConnecting,
        UpdateRequired,
        Connected
    }

    // Works only when Clover is configured; the cast expects the handler to be a CloverHandler
    // then. After the device change it authorises again if needed.
    public void deviceIdUpdated () {

        if (!Configuration.isUsingClover ()) {
            return;
        }

        ((CloverHandler) iPaymentHandler).onDeviceChanged ();

        if (!iPaymentHandler.isAuthorised ())
        {
            iPaymentHandler.authorise ();
        }
    }

    // Keeps the token in ApiConfiguration's static field, then has the handler check it without
    // setting the login counter.
    public void provideAuthKey (String token) {

        if (!Configuration.isUsingClover ()) {
            return;
        }

        ApiConfiguration.cloverToken = token;
        checkToken (false);
    }

    // Example: INITIALISED, then IN_PROGRESS, then SUCCESS. On the first SUCCESS run, iMessage
    // becomes payment_authorised and every listener gets enable true with message 0. A repeat run
    // still in SUCCESS counts as unchanged, so only newly attached listeners are told and iMessage
    // is left alone.
    private final Runnable iNotifyStateRunnable = new Runnable () {

        @Override
        public void run () {
            // Only AUTHENTICATION_FAILED sets a colour; every other state sends -1.
            int backgroundColour = -1;
            int message = 0;
            State state = getState ();
            switch (state) {
                case NOT_ALLOWED:
                    message = R.string.payment_not_allowed;
                    enablePayment = false;
                    break;
                case NOT_AUTHENTICATED:
                    message = R.string.not_authenticated;
                    enablePayment = false;
                    break;
                case AUTHENTICATING:
                    message = R.string.payment_authenticating;
                    enablePayment = false;
                    break;
                case RE_CONNECTING:
                case CONNECTING:
                    message = R.string.payment_connecting;
                    enablePayment = false;
                    break;
                case CONNECTION_FAILED:
                    message = R.string.payment_not_connected;
                    enablePayment = false;
                    break;
                case AUTHENTICATION_FAILED:
                    // The handler may swap in its own error text, with the default resource as the
                    // fallback.
                    message = iPaymentHandler.getErrorMessage (R.string.payment_authentication_failed);
                    backgroundColour = R.color.pay_failed;
                    enablePayment = false;
                    break;
                case UNINITIALISED:
                    message = R.string.payment_initialising;
                    enablePayment = false;
                    break;
                case IN_PROGRESS:
                    message = R.string.payment_in_progress;
                    enablePayment = false;
                    break;
                case INITIALISED:
                    enablePayment = true;
                    break;
                case FAILED:
                    // Set only on entering FAILED, so a message the user has dismissed is not
                    // brought back by repeat runs.
                    if (previousState != State.FAILED) {
                        iMessage = R.string.payment_failed;
                    }
                    enablePayment = true;
                    break;
                case SUCCESS:
                    if (previousState != State.SUCCESS) {
                        iMessage = R.string.payment_authorised;
                    }
                    enablePayment = true;
                    break;
            }
            boolean changed = previousState != state;
            previousState = state;
            // A copy is used because a listener that attaches or removes itself during the
            // callback would otherwise break the loop over the live list.
            ArrayList<Listener> copiedListeners = new ArrayList<> (changed ? iListeners : firstListeners);
            for (Listener listener : copiedListeners) {
                listener.onStateChanged (enablePayment, backgroundColour, message, state);
            }
            // Cleared after the loop, so each newly attached listener gets exactly one forced
            // update.
            firstListeners.clear ();
            // Each run also has Connection refresh its card-reader connected status.
            Connection.setCardReaderConnected ();
        }
    };

    // Reported by the handlers; AUTHENTICATED and UPDATE_REQUIRED have no case in the notify
    // switch, so they send message 0.
    public enum State {
        NOT_ALLOWED,
        NOT_AUTHENTICATED,
        AUTHENTICATING,
        AUTHENTICATED,
        AUTHENTICATION_FAILED,
        CONNECTING,
        RE_CONNECTING,
        CONNECTION_FAILED,
        UPDATE_REQUIRED,
        UNINITIALISED,
        INITIALISED,
        IN_PROGRESS,
        FAILED,
        SUCCESS
    }
}
