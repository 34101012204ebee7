/*
 * Drives card payments on a Clover device through remote request services. Progress is tracked in
 * two volatile state fields, one for authentication and one for payment, which getState folds into
 * one PaymentSubject.State. A payment starts in takePayment, which checks the device status, may
 * ask the device for a tip, sends the payment request and then polls the payment details every six
 * seconds until a result arrives or three minutes pass. On success the transaction is filled from
 * the response, ended through Connection, and a receipt print is scheduled, after which the device
 * returns to its welcome screen. Aborts and failed status checks cancel the device operation, and
 * a failed cancel falls back to a hard reset.
 */
package com.ralvirex.driverapp.clover.handler;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse;
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.clover.models.CloverPaymentCompleteResponse;
import com.ralvirex.driverapp.businesslogic.clover.models.CloverPaymentResponse;
import com.ralvirex.driverapp.businesslogic.clover.models.CloverStatusResponse;
import com.ralvirex.driverapp.businesslogic.clover.models.CloverTipResponse;
import com.ralvirex.driverapp.businesslogic.clover.services.CancelOperationClover;
import com.ralvirex.driverapp.businesslogic.clover.services.DeviceStatusClover;
import com.ralvirex.driverapp.businesslogic.clover.services.GetCloverToken;
import com.ralvirex.driverapp.businesslogic.clover.services.GoToWelcomeScreenClover;
import com.ralvirex.driverapp.businesslogic.clover.services.HardResetClover;
import com.ralvirex.driverapp.businesslogic.clover.services.PaymentClover;
import com.ralvirex.driverapp.businesslogic.clover.services.PaymentCustomReceiptClover;
import com.ralvirex.driverapp.businesslogic.clover.services.PaymentDetailsClover;
import com.ralvirex.driverapp.businesslogic.clover.services.PaymentReceiptClover;
import com.ralvirex.driverapp.businesslogic.clover.services.TipClover;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.Timer;
import com.ralvirex.driverapp.util.paymentHandlers.PaymentHandler;
import com.ralvirex.driverapp.util.paymentHandlers.PaymentSubject;
import com.ralvirex.driverservice.RalvirexPaymentTransaction;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;
import java.util.List;

import kotlin.Unit;

/**
 * Clover requests are asynchronous: each perform call takes a callback that re-enters this class,
 * usually through a handle method that updates the state fields and in most cases calls
 * onStateChanged.
 */
public class CloverHandler extends PaymentHandler {

    /**
     * Authentication is checked before payment state, so getState reports the payment state only
     * while this is SUCCESS. It is set by checkToken, authorise, handleTokenRequest, the status
     * handlers and hasNoCredentials.
     */
    private volatile PaymentHandler.State iAuthenticationState = PaymentHandler.State.IDLE;
    /**
     * WORKING makes clearTransaction refuse. SUCCESS and FAILED stay until a later call sets IDLE,
     * for example handleWelcome, clearTransaction or disconnectDevice.
     */
    private volatile PaymentHandler.State iPaymentState        = PaymentHandler.State.IDLE;

    /**
     * The transaction in progress, which is non-null exactly while isTakingPayment reports true.
     * The finishing paths end it through Connection.endTransaction and then null it. The callbacks
     * check it for null because an abort may have cleared it first.
     */
    RalvirexPaymentTransaction transaction;

    /**
     * The token is read from the shared ApiConfiguration on every call, so a token stored by
     * handleTokenRequest is seen at once.
     */
    private String getAuthToken() {
        return ApiConfiguration.cloverToken;
    }

    /**
     * Filled lazily from settings. An empty value counts as unset, so an id saved later is picked
     * up on the next call.
     */
    private String deviceIdCache = null;
    private String getDeviceId() {
        if (deviceIdCache == null || deviceIdCache.isEmpty()) {
            deviceIdCache = SettingsController.getCloverDeviceId();
        }

        return deviceIdCache;
    }

    /**
     * Drops the cached id so the next getDeviceId rereads settings, then recomputes the
     * authentication state with the new id.
     */
    public void onDeviceChanged() {
        deviceIdCache = null;
        checkToken(false);
    }

    /**
     * Holds the identifier that PaymentClover returned for the current request. The poll stops
     * once it is null, and the field is passed back into the next paymentRequest.
     */
    private String paymentUUID;

    /**
     * True when the handler cannot take payments yet, because authentication has not succeeded or
     * no device id is configured.
     */
    public boolean requiresDevice() {
        return !isAuthorised() || getDeviceId().isEmpty();
    }

    /**
     * Any authentication state other than SUCCESS wins. For example, WORKING authentication gives
     * AUTHENTICATING whatever the payment state, and only with SUCCESS does the second switch run.
     */
    public PaymentSubject.State getState() {
        MainApplication.log("getState iAuthenticationState :" + iAuthenticationState.name() + " iPaymentState" + iPaymentState.name());
        switch( iAuthenticationState) {
            case IDLE:
                return PaymentSubject.State.NOT_AUTHENTICATED;
            case WORKING:
                return PaymentSubject.State.AUTHENTICATING;
            case FAILED:
                return PaymentSubject.State.AUTHENTICATION_FAILED;
        }
        // The default label shares the WORKING case, so any payment state not listed maps to
        // IN_PROGRESS.
        switch (iPaymentState) {
            case IDLE:
                return PaymentSubject.State.INITIALISED;
            case FAILED:
                return PaymentSubject.State.FAILED;
            case SUCCESS:
                return PaymentSubject.State.SUCCESS;
            default:
            case WORKING:
                return PaymentSubject.State.IN_PROGRESS;
        }
    }

    public boolean isAuthorised() {
        return iAuthenticationState == PaymentHandler.State.SUCCESS;
    }

    /**
     * Passes the reader error code through unchanged.
     */
    public int getErrorMessage(int aReaderError) {
        return aReaderError;
    }

    public boolean isConnected() {
        return false;
    }

    public void handleActivityResult(int requestCode, Intent data) {

    }

    /**
     * The Bluetooth device argument is not read. The method asks the Clover service for the device
     * status, and handleStatus sets both state fields from the reply.
     */
    public void connectDevice(BluetoothDevice device) {
        MainApplication.log("connectDevice");

        DeviceStatusClover.perform(
                getDeviceId(),
                ApiConfiguration.terminalUniqueId,
                (response) -> {this.handleStatus(response); return null;});
    }

    /**
     * Sends a hard reset whose reply is ignored, and marks the payment idle at once without
     * waiting for the reset.
     */
    public void disconnectDevice() {
        HardResetClover.perform(
                getDeviceId(),
                ApiConfiguration.terminalUniqueId,
                (response) -> null);

        MainApplication.log("disconnectDevice");
        iPaymentState = PaymentHandler.State.IDLE;
    }

    /**
     * Returns false and changes nothing while a payment is WORKING. Otherwise it resets local
     * state first and then, if a device id and token exist, sends the device to its welcome
     * screen. It returns true in both of those cases.
     */
    public boolean clearTransaction() {
        MainApplication.log("clearTransaction" + iPaymentState.name());
        if (iPaymentState == PaymentHandler.State.WORKING) {
            return false;
        }

        iPaymentState = PaymentHandler.State.IDLE;
        // Stops any pending poll so a queued checkPaymentProgress cannot run after the payment is
        // cleared.
        paymentCheckerHandler.removeCallbacks(checkPaymentProgress);
        transaction = null;
        paymentUUID = null;

        MainApplication.log("CancelOperationClover.perform");
        // Without a device id or token, the local reset still counts as done, and true is returned
        // without contacting the device.
        if( hasNoCredentials())
            return true;

         GoToWelcomeScreenClover.perform(
                        getDeviceId(),
                        ApiConfiguration.terminalUniqueId,
                        (response) -> null
                );

        return true;
    }

    public void updateReader() {

    }

    public void openSettings() {

    }

    public boolean hasSettings() {
        return false;
    }

    /**
     * Marks the payment WORKING before any request goes out, so a clearTransaction call made
     * during the pre-payment check is refused. The payment request itself is sent only from
     * handlePrePaymentCheck, once the device reports idle.
     */
    public void takePayment(RalvirexPaymentTransaction transaction, BaseActivity activity) {
        iPaymentState = PaymentHandler.State.WORKING;
        MainApplication.log("Transaction Begin success: " + transaction.getSequenceNumber());
        this.transaction = transaction;
        MainApplication.log("transaction set");

        // onStateChanged is posted to the main looper rather than called directly, so listeners
        // run on the UI thread.
        new Handler(Looper.getMainLooper()).post(
                this::onStateChanged
        );

        DeviceStatusClover.perform(
                getDeviceId(),
                ApiConfiguration.terminalUniqueId,
                (response) -> { this.handlePrePaymentCheck(response); return null;}
        );
    }

    /**
     * Local state is reset and listeners are notified before the cancel request is sent, so the
     * abort shows even when the device cannot be reached. handleCancel then either returns the
     * device to its welcome screen or hard resets it.
     */
    public void abortTransaction() {
        MainApplication.log("abortPayment iPaymentState - " + iPaymentState);

        iPaymentState = PaymentHandler.State.FAILED;

        // The abandoned transaction is reported through Connection before the field is nulled, and
        // later callbacks see null and stop.
        if (transaction != null) {
            Connection.endTransaction(transaction);
            transaction = null;
        }

        paymentCheckerHandler.removeCallbacks(checkPaymentProgress);
        paymentUUID = null;

        onStateChanged();

        if( hasNoCredentials())
            return;

        MainApplication.log("CancelOperationClover.perform");
        CancelOperationClover.perform(
                getDeviceId(),
                ApiConfiguration.terminalUniqueId,
                (response) -> {
                    this.handleCancel(response);
                    return null;
                });
    }

    public String getProgress() {

        return null;
    }

    /**
     * The transaction reference, not the payment state, decides this result, so a payment that
     * ended as SUCCESS or FAILED reports false once the transaction is cleared.
     */
    public boolean isTakingPayment() {
        MainApplication.log("isTakingPayment" + (transaction != null));
        return transaction != null;
    }

    public String getPreferenceDeviceName() {
        return "";
    }

    /**
     * A receipt counts as available once the private sendPrintReceiptRequest has recorded a
     * payment receipt id.
     */
    public boolean hasReceipt() {
        return !lastPrintRequestIdSent.isEmpty();
    }

    public void clearReceipt() {
        // Clearing the id also lets the same receipt id print again, because the private
        // sendPrintReceiptRequest skips an id equal to this field.
        lastPrintRequestIdSent = "";
    }

    /**
     * Prints arbitrary receipt lines after a status check. An error reply sends the device to its
     * welcome screen, BUSY retries this same call with the same lines after 2000 ms, and any other
     * status prints. The busy retry has no count, so it repeats every two seconds for as long as
     * the device stays busy.
     */
    public void sendPrintReceiptRequest(final List<String> receipt) {
        if (getDeviceId() == null || getDeviceId().isEmpty())
            return;

        DeviceStatusClover.perform(
                getDeviceId(),
                ApiConfiguration.terminalUniqueId,
                (response) -> {
                    if( response instanceof ApiResponse.Error) {
                        this.goToWelcome();
                        return null;
                    }

                    // Any response that is not an Error is treated as a Success here.
                    CloverStatusResponse data = ((ApiResponse.Success<CloverStatusResponse>) response).getData();

                    if (CloverStatusResponse.Status.BUSY.label.equals(data.status)) {
                        Timer.INSTANCE.schedule(2000, ()-> {
                            this.sendPrintReceiptRequest(receipt);
                            return null;
                        });

                        return null;
                    }

                    PaymentCustomReceiptClover.perform(
                            getDeviceId(),
                            ApiConfiguration.terminalUniqueId,
                            receipt,
                            (loopbackResponse) -> {
                                if (!loopbackResponse) {
                                    MainApplication.log("Failed to print receipt");
                                }

                                return null;
                            }
                    );

                    return null;
                });
    }

    /**
     * Reprints the last payment receipt by its stored id, and shows a toast instead when no id is
     * recorded. It uses the same error and busy handling as the list version, retrying itself
     * every 2000 ms while BUSY.
     */
    public void sendPrintReceiptRequest() {
        if (getDeviceId() == null || getDeviceId().isEmpty())
            return;

        if (lastPrintRequestIdSent.isEmpty()) {
            showToast(R.string.clover_failed_to_print_on_command);
            return;
        }

        DeviceStatusClover.perform(
                getDeviceId(),
                ApiConfiguration.terminalUniqueId,
                (response) -> {
                    if( response instanceof ApiResponse.Error) {
                        this.goToWelcome();
                         return null;
                    }

                    CloverStatusResponse data = ((ApiResponse.Success<CloverStatusResponse>) response).getData();

                    if (CloverStatusResponse.Status.BUSY.label.equals(data.status)) {
                        Timer.INSTANCE.schedule(2000, ()-> {
                            this.sendPrintReceiptRequest();
                            return null;
                        });

                        return null;
                    }

                                       PaymentReceiptClover.perform(
                            getDeviceId(),
                            ApiConfiguration.terminalUniqueId,
                            lastPrintRequestIdSent,
                            (loopbackResponse) -> {
                                if (!loopbackResponse) {
                                    MainApplication.log("Failed to print receipt");
                                }

                                return null;
                            }
                    );

                    return null;
                });
    }

    /**
     * Sets the authentication state from local values, with no network call. Without a device id
     * the result is FAILED. With a device id, an empty token gives WORKING and a non-empty token
     * gives SUCCESS.
     */
    @Override
    public void checkToken(boolean refresh) {
        if( getAuthToken().isEmpty()) {
            if( getDeviceId() != null && !getDeviceId().isEmpty())
                iAuthenticationState = PaymentHandler.State.WORKING;
            else
                iAuthenticationState = PaymentHandler.State.FAILED;
        } else {
            if( getDeviceId() != null && !getDeviceId().isEmpty())
                iAuthenticationState = PaymentHandler.State.SUCCESS;
            else
                iAuthenticationState = PaymentHandler.State.FAILED;
        }
    }

    /**
     * Starts an asynchronous token fetch, and handleTokenRequest stores the token and settles the
     * state. If starting the request throws, the error is logged and sent to Crashlytics, and
     * authentication becomes FAILED.
     */
    @Override
    public void authorise() {
        MainApplication.log("authorise - isLoggedIn");

        try {
            MainApplication.log("Getting Token");
            GetCloverToken.perform((response) -> {this.handleTokenRequest(response); return null;});
            iAuthenticationState = PaymentHandler.State.WORKING;
        } catch (Exception e) {
            MainApplication.log("Initialise Error: " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            iAuthenticationState = PaymentHandler.State.FAILED;
        }
    }

    /**
     * Double quotes are stripped from the returned text, so a quoted body such as "abc" is stored
     * as abc. checkToken then gives SUCCESS only if a device id is also configured.
     */
    private void handleTokenRequest(ApiResponse<String> aResponse) {
        if (aResponse instanceof ApiResponse.Error) {
            iAuthenticationState = PaymentHandler.State.FAILED;
            return;
        }

        String data = ((ApiResponse.Success<String>) aResponse).getData();
        ApiConfiguration.cloverToken = data.replace("\"", "");
        checkToken(false);
    }

    /**
     * Poll interval in milliseconds. The first check runs 6 s after the payment request, and each
     * later check runs 6 s after an unfinished reply.
     */
    private final long TIME_TO_RETRY_PAYMENT_CHECK = 6000;
    /**
     * Polling gives up after 180000 ms, three minutes measured from timeSincePaymentAttempted, and
     * then aborts the transaction.
     */
    private final long TIME_TO_TIME_OUT = 180000;

    /**
     * Set by paymentRequest when the request is sent. handlePaymentCheck compares it with the
     * current time to detect the timeout.
     */
    private Calendar timeSincePaymentAttempted;

    /**
     * Runs checkPaymentProgress on the main thread. clearTransaction and abortTransaction remove
     * pending polls through this same handler.
     */
    private final Handler paymentCheckerHandler = new Handler(Looper.getMainLooper());

    /**
     * Called from the PaymentClover callback, and only two cases act. An error response carrying a
     * request id shows its message and aborts, and a timed-out request shows the generic error and
     * aborts. Any other response leaves the payment running for the poll to settle.
     */
    private void handleErrorOnRequestPayment(CloverPaymentResponse aResponseObject) {
        MainApplication.log("handleErrorOnRequestPayment");

        if (aResponseObject.errorResponse != null && aResponseObject.errorResponse.getRequestId() != null) {
            MainApplication.log("handleErrorOnRequestPayment response.errorResponse != null" + aResponseObject.errorResponse.message);

            showToast(aResponseObject.errorResponse.message);

            iPaymentState = PaymentHandler.State.FAILED;
            abortTransaction();
        } else if (aResponseObject.getTimedOut()) {
            MainApplication.log("handleErrorOnRequestPayment responseObject.getTimedOut()");
            showToast(R.string.error_message);

            iPaymentState = PaymentHandler.State.FAILED;
            abortTransaction();
        }
    }

    /**
     * Posting to the main looper lets this be called from any thread. The toast shows on whichever
     * activity MainApplication reports as current.
     */
    private void showToast(int aPaymentFailed) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            Toast.makeText(MainApplication.getCurrentActivity(), aPaymentFailed, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String aMessage) {
        if (aMessage != null && !aMessage.isEmpty()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                Toast.makeText(MainApplication.getCurrentActivity(), aMessage, Toast.LENGTH_LONG).show();
            });
        }
    }

    /**
     * Callback of the status check started by takePayment. An error ends the transaction as FAILED
     * without contacting the device again. IDLE confirms authentication and moves on to the
     * payment. Any other status, BUSY for example, aborts the transaction, cancels the device
     * operation and shows the generic error.
     */
    private void handlePrePaymentCheck(ApiResponse<CloverStatusResponse> aResponse) {
        MainApplication.log("handlePrePaymentCheck");

        if( aResponse instanceof ApiResponse.Error) {
            MainApplication.log("handlePrePaymentCheck FAILED");
            showToast(R.string.error_message);

            iPaymentState = PaymentHandler.State.FAILED;
            Connection.endTransaction(transaction);
            transaction = null;
            onStateChanged();

            MainApplication.log("takePayment getCurrentMerchant is null");
            return;
        }

        MainApplication.log("handlePrePaymentCheck isSuccess");

        CloverStatusResponse responseObject = ((ApiResponse.Success<CloverStatusResponse>) aResponse).getData();

        MainApplication.log("handlePrePaymentCheck " + responseObject.status);

        if (CloverStatusResponse.Status.IDLE.label.equals(responseObject.status)) {
            iAuthenticationState = PaymentHandler.State.SUCCESS;

            iPaymentState = PaymentHandler.State.WORKING;
            new Handler(Looper.getMainLooper()).post(
                    this::onStateChanged
            );

            // With gratuity support, the device first prompts for a tip on the total, and a failed
            // tip request counts as a tip of 0. The payment request and the first poll wait for
            // the tip reply.
            if( Configuration.cardReaderSupportsGratuity) {
                TipClover.perform(
                        getDeviceId(),
                        ApiConfiguration.terminalUniqueId,
                        transaction.getTotal(),
                        (response) -> {
                            // An abort during the tip prompt clears the transaction, so no payment
                            // is sent.
                            if (transaction == null) {
                                return null;
                            }

                            int tipAdded = 0;
                            if( response instanceof ApiResponse.Success) {
                                CloverTipResponse data = ((ApiResponse.Success<CloverTipResponse>) response).getData();
                                tipAdded = data.tipAdded;
                            }

                            // The tip replaces any gratuity already on the transaction before
                            // paymentRequest reads it.
                            transaction.Gratuity = tipAdded;
                            paymentUUID = paymentRequest(transaction);

                            paymentCheckerHandler.postDelayed(checkPaymentProgress, TIME_TO_RETRY_PAYMENT_CHECK);
                            return null;
                        });
            } else {
                paymentUUID = paymentRequest(transaction);
                paymentCheckerHandler.postDelayed(checkPaymentProgress, TIME_TO_RETRY_PAYMENT_CHECK);
            }

            return;
        }

        abortTransaction();

        CancelOperationClover.perform(
                getDeviceId(),
                ApiConfiguration.terminalUniqueId,
                (response) -> {
                    this.handleCancel(response);
                    return null;
                });

        showToast(R.string.error_message);
    }

    /**
     * Callback of goToWelcome. If the welcome request fails, the device is hard reset. On success
     * the payment state returns to IDLE, which is how a SUCCESS state is reset after a receipt
     * prints.
     */
    private void handleWelcome(ApiResponse<Unit> aResponse) {
        MainApplication.log("handleWelcome");
        if( aResponse instanceof ApiResponse.Error) {
                HardResetClover.perform(
                        getDeviceId(),
                        ApiConfiguration.terminalUniqueId,
                        (response) -> null
                );

            return;

        }

        MainApplication.log("handleWelcome reset");
        iPaymentState = PaymentHandler.State.IDLE;

        return;
    }

    /**
     * Callback of CancelOperationClover. A failed cancel escalates to a hard reset, and a
     * successful one sends the device to its welcome screen and ignores that reply. Neither path
     * changes the state fields.
     */
    private void handleCancel(ApiResponse<Unit> aResponse) {
        MainApplication.log("handleCancel");
        if( aResponse instanceof ApiResponse.Error) {
            HardResetClover.perform(
                    getDeviceId(),
                    ApiConfiguration.terminalUniqueId,
                    (response) -> null
            );

            return;
        }

         GoToWelcomeScreenClover.perform(
                        getDeviceId(),
                        ApiConfiguration.terminalUniqueId,
                        (welcomeResponse) -> null
                );

        MainApplication.log("handleCancel isRetry");

        return;
    }

    /**
     * Callback of the status check in connectDevice. An error cancels any device operation and
     * marks authentication FAILED. A reply marks authentication SUCCESS and maps IDLE to IDLE and
     * BUSY to WORKING. UNKNOWN keeps the payment state but cancels the device operation, and any
     * other status leaves the state unchanged.
     */
    private void handleStatus(ApiResponse<CloverStatusResponse> aResponse) {
        if( aResponse instanceof ApiResponse.Error) {
            CancelOperationClover.perform(
                    getDeviceId(),
                    ApiConfiguration.terminalUniqueId,
                    (response) -> {
                        this.handleCancel(response);
                        return null;
                    });


            iAuthenticationState = PaymentHandler.State.FAILED;
            onStateChanged();
            MainApplication.log( "handleStatus failed");
            return;
        }

        CloverStatusResponse responseObject = ((ApiResponse.Success<CloverStatusResponse>) aResponse).getData();
        MainApplication.log("handleStatus isSuccess");

        iAuthenticationState = PaymentHandler.State.SUCCESS;

        MainApplication.log("handleStatus isSuccess and " + responseObject.status);

        if (CloverStatusResponse.Status.IDLE.label.equals(responseObject.status)) {
            iPaymentState = PaymentHandler.State.IDLE;
        } else if (CloverStatusResponse.Status.BUSY.label.equals(responseObject.status)) {
            iPaymentState = PaymentHandler.State.WORKING;
        } else if (CloverStatusResponse.Status.UNKNOWN.label.equals(responseObject.status)) {
            CancelOperationClover.perform(
                    getDeviceId(),
                    ApiConfiguration.terminalUniqueId,
                    (response) -> {
                        this.handleCancel(response);
                        return null;
                    });
        }

        onStateChanged();
    }

    /**
     * Polls the payment details once, and handlePaymentCheck decides whether to post it again. A
     * null paymentUUID means the payment was cleared or finished, so the chain stops. The poll
     * uses podId, taken at construction, rather than reading terminalUniqueId now.
     */
    private final Runnable checkPaymentProgress = () -> {
        if (paymentUUID == null) {
            return;
        }

        PaymentDetailsClover.perform(
                getDeviceId(),
                this.podId,
                paymentUUID,
                (response) -> {
                    this.handlePaymentCheck(response);
                    return null;
                });
    };

    /**
     * Receipt id of the last payment receipt requested, where empty means none. hasReceipt, the
     * reprint method and the duplicate check in the private print method all share it.
     */
    private String lastPrintRequestIdSent = "";

    /**
     * An error reply and a reply without a payment both mean the result is not known yet. The poll
     * is posted again every 6000 ms until more than 180000 ms have passed since the request, and
     * then the transaction is aborted. For example, an error at 120 s polls again, while one at
     * 181 s aborts. A payment result of exactly SUCCESS completes the payment, and any other
     * result fails it.
     */
    private void handlePaymentCheck(ApiResponse<CloverPaymentCompleteResponse> aResponse) {
        MainApplication.log("handlePaymentCompleted");

        if( aResponse instanceof ApiResponse.Error) {
            // A null transaction means an abort already happened, so the poll is dropped rather
            // than posted again.
            if (transaction == null) {
                return;
            }

            MainApplication.log("handlePaymentCompleted paymentCheckerHandler");

            if (Calendar.getInstance().getTimeInMillis() - timeSincePaymentAttempted.getTimeInMillis() > TIME_TO_TIME_OUT) {
                abortTransaction();
            } else {
                paymentCheckerHandler.postDelayed(checkPaymentProgress, TIME_TO_RETRY_PAYMENT_CHECK);
            }

            return;
        }

        final CloverPaymentCompleteResponse data = ((ApiResponse.Success<CloverPaymentCompleteResponse>) aResponse).getData();

        if (data.payment == null) {

            MainApplication.log("handlePaymentCompleted response.payment == null");

            if (Calendar.getInstance().getTimeInMillis() - timeSincePaymentAttempted.getTimeInMillis() > TIME_TO_TIME_OUT) {
                abortTransaction();
            } else {
                paymentCheckerHandler.postDelayed(checkPaymentProgress, TIME_TO_RETRY_PAYMENT_CHECK);
            }

            return;
        }

        MainApplication.log("handlePaymentCompleted " + data.payment.result);

        boolean isSuccess = "SUCCESS".equals(data.payment.result);
        handlePaymentSuccessful(isSuccess, data);
    }

    /**
     * A failed result ends the transaction as FAILED, with no receipt. On success, the card
     * digits, issuer, auth code, tip and external reference are copied into the transaction before
     * it is ended. The final state follows Connection.endTransaction, so a payment the device
     * accepted can still end as FAILED here.
     */
    private void handlePaymentSuccessful(boolean isSuccess, CloverPaymentCompleteResponse aCloverPaymentCompleteResponse) {

        MainApplication.log("handlePaymentSuccessful");

        if (!isSuccess) {
            iPaymentState = PaymentHandler.State.FAILED;
            if (transaction != null) {
                Connection.endTransaction(transaction);
                transaction = null;
            }
            paymentUUID = null;
            onStateChanged();
            return;
        }

        String receiptId = null;

        // If an abort cleared the transaction first, nothing from the response is recorded, but
        // totals are still refreshed and listeners notified.
        if (transaction != null) {
            transaction.Result = RalvirexPaymentTransaction.Status.AUTHORISED;
            if (aCloverPaymentCompleteResponse.payment != null) {

                receiptId = aCloverPaymentCompleteResponse.payment.getId();

                if (aCloverPaymentCompleteResponse.payment.cardTransaction != null) {
                    transaction.PartialPan = aCloverPaymentCompleteResponse.payment.cardTransaction.last4;

                    CloverPaymentCompleteResponse.CardType cardType = aCloverPaymentCompleteResponse.payment.cardTransaction.getCardType();

                    if( cardType != null) {
                        transaction.cardIssuer = cardType.getValue();
                    } else {
                        // A missing card type is recorded as the value of UNKNOWN rather than left
                        // unset.
                        transaction.cardIssuer = CloverPaymentCompleteResponse.CardType.UNKNOWN.getValue();
                    }

                    transaction.TransactionId = aCloverPaymentCompleteResponse.payment.cardTransaction.getAuthCode();
                }

                // Only a positive tip from the device replaces the gratuity set before the
                // request, so a zero tip keeps the earlier value.
                if( aCloverPaymentCompleteResponse.payment.getTipAmount() > 0) {
                    transaction.Gratuity = aCloverPaymentCompleteResponse.payment.getTipAmount();
                }

                transaction.paymentReference = aCloverPaymentCompleteResponse.payment.externalPaymentId;
            }

            if (Connection.endTransaction(transaction)) {
                iPaymentState = PaymentHandler.State.SUCCESS;
            } else {
                iPaymentState = PaymentHandler.State.FAILED;
            }
            transaction = null;
            MainApplication.log("transaction = null");

            paymentUUID = null;

            if (receiptId != null) {
                String finalReceiptId = receiptId;
                // The receipt print starts 2000 ms later, through the private overload keyed by
                // the payment id.
                Timer.INSTANCE.schedule(2000, ()-> {
                    this.sendPrintReceiptRequest(finalReceiptId);
                    return null;
                });
            }
        }

        // updateFromPaymentTotals is posted to the main thread, while the onStateChanged call
        // below runs on the current thread.
        new Handler(Looper.getMainLooper()).post(  this::updateFromPaymentTotals);
        onStateChanged();
    }

    /**
     * Prints the receipt for a payment id once, returning at once if the id equals the one already
     * recorded. The id is stored before the device check, so hasReceipt and the public reprint see
     * it even if printing fails. After the print reply, the device is sent to its welcome screen
     * 2000 ms later.
     */
    private void sendPrintReceiptRequest(String aLastPrintRequestIdSent) {
        if (aLastPrintRequestIdSent.equals(lastPrintRequestIdSent)) {
            return;
        }
        lastPrintRequestIdSent = aLastPrintRequestIdSent;

        DeviceStatusClover.perform(
                getDeviceId(),
                ApiConfiguration.terminalUniqueId,
                (response) -> {
                    if( response instanceof ApiResponse.Error) {
                        this.goToWelcome();
                        return null;
                    }

                    CloverStatusResponse data = ((ApiResponse.Success<CloverStatusResponse>) response).getData();
                    // When busy, the retry goes through the public no-argument overload. That
                    // overload reprints by the stored id and does not return the device to its
                    // welcome screen afterwards.
                    if (CloverStatusResponse.Status.BUSY.label.equals(data.status)) {
                        Timer.INSTANCE.schedule(2000, ()-> {
                                this.sendPrintReceiptRequest();
                                return null;
                            });

                        return null;
                    }

                    PaymentReceiptClover.perform(
                            getDeviceId(),
                            ApiConfiguration.terminalUniqueId,
                            aLastPrintRequestIdSent,
                            (loopbackResponse2) -> {
                                if (!loopbackResponse2) {
                                    MainApplication.log("Failed to print receipt");
                                }

                                Timer.INSTANCE.schedule(2000, ()-> {
                                    this.goToWelcome();
                                    return null;
                                });

                                return null;
                            }
                    );

                    return null;
                });

    }

    /**
     * Sends the device to its welcome screen, and handleWelcome then resets the payment state or
     * hard resets the device.
     */
    private void goToWelcome() {

        GoToWelcomeScreenClover.perform(
                getDeviceId(),
                ApiConfiguration.terminalUniqueId,
                (response) -> {
                    this.handleWelcome(response);
                    return null;
                });

    }

    /**
     * Returns true when the device id or the token is null or empty. In that case it also marks
     * authentication FAILED, so getState reports AUTHENTICATION_FAILED after callers bail out.
     */
    private Boolean hasNoCredentials() {

        String deviceId = getDeviceId();
        String token = getAuthToken();

        final boolean hasCredentials = !(deviceId == null || deviceId.isEmpty()  || token == null || token.isEmpty());

        if( !hasCredentials)
            iAuthenticationState = PaymentHandler.State.FAILED;

        return !hasCredentials;
    }

    /**
     * Taken once from ApiConfiguration when the handler is constructed. Only the payment-details
     * poll uses it, while the other requests read terminalUniqueId at call time.
     */
    private final String podId = ApiConfiguration.terminalUniqueId;

    /**
     * Sends the payment request and returns the identifier PaymentClover gives back for polling.
     * The amount leaves out gratuity: fare 1000 plus surcharge 150 sends 1150, and the gratuity
     * goes as its own argument. The timeout clock starts only after perform returns.
     */
    private String paymentRequest(RalvirexPaymentTransaction aTransaction) {
        MainApplication.log("paymentRequest");

        final int amount = aTransaction.getFare() + aTransaction.getSurcharge();

        String paymentUUID = PaymentClover.perform(
                getDeviceId(),
                ApiConfiguration.terminalUniqueId,
                amount,
                aTransaction.Gratuity,
                this.paymentUUID,
                (response) -> {
                    this.handleErrorOnRequestPayment(response);
                    return null;
                }
        );

        timeSincePaymentAttempted = Calendar.getInstance();

        MainApplication.log("takePayment transaction.getTotal() = " + aTransaction.getTotal() + " - tip " + aTransaction.Gratuity);
        iPaymentState = PaymentHandler.State.WORKING;

        onStateChanged();

        return paymentUUID;
    }
}
