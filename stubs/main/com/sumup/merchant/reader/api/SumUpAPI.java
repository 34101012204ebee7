// Stand-in for the SumUp merchant SDK (com.sumup:merchant-sdk, not served by Maven Central). The SDK's
// own screens (login, checkout, payment settings) are opened as activities for a result, as the SDK
// opens them, and close() gives what each hands back (the SDK's result codes: 1 success, 2 transaction
// failed, 8 not logged in, 0 cancelled). No card reader or SumUp account is here: the login screen signs
// nobody in unless a run names the account (logIn), and the checkout declines the card unless a run
// approves it (approveNextCard).
package com.sumup.merchant.reader.api;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import com.sumup.merchant.reader.models.Merchant;
import com.sumup.merchant.reader.models.TransactionInfo;

import java.util.UUID;

public class SumUpAPI {
    public static final String ACTION_LOGIN = "com.sumup.merchant.reader.LOGIN";
    public static final String ACTION_CHECKOUT = "com.sumup.merchant.reader.CHECKOUT";
    public static final String ACTION_PAYMENT_SETTINGS = "com.sumup.merchant.reader.PAYMENT_SETTINGS";

    private static Merchant currentMerchant;
    private static Merchant account;
    private static TransactionInfo.Card approvedCard;
    private static boolean tipOnCardReaderAvailable;
    private static SumUpPayment lastCheckout;

    /** The account the login screen signs in (the driver's credentials, or the one the app's token is for); null: none. */
    public static void logIn(Merchant merchant) {
        account = merchant;
    }

    /** The next card presented at checkout is approved (its last digits and scheme); otherwise it is declined. */
    public static void approveNextCard(String last4Digits, String type) {
        approvedCard = new TransactionInfo.Card(last4Digits, type);
    }

    /** The SDK's screen opened with request closes: the result it hands back to the app. */
    public static Instrumentation.ActivityResult close(Intent request) {
        switch (request.getAction()) {
            case ACTION_LOGIN:
                if (account == null) {
                    return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
                }
                currentMerchant = account;
                return new Instrumentation.ActivityResult(1, new Intent());
            case ACTION_CHECKOUT:
                if (currentMerchant == null) {
                    return new Instrumentation.ActivityResult(8, new Intent());
                }
                TransactionInfo.Card card = approvedCard;
                approvedCard = null;
                if (card == null) {
                    return new Instrumentation.ActivityResult(2, new Intent());
                }
                TransactionInfo info = new TransactionInfo("T" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(), 0.0, card);
                return new Instrumentation.ActivityResult(1, new Intent().putExtra("tx-info", info));
            default:
                return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        }
    }

    /** The last checkout request opened, or null. */
    public static SumUpPayment getLastCheckout() {
        return lastCheckout;
    }

    public static boolean isLoggedIn() {
        return currentMerchant != null;
    }

    public static Merchant getCurrentMerchant() {
        return currentMerchant;
    }

    public static void logout() {
        currentMerchant = null;
    }

    public static boolean isTipOnCardReaderAvailable() {
        return tipOnCardReaderAvailable;
    }

    /** The SDK wakes the card reader here; there is no reader to wake. */
    public static void prepareForCheckout() {
    }

    public static void openLoginActivity(Activity activity, SumUpLogin login, int requestCode) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra("affiliate-key", login.getAffiliateKey());
        intent.putExtra("access-token", login.getAccessToken());
        activity.startActivityForResult(intent, requestCode);
    }

    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        lastCheckout = payment;
        Intent intent = new Intent(ACTION_CHECKOUT);
        intent.putExtra("total", payment.getTotal() == null ? null : payment.getTotal().toPlainString());
        intent.putExtra("currency", payment.getCurrency() == null ? null : payment.getCurrency().name());
        intent.putExtra("foreign-tx-id", payment.getForeignTransactionId());
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openPaymentSettingsActivity(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(ACTION_PAYMENT_SETTINGS), requestCode);
    }
}
