/*
 * Connects the app's payment handler contract to the SumUp reader SDK: it gets the SDK logged in,
 * runs a card checkout for a trip transaction and reports the outcome through
 * Connection.endTransaction. Login takes one of two routes: in SumUp driver mode the SDK login
 * screen is opened directly, otherwise a token is fetched through WebAPIConnection, handed back in
 * doAfter and passed to the SDK login screen by signInToSumUp. Two state fields, one for
 * authentication and one for payment, drive getState and decide whether a result reaching
 * handleActivityResult belongs to a sign-in or a checkout. A payment runs takePayment, then
 * startPaymentFlow and SDK checkout, then handleActivityResult, and ends in handlePaymentEnded.
 */
package com.ralvirex.driverapp.util.paymentHandlers;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.Toast;

import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.ResultCode;
import com.ralvirex.driverservice.RalvirexPaymentTransaction;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sumup.merchant.reader.api.SumUpAPI;
import com.sumup.merchant.reader.api.SumUpLogin;
import com.sumup.merchant.reader.api.SumUpPayment;
import com.sumup.merchant.reader.api.SumUpState;
import com.sumup.merchant.reader.models.TransactionInfo;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.UUID;

/**
 * Registered as a web API listener on construction so that token responses reach doAfter.
 */
public class SumUpHandler extends PaymentHandler implements WebAPIConnection.CommandListener {

    /**
     * IDLE before any request, WORKING while a token fetch or login screen is pending, then
     * SUCCESS or FAILED; volatile makes each write visible to other threads reading the state.
     */
    private volatile State iAuthenticationState = State.IDLE;
    private volatile State iPaymentState = State.IDLE;
    /**
     * String resource id chosen by fireEvent; 0 means none, so getErrorMessage falls back to the
     * caller's default.
     */
    private int iErrorMessage = 0;
    /**
     * Set by signInToSumUp to 300 seconds before the server token's lifetime ends and cleared in
     * driver mode; takePayment and checkToken treat "now is not before it" as expired.
     */
    private Calendar expiryTime;
    /**
     * The transaction being paid; non-null makes isTakingPayment true, and it is cleared once
     * Connection.endTransaction has been called for it.
     */
    RalvirexPaymentTransaction transaction;
    /**
     * Id of the outstanding token request, matched against responses in doAfter.
     */
    private UUID sumUpTokenRequestUUID;
    /**
     * Fresh random id sent as the foreign transaction id of each checkout, cleared when the
     * payment ends or is cleared.
     */
    private String transactionUUID;

    SumUpHandler() {
        WebAPIConnection.attach(this);
    }

    public static void init(MainApplication mainApplication) {

        SumUpState.init(mainApplication);
    }

    /**
     * When silent is true and driver mode is on, returns without acting, so a silent token check
     * never opens a login screen. Only IDLE or FAILED starts a new request, so repeat calls while
     * one is WORKING, or after SUCCESS, do nothing.
     */
    private void doRequestAccessToken(boolean silent) {
        if (silent && Configuration.isUsingSumUpDriver()) {
            return;
        }
        if (iAuthenticationState == State.IDLE || iAuthenticationState == State.FAILED) {
            // Set before notifying so listeners see AUTHENTICATING while the login or token fetch
            // is pending.
            iAuthenticationState = State.WORKING;

            onStateChanged();
            if(Configuration.isUsingSumUpDriver()) {

                driverLogin();
            } else {

                // The token arrives later through doAfter, matched by this id.
                sumUpTokenRequestUUID = WebAPIConnection.getSumUpToken();
            }
        }

    }

    /**
     * With no current activity nothing is opened and the authentication state stays as the caller
     * left it.
     */
    private void driverLogin() {

        BaseActivity activity = MainApplication.getSumUpCurrentActivity();
        if (activity != null) {
            MainApplication.log("signInToSupUp getPaymentCurrentActivity != null");

            SumUpLogin sumupLogin = SumUpLogin.builder(ApiConfiguration.getDriverSettings()
                    .getSumUpAffiliateKey())
                    .build();
            SumUpAPI.openLoginActivity(activity, sumupLogin, ResultCode.SUM_UP_LOGIN_HANDLER.getCode());
        }
    }

    /**
     * Authentication is checked first; only SUCCESS falls through to the payment state. IDLE
     * reports AUTHENTICATED when the SDK already has a login, which is the case after authorise
     * returns early. Example: authentication SUCCESS and payment WORKING give IN_PROGRESS through
     * the default branch.
     */
    @Override
    public PaymentSubject.State getState() {
        switch (iAuthenticationState) {
            case IDLE:
                if (SumUpAPI.isLoggedIn()) {
                    return PaymentSubject.State.AUTHENTICATED;
                }
                return PaymentSubject.State.NOT_AUTHENTICATED;
            case WORKING:
                return PaymentSubject.State.AUTHENTICATING;
            case FAILED:
                return PaymentSubject.State.AUTHENTICATION_FAILED;
            case SUCCESS:
                break;
        }

        switch (iPaymentState) {
            case IDLE:
                return PaymentSubject.State.INITIALISED;
            case FAILED:
                return PaymentSubject.State.FAILED;
            case SUCCESS:
                return PaymentSubject.State.SUCCESS;
            default:
                return PaymentSubject.State.IN_PROGRESS;
        }
    }

    @Override
    public int getErrorMessage(int defaultError) {
        return iErrorMessage != 0 ? iErrorMessage : defaultError;
    }

    @Override
    public boolean isAuthorised() {
        return iAuthenticationState == State.SUCCESS;
    }

    @Override
    public boolean hasSettings() {
        return true;
    }

    /**
     * Logs the SDK out and resets only the payment state; the authentication state is left as it
     * was.
     */
    @Override
    public void disconnectDevice() {
        MainApplication.log("disconnectDevice");
        if (SumUpAPI.isLoggedIn()) {
            SumUpAPI.logout();
        }
        iPaymentState = State.IDLE;
    }

    @Override
    public void connectDevice(BluetoothDevice device) {

    }

    @Override
    public String getPreferenceDeviceName() {

        return "";
    }

    @Override
    public boolean isConnected() {

        return true;
    }

    /**
     * Refuses while a checkout is WORKING so its pending result still finds the payment in
     * progress; the transaction field itself is not cleared here.
     */
    @Override
    public boolean clearTransaction() {
        MainApplication.log("clearTransaction");
        if (iPaymentState == State.WORKING) {
            return false;
        }
        transactionUUID = null;
        iPaymentState = State.IDLE;
        return true;
    }

    @Override
    public String getProgress() {
        return null;
    }

    @Override
    public void updateReader() {

    }

    /**
     * The transaction is stored before the expiry check, so on an expired token abortTransaction
     * reports it as NOT_STARTED and clears it, and the token refresh follows. When expiryTime is
     * null, as in driver mode, the checkout always starts.
     */
    @Override
    public void takePayment(RalvirexPaymentTransaction transaction, BaseActivity activity) {

        MainApplication.log("Transaction Begin success: " + transaction.getSequenceNumber());
        this.transaction = transaction;
        MainApplication.log("transaction set");
        if (expiryTime != null && (!Calendar.getInstance().before(expiryTime))) {

            abortTransaction();
            MainApplication.log("Transaction refreshToken ");
            forceRefreshToken();
        } else {
            startPaymentFlow(transaction, activity);
        }
        onStateChanged();
    }

    /**
     * Without a current merchant the transaction is aborted, because the checkout needs the
     * merchant's currency. Amounts are whole minor units: with fare 1250, surcharge 50 and
     * currencyDecimalPlacesValue 2, total becomes 13.00; without decimal places the sum is sent
     * unchanged. The tip is collected on the reader only when both the configuration and the SDK
     * allow it, otherwise the stored gratuity is sent as a fixed tip. The state becomes WORKING
     * after checkout is launched; the result arrives through handleActivityResult.
     */
    private void startPaymentFlow(RalvirexPaymentTransaction transaction, BaseActivity activity) {

        MainApplication.log("Transaction Begin success: " + transaction.getSequenceNumber());
        if (SumUpAPI.getCurrentMerchant() == null) {
            abortTransaction();
            return;
        }
        BigDecimal total;
        BigDecimal tip;
        if (LocaleConfig.currencyDecimalPlaces) {
            total = new BigDecimal(transaction.getFare() + transaction.getSurcharge()).movePointLeft(LocaleConfig.currencyDecimalPlacesValue);
            tip = new BigDecimal(transaction.Gratuity).movePointLeft(LocaleConfig.currencyDecimalPlacesValue);
        } else {
            total = new BigDecimal(transaction.getFare() + transaction.getSurcharge());
            tip = new BigDecimal(transaction.Gratuity);
        }
        transactionUUID = UUID.randomUUID().toString();
        SumUpPayment.Builder request = SumUpPayment
                .builder()
                .currency(SumUpAPI.getCurrentMerchant().getCurrency())
                .total(total)
                .foreignTransactionId(transactionUUID)
                .skipSuccessScreen();
        if (Configuration.cardReaderSupportsGratuity && SumUpAPI.isTipOnCardReaderAvailable()) {
            request.tipOnCardReader();
        } else {
            request.tip(tip);
        }
        SumUpPayment sumupPayment = request.build();
        SumUpAPI.prepareForCheckout();
        MainApplication.log("takePayment transaction.getTotal() = " + transaction.getTotal() + " - tip " + transaction.Gratuity);
        SumUpAPI.checkout(activity, sumupPayment, ResultCode.SUM_UP_TAKE_PAYMENT_HANDLER.getCode());
        iPaymentState = State.WORKING;
        onStateChanged();
    }

    /**
     * Reports the stored transaction as NOT_STARTED and drops it; with no transaction only
     * listeners are notified.
     */
    void onSumUpPaymentNotStarted() {
        MainApplication.log("onSumUpPaymentNotStarted");
        if (transaction != null) {
            transaction.Result = RalvirexPaymentTransaction.Status.NOT_STARTED;

            boolean result = Connection.endTransaction(transaction);
            MainApplication.log("onSumUpPaymentNotStarted Transaction: " + transaction.getSequenceNumber() + ", " + (result ? "Success" : "Failed"));
            transaction = null;
            MainApplication.log("transaction = null");
        }
        onStateChanged();
    }

    /**
     * Payment state is set to FAILED before the transaction is ended so getState reports FAILED
     * when listeners are notified.
     */
    @Override
    public void abortTransaction() {
        MainApplication.log("abortPayment iPaymentState - " + iPaymentState);
        iPaymentState = State.FAILED;
        onSumUpPaymentNotStarted();
    }

    @Override
    public boolean isTakingPayment() {
        MainApplication.log("isTakingPayment" + (transaction != null));
        return transaction != null;
    }

    /**
     * When the SDK is logged out, a token is requested and doNotRetry is passed as the silent
     * flag. When logged in with server tokens, the token is refreshed if no expiry is known or it
     * has passed; in driver mode a logged-in SDK needs nothing.
     */
    @Override
    public void checkToken(boolean doNotRetry) {

        MainApplication.log("checkToken: " + doNotRetry);

        MainApplication.log("checkToken refreshToken ");
        if (!SumUpAPI.isLoggedIn()) {
            MainApplication.log("doRequestAccessToken from checkToken");
            doRequestAccessToken(doNotRetry);
        } else {
            if(!Configuration.isUsingSumUpDriver()) {

                if (expiryTime == null || (!Calendar.getInstance().before(expiryTime))) {
                    MainApplication.log("checkToken refreshToken ");
                    forceRefreshToken();
                }
            }
        }

    }

    /**
     * An existing SDK login returns without touching the authentication state. Any exception while
     * starting the request marks authentication FAILED and sets the initialisation error message.
     */
    @Override
    public void authorise() {
        if (SumUpAPI.isLoggedIn()) {
            MainApplication.log("authorise - isLoggedIn");
            return;
        }
        try {
            MainApplication.log("Getting Token");
            doRequestAccessToken(false);
        } catch (Exception e) {
            MainApplication.log("Initialise Error: " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            iAuthenticationState = State.FAILED;
            fireEvent(Event.INITIALISATION_FAILED);
            onStateChanged();
        }
    }

    /**
     * Opens the SDK payment settings screen, doing nothing when there is no current activity.
     */
    @Override
    public void openSettings() {

        BaseActivity baseActivity = MainApplication.getSumUpCurrentActivity();
        if (baseActivity != null) {
            SumUpAPI.openPaymentSettingsActivity(baseActivity, ResultCode.SUM_UP_OPEN_SETTINGS.getCode());
        }
    }

    /**
     * Maps an event to the error message shown later through getErrorMessage;
     * CONNECTED_TO_CARD_READER shows a toast and keeps the previous message, and events without a
     * case change nothing. Listeners are notified in every case.
     */
    void fireEvent(Event event) {
        switch (event) {
            case NO_ACCESS_TOKEN:
                iErrorMessage = R.string.payment_no_access_token;
                break;

            case BAD_CREDENTIALS:
                iErrorMessage = R.string.payment_authentication_failed;
                break;

            case NO_CARD_READER:
                iErrorMessage = R.string.payment_no_card_reader;
                break;

            case NO_BLUETOOTH:
                iErrorMessage = R.string.payment_no_bluetooth;
                break;

            case NO_ACTIVITY:
                iErrorMessage = R.string.payment_no_activity;
                break;

            case CARD_READER_CONNECT_FAILED:
                iErrorMessage = R.string.payment_connect_failed;
                break;

            case INITIALISATION_FAILED:
                iErrorMessage = R.string.payment_initialisation_failed;
                break;

            case UPDATE_ERROR:
                iErrorMessage = R.string.payment_update_required;
                break;

            case REQUIRE_UPDATE:
                iErrorMessage = R.string.payment_update_error;
                break;

            case CONNECTED_TO_CARD_READER:
                Toast.makeText(DataStore.getMainApplication(), R.string.card_reader_connected, Toast.LENGTH_SHORT).show();
                break;
        }
        onStateChanged();
    }

    /**
     * Acts only on the response matching the outstanding token request, clearing the id first so a
     * repeated response is ignored. A failed response marks authentication FAILED with the
     * no-token message. If signing in throws, the exception is logged and recorded and the
     * authentication state keeps its previous value.
     */
    @Override
    public boolean doAfter(WebAPIConnection.ResponseObject responseObject) {

        if (UtilMethods.isMessage(sumUpTokenRequestUUID, responseObject)) {
            sumUpTokenRequestUUID = null;
            if (!responseObject.isSuccess()) {
                MainApplication.log("sum up doAfter !responseObject.isSuccess(");
                iAuthenticationState = State.FAILED;
                fireEvent(Event.NO_ACCESS_TOKEN);
            } else {
                try {
                    MainApplication.log("sum up doAfter signInToSupUp");
                    if(Configuration.isUsingSumUpDriver()) {

                        signInToSumUp(null, 0);
                    } else {

                        WebAPIConnection.SumUpAccessToken sumUpAccessToken = (WebAPIConnection.SumUpAccessToken) responseObject.getResponse();
                        signInToSumUp(sumUpAccessToken.getAccessToken(), sumUpAccessToken.getExpires());
                    }

                } catch (Exception e) {
                    MainApplication.log("sum up doAfter" + e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }
        }
        return false;
    }

    /**
     * In server-token mode the expiry is now plus the token lifetime minus 300 seconds, for
     * example a 3600 second token gives an expiry 3300 seconds from now. With no current activity
     * neither the expiry nor the login screen is set up. Driver mode clears the expiry so expiry
     * checks never trigger.
     */
    private void signInToSumUp(String accessToken, int expires) {
        MainApplication.log("signInToSupUp");

        if(Configuration.isUsingSumUpDriver()) {

            expiryTime = null;

            driverLogin();

        } else {

            BaseActivity activity = MainApplication.getSumUpCurrentActivity();
            if (activity != null) {
                // Local variable shadows the field and is copied into this.expiryTime below.
                Calendar expiryTime = Calendar.getInstance();
                expiryTime.add(Calendar.SECOND, expires - 300);
                this.expiryTime = expiryTime;
                MainApplication.log("signInToSupUp getPaymentCurrentActivity != null");

                SumUpLogin sumupLogin = SumUpLogin.builder(ApiConfiguration.getDriverSettings().getSumUpAffiliateKey())
                        .accessToken(accessToken)
                        .build();
                SumUpAPI.openLoginActivity(activity, sumupLogin, ResultCode.SUM_UP_LOGIN_HANDLER.getCode());
            }
        }
    }

    /**
     * Setting FAILED first lets doRequestAccessToken pass its IDLE-or-FAILED guard even after a
     * successful login, and logging out drops the SDK's old session before a new token is
     * requested.
     */
    private void forceRefreshToken() {
        iAuthenticationState = State.FAILED;
        if (SumUpAPI.isLoggedIn()) {
            SumUpAPI.logout();
        }
        doRequestAccessToken(false);
    }

    /**
     * One handler serves login, checkout and settings results; only the result code is read, and
     * the flow it belongs to is inferred from the two state fields. RESULT_OK (-1) counts as
     * success only when the SDK reports a login, while code 1 always does. Listeners are notified
     * after every code, including unknown ones.
     */
    @Override
    public void handleActivityResult(int resultCode, Intent data) {
        MainApplication.log("handleActivityResult - current status: iPaymentState - " + iPaymentState.name() + " - iAuthenticationState " + iAuthenticationState.name());
        MainApplication.log("handleActivityResult - result is " + resultCode);
        switch (resultCode) {

            case Activity.RESULT_OK:
                if (SumUpAPI.isLoggedIn()) {
                    handleOnSuccessful(data);
                }
                break;

            case Activity.RESULT_CANCELED:
                //0 - canceled
                handleBackedOutOfSignIn();
                break;

            case 1:
                //success
                handleOnSuccessful(data);
                break;

            case 2:
                //failed transaction
                Toast.makeText(DataStore.getMainApplication(), R.string.card_reader_transaction_failed, Toast.LENGTH_SHORT).show();
                abortTransaction();
                break;

            case 3:
                //geo location error
                Toast.makeText(DataStore.getMainApplication(), R.string.card_reader_geolocation_failed, Toast.LENGTH_SHORT).show();
                handleHardFail(data);
                break;

            case 4:
                //Payment issue
                Toast.makeText(DataStore.getMainApplication(), R.string.card_reader_payment_issue, Toast.LENGTH_SHORT).show();
                handleHardFail(data);
                break;

            case 5:
                //bad token
                Toast.makeText(DataStore.getMainApplication(), R.string.card_reader_bad_token, Toast.LENGTH_SHORT).show();
                iAuthenticationState = State.FAILED;
                handleHardFail(data);
                break;

            case 6:
                Toast.makeText(DataStore.getMainApplication(), R.string.card_reader_no_connectivity, Toast.LENGTH_SHORT).show();
                handleHardFail(data);
                break;

            case 7:
                //permission denied
                Toast.makeText(DataStore.getMainApplication(), R.string.card_reader_permission_denied, Toast.LENGTH_SHORT).show();
                handleHardFail(data);
                break;

            // FAILED lets the following request pass the guard in doRequestAccessToken.
            case 8:
                //not logged in
                iAuthenticationState = State.FAILED;
                doRequestAccessToken(false);
                break;

            case 9:
                //bad transaction
                Toast.makeText(DataStore.getMainApplication(), R.string.card_reader_bad_tx, Toast.LENGTH_SHORT).show();
                handleHardFail(data);
                break;

            case 10:
                //bad key
                Toast.makeText(DataStore.getMainApplication(), R.string.card_reader_bad_key, Toast.LENGTH_SHORT).show();
                handleHardFail(data);
                break;

            // Marks authentication successful directly, without resuming a pending payment as
            // onSignInSuccessful would.
            case 11:
                //Success
                iAuthenticationState = State.SUCCESS;
                break;

            default:
                break;

        }
        onStateChanged();
    }

    /**
     * A cancelled result only matters in driver mode with no SDK login; then authentication fails
     * and user warnings are refreshed, otherwise nothing changes.
     */
    private void handleBackedOutOfSignIn() {

        if(Configuration.isUsingSumUpDriver() && !SumUpAPI.isLoggedIn()) {
            iAuthenticationState = State.FAILED;
            Connection.updateUserWarnings();
        }

    }

    /**
     * Authentication takes priority: if both states are WORKING only authentication is marked
     * FAILED and the payment stays WORKING. The transaction is ended as not authorised only when
     * the failure is attributed to the payment.
     */
    private void handleHardFail(Intent data) {
        MainApplication.log("handleHardFail");
        if (iAuthenticationState == State.WORKING) {
            MainApplication.log("handleHardFail iAuthenticationState == State.WORKING");
            iAuthenticationState = State.FAILED;
        } else if (iPaymentState == State.WORKING) {
            MainApplication.log("handleHardFail iPaymentState == State.WORKING");
            iPaymentState = State.FAILED;
            handlePaymentEnded(false, data);
        }
    }

    /**
     * Same priority as handleHardFail: a pending sign-in is completed first, otherwise a pending
     * checkout is recorded as successful.
     */
    private void handleOnSuccessful(Intent data) {
        MainApplication.log("handleOnSuccessful");
        if (iAuthenticationState == State.WORKING) {
            onSignInSuccessful();

        } else if (iPaymentState == State.WORKING) {
            MainApplication.log("handleOnSuccessful iAuthenticationState != State.WORKING && iPaymentState == State.WORKING");
            iPaymentState = State.SUCCESS;
            handlePaymentEnded(true, data);
        }
    }

    /**
     * The earlier state is captured before being overwritten. A payment still WORKING is retried
     * through takePayment with the stored transaction and the current activity; otherwise a
     * finished sign-in opens the SDK payment settings screen when an activity exists.
     */
    private void onSignInSuccessful() {
        boolean wasWorkingToAuth = iAuthenticationState == State.WORKING;
        iAuthenticationState = State.SUCCESS;
        MainApplication.log("handleOnSuccessful iAuthenticationState == State.WORKING");
        if (iPaymentState == State.WORKING) {
            MainApplication.log("handleOnSuccessful iAuthenticationState == State.WORKING && iPaymentState == State.WORKING");
            takePayment(transaction, MainApplication.getSumUpCurrentActivity());
        } else if (wasWorkingToAuth) {
            MainApplication.log("handleOnSuccessful iAuthenticationState == State.WORKING && iPaymentState != State.WORKING");
            BaseActivity baseActivity = MainApplication.getSumUpCurrentActivity();
            if (baseActivity != null) {
                SumUpAPI.openPaymentSettingsActivity(baseActivity, ResultCode.SUM_UP_OPEN_SETTINGS.getCode());
            }
        } else {
            MainApplication.log("handleOnSuccessful iPaymentState != State.WORKING && wasWorkingToAuth == false");
        }

    }

    /**
     * Sets the result to AUTHORISED or NOT_AUTHORISED, and on success copies card details from the
     * "tx-info" extra. A tip above zero replaces the gratuity in minor units: 2.50 with 2 decimal
     * places becomes 250. Totals update and listeners are notified even when no transaction was
     * stored.
     */
    private void handlePaymentEnded(boolean success, Intent data) {
        MainApplication.log("handlePaymentEnded");

        if (transaction != null) {
            transaction.Result = success ? RalvirexPaymentTransaction.Status.AUTHORISED : RalvirexPaymentTransaction.Status.NOT_AUTHORISED;

            if (success) {
                if (data != null) {
                    TransactionInfo sumUpTransaction = data.getExtras().getParcelable("tx-info");
                    if (sumUpTransaction != null) {
                        transaction.PartialPan = sumUpTransaction.getCard().getLast4Digits();

                        if (sumUpTransaction.getTipAmount() > 0) {
                            transaction.Gratuity = BigDecimal.valueOf(sumUpTransaction.getTipAmount().doubleValue()).movePointRight(LocaleConfig.currencyDecimalPlacesValue).intValue();
                        }
                        transaction.TransactionId = sumUpTransaction.mTransactionCode;
                        transaction.cardIssuer = SumupCardType.getValue(sumUpTransaction.getCard().getType());
                    }
                }
            }

            boolean result = Connection.endTransaction(transaction);
            MainApplication.log("End Transaction total: " + transaction.getTotal() + ", " + transaction.getSequenceNumber() + ", " + (result ? "Success" : "Failed"));
            transaction = null;
            MainApplication.log("transaction = null");
            transactionUUID = null;
        }
        updateFromPaymentTotals();
        onStateChanged();
    }

    /**
     * Inputs to fireEvent; only some have a case there.
     */
    enum Event {
        NO_ACCESS_TOKEN,
        BAD_CREDENTIALS,
        AUTHENTICATED,
        NO_CARD_READER,
        NO_ACTIVITY,
        CARD_READER_CONNECT_FAILED,
        CONNECTED_TO_CARD_READER,
        REQUIRE_UPDATE,
        UPDATED_READER,
        UPDATE_ERROR, NO_BLUETOOTH, INITIALISATION_FAILED
    }

    /**
     * Maps card type names reported by the SDK to the byte code stored in the transaction's
     * cardIssuer; several types share the same code.
     */
    enum SumupCardType {
        AMEX("AMEX", (byte)1),
        CUP("CUP", (byte)0),
        DINERS("DINERS", (byte)7),
        DISCOVER("DISCOVER", (byte)6),
        ELO("ELO", (byte)0),
        ELV("ELV", (byte)0),
        HIPERCARD("HIPERCARD", (byte)0),
        JCB("JCB", (byte)8),
        MAESTRO("MAESTRO", (byte)0),
        MASTERCARD("MASTERCARD", (byte)2),
        VISA("VISA", (byte)4),
        VISA_ELECTRON("VISA_ELECTRON", (byte)0),
        VISA_VPAY("VISA_VPAY", (byte)0),
        UNKNOWN("UNKNOWN", (byte)0);

        public String name;
        public byte value;

        SumupCardType(String name, byte value) {

            this.name = name;
            this.value = value;
        }

        /**
         * Linear scan comparing each constant's name field; an unmatched or null type yields
         * UNKNOWN's value.
         */
        public static byte getValue(String cardType) {
            for (SumupCardType pair : SumupCardType.values()) {
                if (pair.name.equals(cardType)) {
                    return pair.value;
                }
            }

            return SumupCardType.UNKNOWN.value;
        }
    }
}
