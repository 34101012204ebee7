/*
 * Collects the connection-status warnings for the card payment service: an active-transaction
 * warning with an abort action and a login warning with a login action. Each condition either
 * appends a Warning to warnings or appends its message ids to messageIds. Any exception is logged
 * to analytics and rethrown.
 */
package com.ralvirex.driverapp.util.connection;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.AnalyticsController;
import com.ralvirex.driverapp.controllers.SnackbarController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;

import java.util.ArrayList;

public class SumUpConnectionHandler {
    public static void handleSumUp(final ArrayList<SnackbarController.Warning> warnings, final ArrayList<Integer> messageIds) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(warnings, messageIds);

            final int transactionStartedString = R.string.active_transaction_abort;

            // The warning text depends on whether a job is in progress.
            if (Connection.transactionStarted){
                SnackbarController.Warning warnDetails = new SnackbarController.Warning();
                // Example: while a job is in progress the text is active_transaction_abort;
                // otherwise it is active_transaction_warning.
                warnDetails.message = StatusController.isBusy() ? transactionStartedString : R.string.active_transaction_warning;
                warnDetails.actionText = R.string.abort_transaction;

                warnDetails.onClickListener = view -> DataStore.getPaymentSubject().abortTransaction();

                warnings.add(warnDetails);
            } else {
                // Both variants are removed, since the busy state may differ from when the
                // warning was shown.
                messageIds.add(transactionStartedString);
                messageIds.add(R.string.active_transaction_warning);
            }

            // The login warning is shown only when the payment subject is neither authorised nor
            // in the middle of authorising, so a login already under way suppresses it.
            if (!DataStore.getPaymentSubject().isAuthorised() && !DataStore.getPaymentSubject().isAuthorising()) {
                SnackbarController.Warning warnDetails = new SnackbarController.Warning();
                warnDetails.message = R.string.sumup_login_required;
                warnDetails.actionText = R.string.login;

                // Tapping login calls checkToken with false as its bypass argument.
                warnDetails.onClickListener = view -> DataStore.getPaymentSubject().checkToken(false);

                warnings.add(warnDetails);
            } else {
                messageIds.add(R.string.sumup_login_required);
            }
        } catch (Exception exception) {
            // Warnings added before the failure remain in the list when the exception is rethrown.
            AnalyticsController.getInstance().logException(exception);
            throw exception;
        }
    }
}
