/*
 * Stand-in for the CabCard driver app (package services.cabcard.driver), the other app on the phone that
 * CabCardGoHandler hands a card payment to: it starts that app's MainActivity for a result with the extras
 * "action" = "transaction" and "transaction" = the request as JSON (amount, originator, identifier, reference,
 * amountIsEditable). Installed, the package manager resolves it; a run takes the request the app sent and
 * answers as the CabCard app does, through the activity result: a card approved (a "transactionAttempt"
 * with the sale's id and the "sale": last four digits of the card, retrieval reference) or declined (an
 * attempt with no sale).
 */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public final class CabCardGoApp {
    public static final ComponentName MAIN = new ComponentName("services.cabcard.driver", "services.cabcard.driver.MainActivity");

    private CabCardGoApp() {
    }

    /** The app installed on the phone. */
    public static void install() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(MAIN);
    }

    /** The next payment [from] started the app with, or null. */
    public static Payment nextPayment(Activity from) throws JSONException {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        if (started == null || !MAIN.equals(started.intent.getComponent())
                || !"transaction".equals(started.intent.getStringExtra("action"))) return null;
        return new Payment(from, started.intent, new JSONObject(started.intent.getStringExtra("transaction")));
    }

    public static final class Payment {
        private final Activity from;
        private final Intent request;
        public final int amount;
        public final String identifier;
        public final String reference;

        Payment(Activity from, Intent request, JSONObject json) throws JSONException {
            this.from = from;
            this.request = request;
            amount = json.getInt("amount");
            identifier = json.getString("identifier");
            reference = json.getString("reference");
        }

        /** A card on the CabCard reader: the app answers with the attempt, holding the sale if approved. */
        public void presentCard(String pan, boolean approved) {
            Bundle attempt = new Bundle();
            if (approved) {
                Bundle sale = new Bundle();
                sale.putString("panLastFour", pan.substring(pan.length() - 4));
                sale.putString("retrievalReferenceNumber", identifier.substring(0, 12));
                attempt.putString("saleId", identifier);
                attempt.putBundle("sale", sale);
            }
            shadowOf(from).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("transactionAttempt", attempt));
        }
    }
}
