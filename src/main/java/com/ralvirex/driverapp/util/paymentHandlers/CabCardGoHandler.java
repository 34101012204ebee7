/*
 * Hands a card payment to an external driver app and turns that app's activity result back into a
 * finished RalvirexPaymentTransaction. takePayment stores the transaction, serialises a
 * TransactionRequest to JSON, launches the other app for a result and moves to WORKING.
 * handleActivityResult reads the returned bundles and calls onCabCardPaymentComplete, while
 * abortTransaction goes through endTransaction. Both paths set the transaction's Result, pass it
 * to Connection.endTransaction, drop it and notify listeners. iTransaction, iPaymentState and
 * startedCabCardProcessing are the state these methods share. Reader, login and settings methods
 * are empty or return fixed values.
 */
package com.ralvirex.driverapp.util.paymentHandlers;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;

import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.view.ResultCode;
import com.ralvirex.driverservice.RalvirexPaymentTransaction;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/*
 This class takes payments by handing them to the CabCard driver app
*/
public class CabCardGoHandler extends PaymentHandler {
    /**
     * Moves from IDLE to WORKING in takePayment. It then goes to SUCCESS or FAILED when the
     * payment completes, fails to start or is aborted, and returns to IDLE only through
     * clearTransaction or reset.
     */
    private volatile State iPaymentState = State.IDLE;

    /**
     * Non-null from takePayment until the transaction is handed to Connection.endTransaction;
     * isTakingPayment reports exactly this.
     */
    private RalvirexPaymentTransaction   iTransaction = null;
    /**
     * Decides in endTransaction whether an abort ends the transaction as INCOMPLETE (true) or
     * NOT_AUTHORISED (false).
     */
    private boolean startedCabCardProcessing = false;

    public CabCardGoHandler() {

    }

    @Override
    public void handleActivityResult(int resultCode, Intent data)
    {
        // RESULT_OK alone is not enough for success: the data intent, its transactionAttempt
        // bundle, a saleId string and a nested sale bundle must all be present.
        boolean TransactionSuccessful = (resultCode == Activity.RESULT_OK);



        if (data == null){
            // No data returned
            onCabCardPaymentComplete(false,"","");
            return;
        }

        // data returned a bundle
        Bundle transactionBundle = data.getBundleExtra("transactionAttempt");

        // Example: RESULT_CANCELED with a full bundle still fails here, and so does RESULT_OK
        // without transactionAttempt.
        if (transactionBundle == null || !TransactionSuccessful) {
            // Transaction did not attempt
            onCabCardPaymentComplete(false,"","");
        }else {
            Bundle saleBundle = transactionBundle.getBundle("sale");

            // saleId is only checked for presence; the identifier stored on the transaction comes
            // from retrievalReferenceNumber in the sale bundle.
            if (transactionBundle.getString("saleId") == null || saleBundle == null) {
                //Transaction attempted but declined;
                onCabCardPaymentComplete(false,"","");
            }else {
                // Either string may be null; onCabCardPaymentComplete replaces null with an empty
                // string.
                String cardNumber = saleBundle.getString("panLastFour");
                String retrievalReferenceNumber = saleBundle.getString("retrievalReferenceNumber");
                //Transaction Complete
                onCabCardPaymentComplete(true,cardNumber,retrievalReferenceNumber);
            }
        }

    }

    @Override
    public PaymentSubject.State getState() {
        // Maps the internal state onto PaymentSubject.State, and reports any state not listed as
        // in progress.
        switch (iPaymentState){
            case IDLE:
                return PaymentSubject.State.INITIALISED;
            case WORKING:
                return PaymentSubject.State.IN_PROGRESS;
            case SUCCESS:
                return PaymentSubject.State.SUCCESS;
            case FAILED:
                return PaymentSubject.State.FAILED;
            default:
                return PaymentSubject.State.IN_PROGRESS;
        }

    }

    @Override
    public boolean requiresDevice() {
        // No paired reader is needed here. The device, login and settings methods below do
        // nothing, or report connected and authorised.
        return false;
    }

    @Override
    public boolean isTakingPayment() {
        return iTransaction != null;
    }

    @Override
    public boolean clearTransaction(){
        log("clearTransaction");

        //Don't clear while a payment is in progress
        if (iPaymentState == State.WORKING){
            return false;
        }

        // The transaction is dropped without this method passing it to Connection.endTransaction.
        iTransaction = null;
        startedCabCardProcessing = false;
        iPaymentState = State.IDLE;
        return true;
    }

    /**
     * Unlike clearTransaction, this only returns the state to IDLE and keeps any stored
     * transaction and the started flag; it refuses while WORKING.
     */
    public boolean reset() {
        log("reset");

        if (iPaymentState != State.WORKING){
            iPaymentState = State.IDLE;
            return true;
        }

        return false;
    }

    @Override
    public void checkToken(boolean bypassCheck) {
    }

    @Override
    public boolean isAuthorised() {
        return true;
    }

    @Override
    public void authorise() {

    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void connectDevice(BluetoothDevice device) {

    }

    @Override
    public void disconnectDevice() {

    }

    @Override
    public void openSettings() {

    }

    @Override
    public boolean hasSettings() { return false; }

    @Override
    public void updateReader() {

    }

    @Override
    public String getProgress() {
        return null;
    }

    @Override
    public void takePayment(RalvirexPaymentTransaction transaction, BaseActivity activity) {
        // Stored before the try block so the catch can still end it as NOT_STARTED.
        iTransaction = transaction;

        try {
            //Begin transaction
            log("Transaction Begin success: " + iTransaction.getSequenceNumber());            //Get Transaction Total

            long transactionTotal = iTransaction.getTotal();

            TransactionRequest tr = new TransactionRequest();
            // The long total is narrowed to int for the request; for example, a total of 1250 is
            // sent as amount 1250.
            tr.amount = (int)transactionTotal;
            tr.originator = MainApplication.getContext().getString(R.string.driver_companion);
            // A fresh random identifier is generated for every payment attempt.
            tr.identifier = UUID.randomUUID().toString();

            //Add reference if performed during a job.
            String reference = "";
            // Example: during a job with BookingID 4711 the reference is BookingID_4711; with no
            // job it stays empty.
            if (StatusController.isBusy()) {
                reference = String.format("BookingID_%s",JobController.getJob().BookingID);
            }
            tr.reference = reference;

            Gson gson = new Gson();
            // Gson writes the SerializedName keys, giving JSON such as
            // {"amount":1250,"originator":"...","identifier":"...","reference":"","amountIsEditable":false}.
            String json = gson.toJson(tr);

            Intent intent = new Intent();
            // The explicit class name targets the other app's main activity, and the action and
            // transaction extras carry the request.
            intent.setClassName("services.cabcard.driver", "services.cabcard.driver.MainActivity");
            intent.putExtra("action", "transaction");
            intent.putExtra("transaction", json);

            // resolveActivity returns null when no installed activity matches. In that case
            // nothing is launched, but the lines below still mark the payment as WORKING.
            if (intent.resolveActivity(MainApplication.getContext().getPackageManager()) != null) {
                // The result comes back to this activity under the CABCARD_GO request code.
                MainApplication.getCurrentActivity()
                        .startActivityForResult(intent, ResultCode.CABCARD_GO.getCode());
            }

            startedCabCardProcessing = true;
            iPaymentState = State.WORKING;
            onStateChanged();

        } catch (Exception e) {
            log("Transaction Begin exception: " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);

            // Any failure while building or launching the request ends the transaction as
            // NOT_STARTED and leaves the handler in FAILED.
            iTransaction.Result = RalvirexPaymentTransaction.Status.NOT_STARTED;
            boolean success = Connection.endTransaction(iTransaction);
            log("Transaction NOT_STARTED: " + success);

            iTransaction = null;

            startedCabCardProcessing = false;
            iPaymentState = State.FAILED;
            onStateChanged();
        }
    }

    @Override
    public void abortTransaction() {
        log("abortTransaction");

        endTransaction();
    }

    private void endTransaction() {
        log("End Transaction");

        // The flag picks the status: INCOMPLETE once takePayment reached the launch step,
        // NOT_AUTHORISED otherwise.
        if (startedCabCardProcessing){
            //CabCard processing has started, so finish the transaction as INCOMPLETE
            log("Transaction INCOMPLETE");

            if (iTransaction != null) {
                iTransaction.Result = RalvirexPaymentTransaction.Status.INCOMPLETE;

                boolean success = Connection.endTransaction(iTransaction);
                log("End Transaction INCOMPLETE: " + success);

                iTransaction = null;
            }

        } else {
            //CabCard processing never started, so finish as NOT_AUTHORISED
            log("Transaction NOT_AUTHORISED");

            if (iTransaction != null) {
                iTransaction.Result = RalvirexPaymentTransaction.Status.NOT_AUTHORISED;

                boolean success = Connection.endTransaction(iTransaction);
                log("End Transaction NOT_AUTHORISED: " + success);

                iTransaction = null;
            }

        }

        // These run even when no transaction was held, so an abort always ends in FAILED and
        // notifies listeners.
        startedCabCardProcessing = false;
        iPaymentState = State.FAILED;
        onStateChanged();
    }

    @Override
    public int getErrorMessage(int kdsError) {
        // Returns 0 for every error code.
        return 0;
    }

    @Override
    public String getPreferenceDeviceName() {
        return "";
    }

    /**
     * Called from handleActivityResult. After an abort, iTransaction is already null, so only the
     * totals update and the state notification run, and the state set by the abort stays.
     */
    void onCabCardPaymentComplete(boolean Authorised, String LastFour, String TransactionId) {

        //Check if we have a transaction still, might be none if user has aborted
        log("onCabCardPaymentComplete " + Authorised + " " + LastFour + " " + TransactionId);

        if (iTransaction != null) {

            iTransaction.Result = Authorised ?
                    RalvirexPaymentTransaction.Status.AUTHORISED:
                    RalvirexPaymentTransaction.Status.NOT_AUTHORISED;

            // Null values become empty strings, so these transaction fields are never null after
            // this point.
            iTransaction.PartialPan = LastFour == null ? "" : LastFour;
            iTransaction.TransactionId = TransactionId == null ? "" : TransactionId;

            if (Authorised){
                iPaymentState = State.SUCCESS;
            } else {
                iPaymentState = State.FAILED;
            }

            // The state is set first, so it already reads SUCCESS or FAILED when onStateChanged
            // runs below.
            boolean success = Connection.endTransaction(iTransaction);
            log("End Transaction total: " + iTransaction.getTotal() + ", "  + iTransaction.getSequenceNumber() + ", " + success);

            iTransaction = null;
            startedCabCardProcessing = false;
        }

        updateFromPaymentTotals();
        onStateChanged();
    }

    /**
     * Payload serialised to JSON in takePayment; amountIsEditable is never set there, so it is
     * always sent as false.
     */
    public static class TransactionRequest {
        @SerializedName("amount")
        public int amount;

        @SerializedName("originator")
        public String originator;

        @SerializedName("identifier")
        public String identifier;

        @SerializedName("reference")
        public String reference;

        @SerializedName("amountIsEditable")
        public boolean amountIsEditable = false;
    }
}
