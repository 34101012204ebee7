// Stand-in for the SumUp merchant SDK (com.sumup:merchant-sdk, not served by Maven Central). The SDK's
// own screens (login, checkout, payment settings) are opened as activities for a result, as the SDK
// opens them; no card reader or SumUp account is here, so nobody is logged in and nothing is paid
// unless a run logs a merchant in (logIn) and answers the checkout with a result holding a
// TransactionInfo under "tx-info".
package com.sumup.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;

import com.sumup.merchant.reader.models.Merchant;

public class SumUpAPI {
    public static final String ACTION_LOGIN = "com.sumup.merchant.reader.LOGIN";
    public static final String ACTION_CHECKOUT = "com.sumup.merchant.reader.CHECKOUT";
    public static final String ACTION_PAYMENT_SETTINGS = "com.sumup.merchant.reader.PAYMENT_SETTINGS";

    private static Merchant currentMerchant;
    private static boolean tipOnCardReaderAvailable;
    private static SumUpPayment lastCheckout;

    /** Logs a merchant in, as a completed login screen would; null logs out. */
    public static void logIn(Merchant merchant) {
        currentMerchant = merchant;
    }

    public static void setTipOnCardReaderAvailable(boolean available) {
        tipOnCardReaderAvailable = available;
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
