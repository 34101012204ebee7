/*
 * Drives a Bluetooth card reader through the CabCard library and turns its connection and
 * transaction callbacks into the app's payment states. connectDevice picks an LE or SPP connector
 * and connects it on a background thread, then posts the result back through iHandler. takePayment
 * wraps the connector in a CabCard and starts a reader transaction for the transaction total.
 * Reader events and disconnection broadcasts are re-posted to the main looper, where they update
 * iConnectionState and iPaymentState, close the transaction with Connection.endTransaction and
 * call onStateChanged.
 */
package com.ralvirex.driverapp.util.paymentHandlers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.data.BluetoothDeviceType;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverservice.RalvirexPaymentTransaction;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.Objects;

import services.cabcard.CabCard;
import services.cabcard.CabCardEventListener;
import services.cabcard.connectors.AbstractConnector;
import services.cabcard.connectors.BluetoothLeConnector;
import services.cabcard.connectors.BluetoothSppConnector;
import services.cabcard.states.CabCardInfo;
import services.cabcard.states.CabCardState;
import services.cabcard.states.TransactionInfo;
import services.cabcard.states.TransactionReceipt;
import services.cabcard.states.TransactionState;

public class CabCardHandler extends PaymentHandler implements CabCardEventListener {

    public static final BluetoothDeviceType bluetoothDeviceType = BluetoothDeviceType.BLUETOOTH_CABCARD_CARD_READER;
    private static final int CONNECTION_DELAY = 2000;
    /**
     * A Handler built with no arguments is bound to the Looper of the constructing thread, so
     * connect results and the abort timeout run there.
     */
    private final Handler iHandler = new Handler();
    private final BluetoothAdapter btAdapter;
    AbstractConnector deviceConnector;
    CabCard cabCard;
    /**
     * Starts at FAILED, so getState reports CONNECTION_FAILED and connectDevice will accept a
     * connection attempt until one succeeds.
     */
    private volatile State iConnectionState = State.FAILED;
    private volatile State iPaymentState = State.IDLE;
    private RalvirexPaymentTransaction iTransaction = null;
    /**
     * Set once the reader transaction has been started, and used to spot a started transaction
     * that the terminal has lost.
     */
    private boolean startedCabCardProcess = false;
    /**
     * Set when the reader reaches authorization, processing or finalization, which makes
     * endTransaction record INCOMPLETE instead of NOT_AUTHORISED.
     */
    private boolean startedCabCardProcessing = false;
    private final Handler uiThreadHandler;

    public CabCardHandler() {
        uiThreadHandler = new Handler(Looper.getMainLooper());
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Registered on the application context, so disconnection broadcasts reach
        // disconnectCallback whichever activity is showing.
        DataStore.getMainApplication().getApplicationContext().registerReceiver(disconnectCallback, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
    }

    @Override
    public String getPreferenceDeviceName() {
        return bluetoothDeviceType.name();
    }

    @Override
    public PaymentSubject.State getState() {
        // Connection state takes precedence: WORKING and FAILED map straight to CONNECTING and
        // CONNECTION_FAILED. The payment state is consulted only when the connection is IDLE or
        // SUCCESS. For example, connection SUCCESS with payment WORKING falls through both
        // switches to IN_PROGRESS.
        switch (iConnectionState) {
            case WORKING:
                return PaymentSubject.State.CONNECTING;
            case FAILED:
                return PaymentSubject.State.CONNECTION_FAILED;
        }
        switch (iPaymentState) {
            case FAILED:
                return PaymentSubject.State.FAILED;
            case IDLE:
                return PaymentSubject.State.INITIALISED;
            case SUCCESS:
                return PaymentSubject.State.SUCCESS;
        }
        return PaymentSubject.State.IN_PROGRESS;
    }

    @Override
    public boolean isConnected() {
        // A connection attempt still in progress (WORKING) also counts as connected.
        return (iConnectionState != State.IDLE && iConnectionState != State.FAILED);
    }

    @Override
    public void connectDevice(BluetoothDevice device) {
        log("connectDevice");
        if (!isAuthorised()) return;
        // Calls made while the connection is WORKING or SUCCESS, or with a null device, are
        // ignored.
        if ((iConnectionState == State.IDLE || iConnectionState == State.FAILED) && device != null) {
            // If a connector already exists for a different device, the existing connector's type
            // picks the branch, so the replacement keeps that type whatever the new device
            // reports. The device's own type decides only when no connector exists. cabCard is
            // cleared because it wraps the old connector.
            if ((deviceConnector instanceof BluetoothLeConnector && !((BluetoothLeConnector) deviceConnector).getBluetoothDevice().equals(device)) || (deviceConnector == null && device.getType() == BluetoothDevice.DEVICE_TYPE_LE)) {
                log("connectDevice: BluetoothLe");
                closeConnector();
                cabCard = null;
                deviceConnector = new BluetoothLeConnector(DataStore.getMainApplication().getApplicationContext(), btAdapter, device);
            } else if ((deviceConnector instanceof BluetoothSppConnector && !((BluetoothSppConnector) deviceConnector).getBluetoothDevice().equals(device)) || (deviceConnector == null && device.getType() != BluetoothDevice.DEVICE_TYPE_LE)) {
                log("connectDevice: BluetoothSpp");
                closeConnector();
                cabCard = null;
                deviceConnector = new BluetoothSppConnector(DataStore.getMainApplication().getApplicationContext(), btAdapter, device);
            }
            // If the existing connector already targets this device, neither branch runs and that
            // same connector is connected again.
            if (deviceConnector != null) {
                iConnectionState = State.WORKING;
                onStateChanged();
                // connect() blocks, so it runs on a separate thread. The outcome is posted through
                // iHandler so the fields change on that handler's thread.
                new Thread(() -> {
                    State connectionResult;
                    try {
                        log("connectDevice: connecting");
                        deviceConnector.connect();
                        connectionResult = State.SUCCESS;
                    } catch (Exception ex) {
                        log("connectDevice: failed " + ex.getMessage());
                        connectionResult = State.FAILED;
                    }
                    final State finalConnectionResult = connectionResult;
                    iHandler.post(() -> {
                        // On failure the connector and CabCard are dropped, so the next
                        // connectDevice builds fresh ones.
                        if (finalConnectionResult != State.SUCCESS) {
                            deviceConnector = null;
                            cabCard = null;
                        }
                        iConnectionState = finalConnectionResult;
                        onStateChanged();
                    });
                }
                ).start();
            }
        }
    }

    @Override
    public void disconnectDevice() {
        log("disconnectDevice");
        // If close throws, the connector, CabCard and connection state stay as they were. No state
        // notification is sent either way.
        if (deviceConnector != null) {
            try {
                deviceConnector.close();
                deviceConnector = null;
                cabCard = null;
                iConnectionState = State.IDLE;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only closes the connector. Callers null deviceConnector and cabCard themselves when they
     * need to.
     */
    private void closeConnector() {
        if (deviceConnector == null) return;
        try {
            deviceConnector.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isTakingPayment() {
        return iTransaction != null;
    }

    @Override
    public boolean clearTransaction() {
        log("clearTransaction");
        // Refuses, returning false, while the reader is working, so a live reader transaction
        // keeps its iTransaction.
        if (iPaymentState == State.WORKING) return false;
        iTransaction = null;
        startedCabCardProcess = false;
        startedCabCardProcessing = false;
        iPaymentState = State.IDLE;
        return true;
    }

    @Override
    public void authorise() {
    }

    @Override
    public boolean isAuthorised() {
        return true;
    }

    @Override
    public int getErrorMessage(int error) {
        return 0;
    }

    /**
     * Resets only the payment state. The transaction and the started flags are kept.
     */
    public boolean reset() {
        log("reset");
        if (iPaymentState != State.WORKING) {
            iPaymentState = State.IDLE;
            return true;
        }
        return false;
    }

    @Override
    public void takePayment(RalvirexPaymentTransaction transaction, BaseActivity activity) {
        // Cancels any pending abort timeout from an earlier abortTransaction, so it cannot end
        // this new transaction.
        iHandler.removeCallbacks(abortRunnable);
        iTransaction = transaction;
        try {
            log("Transaction Begin success: " + iTransaction.getSequenceNumber());
            long total = iTransaction.getTotal();
            if (deviceConnector != null) {
                // The CabCard is created on the first payment with this handler as its event
                // listener, and is reused for later payments on the same connector.
                if (cabCard == null) cabCard = new CabCard(deviceConnector, this);
                cabCard.startTransaction(total);
                startedCabCardProcess = true;
                iPaymentState = State.WORKING;
                onStateChanged();
            } else {
                log("takePayment: deviceConnector = null");
                iTransaction.Result = RalvirexPaymentTransaction.Status.NOT_STARTED;
                iConnectionState = State.FAILED;
                iPaymentState = State.FAILED;
                log("Transaction NOT_STARTED: " + Connection.endTransaction(iTransaction));
                iTransaction = null;
                startedCabCardProcess = false;
                startedCabCardProcessing = false;
                cabCard = null;
                deviceConnector = null;
                onStateChanged();
            }
        } catch (Exception e) {
            // Any exception while starting is handled like the no-connector case, and the
            // connector is also closed so the next connect starts clean.
            log("Transaction Begin exception: " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            iTransaction.Result = RalvirexPaymentTransaction.Status.NOT_STARTED;
            log("Transaction NOT_STARTED: " + Connection.endTransaction(iTransaction));
            iTransaction = null;
            startedCabCardProcess = false;
            startedCabCardProcessing = false;
            cabCard = null;
            closeConnector();
            deviceConnector = null;
            iPaymentState = State.FAILED;
            iConnectionState = State.FAILED;
            onStateChanged();
        }
    }

    @Override
    public void abortTransaction() {
        log("abortTransaction");
        if (cabCard != null) {
            try {
                // Asks the reader to cancel. A cancellation event normally completes the
                // transaction first and clears iTransaction. Otherwise abortRunnable ends it after
                // 2500 ms.
                cabCard.stopTransaction();
            } catch (IOException ignored) {
            }
            iHandler.postDelayed(abortRunnable, 2 * 1000 + 500);
        } else {
            // Without a CabCard there is no reader transaction to cancel, so the transaction ends
            // at once.
            endTransaction();
        }
    }

    /**
     * Acts only if the transaction is still open when the timeout fires.
     */
    Runnable abortRunnable = () -> {
        if (iTransaction != null)
            endTransaction();
    };

    /**
     * The recorded result depends on how far the reader got: INCOMPLETE once processing started,
     * otherwise NOT_AUTHORISED. In both cases the payment state becomes FAILED and listeners are
     * notified, even when no transaction was open.
     */
    private void endTransaction() {
        log("End Transaction");
        if (startedCabCardProcessing) {
            log("Transaction INCOMPLETE");
            if (iTransaction != null) {
                iTransaction.Result = RalvirexPaymentTransaction.Status.INCOMPLETE;
                log("End Transaction INCOMPLETE: " + Connection.endTransaction(iTransaction));
                iTransaction = null;
            }
            startedCabCardProcessing = false;
        } else {
            log("Transaction NOT_AUTHORISED");
            if (iTransaction != null) {
                iTransaction.Result = RalvirexPaymentTransaction.Status.NOT_AUTHORISED;
                log("End Transaction NOT_AUTHORISED: " + Connection.endTransaction(iTransaction));
                iTransaction = null;
            }
        }
        startedCabCardProcess = false;
        startedCabCardProcessing = false;
        iPaymentState = State.FAILED;
        onStateChanged();
    }

    @Override
    public String getProgress() {
        return null;
    }

    @Override
    public void handleActivityResult(int requestCode, Intent data) {
    }

    @Override
    public boolean hasSettings() {
        return false;
    }

    /**
     * Watches every ACL disconnection broadcast and reacts only when the device matches the
     * connector's device. The check runs on the main looper because it reads deviceConnector.
     */
    private final BroadcastReceiver disconnectCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            uiThreadHandler.post(() -> {
                BluetoothDevice btDevice = null;
                if (deviceConnector != null) {
                    if (deviceConnector instanceof BluetoothLeConnector)
                        btDevice = ((BluetoothLeConnector) deviceConnector).getBluetoothDevice();
                    else if (deviceConnector instanceof BluetoothSppConnector)
                        btDevice = ((BluetoothSppConnector) deviceConnector).getBluetoothDevice();
                }
                if (btDevice != null) {
                    final String action = intent.getAction();
                    BluetoothDevice intentDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (intentDevice != null &&
                            BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                        // Devices are matched by address, so disconnections of other Bluetooth
                        // devices are ignored.
                        if (Objects.equals(intentDevice.getAddress(), btDevice.getAddress())) {
                            onCabCardDisconnected();
                        }
                    }
                }
            });
        }
    };

    @Override
    public void openSettings() {
    }

    @Override
    public void updateReader() {
    }

    @Override
    public void checkToken(boolean getReportOnly) {
    }

    @Override
    public void onTransactionCompleteEventReceived(TransactionReceipt transactionReceipt) {
        uiThreadHandler.post(() -> {
            log("onTransactionCompleteEventReceived");
            // An action code of 0 counts as approved. Any other code is recorded as declined.
            onCabCardPaymentComplete(transactionReceipt.getActionCode() == 0, transactionReceipt.getPANLast4Digits(), transactionReceipt.getRRN());
        });
    }

    /**
     * Stores the result, the last four card digits and the RRN on the transaction, reports it
     * through Connection.endTransaction, then clears it. If iTransaction is already null, for
     * example after a second completion event, nothing is recorded, but totals are still refreshed
     * and listeners notified.
     */
    void onCabCardPaymentComplete(boolean bOk, String card4digits, String rrn) {
        log("onCabCardPaymentComplete " + bOk + " " + card4digits + " " + rrn);
        if (iTransaction != null) {
            iTransaction.Result = bOk ? RalvirexPaymentTransaction.Status.AUTHORISED : RalvirexPaymentTransaction.Status.NOT_AUTHORISED;
            iTransaction.PartialPan = card4digits;
            iTransaction.TransactionId = rrn;
            if (bOk) {
                iPaymentState = State.SUCCESS;
            } else {
                iPaymentState = State.FAILED;
            }
            // End the transaction
            final boolean result = Connection.endTransaction(iTransaction);
            log("End Transaction total: " + iTransaction.getTotal() + ", " + iTransaction.getSequenceNumber() + ", " + result);
            iTransaction = null;
            startedCabCardProcess = false;
            startedCabCardProcessing = false;
        }
        updateFromPaymentTotals();
        onStateChanged();
    }

    @Override
    public void onTransactionStateEventReceived(TransactionState transactionState) {
        uiThreadHandler.post(() -> {
            log("onTransactionStateEventReceived " + transactionState.name());
            if (iTransaction != null) {
                // The first three cases fall through on purpose, so they mark processing and also
                // set WORKING. For example, TRANSACTION_PROCESSING sets startedCabCardProcessing
                // to true and then iPaymentState to WORKING. States not listed leave the payment
                // state unchanged but still notify.
                switch (transactionState) {
                    case ONLINE_AUTHORIZATION:
                    case TRANSACTION_PROCESSING:
                    case TRANSACTION_FINALIZATION:
                        startedCabCardProcessing = true;
                    case PIN_ENTRY:
                    case APPLICATION_SELECTON:
                    case WAITING_FOR_CARD_TO_BE_PRESENTED:
                    case AMOUNT_CONFIRMATION:
                    case GRATUITY_ENTRY:
                        iPaymentState = State.WORKING;
                        break;
                    case TRANSACTION_CANCELLATION:
                        // onCabCardPaymentComplete notifies listeners itself, so onStateChanged
                        // runs twice for a cancellation.
                        iPaymentState = State.FAILED;
                        onCabCardPaymentComplete(false, "", "");
                        break;
                }
                onStateChanged();
            }
        });
    }

    @Override
    public void onTransactionInfoEventReceived(TransactionInfo transactionInfo) {
        uiThreadHandler.post(() -> {
            log("onTransactionInfoEventReceived " + transactionInfo.name());
            if (iTransaction != null) {
                switch (transactionInfo) {
                    case ENTER_PIN:
                    case REMOVE_CARD:
                    case WRONG_PIN:
                    case WRONG_PIN_LAST_ATTEMPT:
                    case TRY_OTHER_CARD:
                    case TRY_AGAIN:
                        iPaymentState = State.WORKING;
                        break;
                    // Cancellation, processing errors and declines all close the transaction as
                    // NOT_AUTHORISED with empty card data.
                    case TRANSACTION_WAS_CANCELLED:
                    case ERROR_DURING_PROCESSING:
                    case TRANSACTION_DECLINED:
                        onCabCardPaymentComplete(false, "", "");
                        break;
                }
                onStateChanged();
            }
        });
    }

    @Override
    public void onCabCardStateEventReceived(CabCardState cabCardState) {
        uiThreadHandler.post(() -> {
            log("onCabCardStateEventReceived " + cabCardState.name());
            switch (cabCardState) {
                case TERMINAL_READY_FOR_TRANSACTION:
                case TERMINAL_INIT:
                    // if TERMINAL_READY_FOR_TRANSACTION can't recover from
                    // unexpected state/disconnection
                    if (iTransaction != null) {
                        // A terminal reporting ready or init while a started transaction is still
                        // WORKING has dropped that transaction, so it is recorded as declined
                        // before the connection is marked SUCCESS.
                        if (iPaymentState == State.WORKING && startedCabCardProcess)
                            onCabCardPaymentComplete(false, "", "");
                    }
                    iConnectionState = State.SUCCESS;
                    break;
                // Other terminal states leave the connection state unchanged but still notify.
                case TERMINAL_INIT_HAS_FAILED:
                    iConnectionState = State.FAILED;
                    break;
            }
            onStateChanged();
        });
    }

    @Override
    public void onCabCardInfoEventReceived(CabCardInfo cabCardInfo) {
        // Info events are only logged and change no state.
        uiThreadHandler.post(() -> log("onCabCardInfoEventReceived " + cabCardInfo.name()));
    }

    @Override
    public void onCabCardDisconnected() {
        // Disconnection clears the reader and connector before endTransaction. The open
        // transaction then ends as INCOMPLETE or NOT_AUTHORISED, depending on how far the reader
        // got.
        uiThreadHandler.post(() -> {
            log("onCabCardDisconnected");
            iConnectionState = State.FAILED;
            cabCard = null;
            closeConnector();
            deviceConnector = null;
            endTransaction();
        });
    }
}
