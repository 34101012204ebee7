/*
 * Builds the card-reader warnings for the connection status snackbar, checking reader connection,
 * required update and an active transaction in that order. For each condition, it appends either a
 * Warning carrying a tap action to warnings or the matching message id to messageIds. The payment
 * subject's device state is fetched from DataStore at every check. Any exception is logged to
 * analytics and rethrown unchanged.
 */
package com.ralvirex.driverapp.util.connection;

import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.AnalyticsController;
import com.ralvirex.driverapp.controllers.SnackbarController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.paymentHandlers.PaymentSubject;

import java.util.ArrayList;

public class CabCardGoConnectionHandler {
    /**
     * The caller owns both lists and they are only appended to. Every condition lands in exactly
     * one of them.
     */
    public static void handleCabCard(final ArrayList<SnackbarController.Warning> warnings, ArrayList<Integer> messageIds) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(warnings, messageIds);

            if (DataStore.getPaymentSubject().getDeviceState() == PaymentSubject.DeviceState.Disconnected
                    || DataStore.getPaymentSubject().getDeviceState() == PaymentSubject.DeviceState.NotConnected) {
                SnackbarController.Warning warnDetails = new SnackbarController.Warning();
                warnDetails.message = R.string.cabcard_connection_lost;
                warnDetails.actionText = R.string.connect;

                // The activity is resolved at tap time, so the enable-reader dialog appears only
                // if the foreground activity is then a MainActivity; any other activity makes the
                // tap a no-op.
                warnDetails.onClickListener = view -> {
                    BaseActivity activity = MainApplication.getCurrentActivity();
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).showEnableCardReaderDialog();
                    }
                };

                warnings.add(warnDetails);
            } else {
                messageIds.add(R.string.cabcard_connection_lost);
            }

            // This state cannot also be Disconnected or NotConnected, so a single call never adds
            // both the connection-lost and the update warning.
            if (DataStore.getPaymentSubject().getDeviceState() == PaymentSubject.DeviceState.UpdateRequired) {
                SnackbarController.Warning warnDetails = new SnackbarController.Warning();
                warnDetails.message = R.string.cabcard_update_required;
                warnDetails.actionText = R.string.update;

                warnDetails.onClickListener = view -> DataStore.getPaymentSubject().updateReader();

                warnings.add(warnDetails);
            } else {
                messageIds.add(R.string.cabcard_update_required);
            }

            final int transactionStartedString = R.string.active_transaction_abort;

            // The warning text depends on whether a job is in progress.
            if (Connection.transactionStarted) {
                SnackbarController.Warning warnDetails = new SnackbarController.Warning();
                // Example: transaction started while busy with a job gives
                // active_transaction_abort; transaction started with no job gives
                // active_transaction_warning.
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
        } catch (Exception exception) {
            // Anything already appended before the failure remains in the lists when the exception
            // propagates.
            AnalyticsController.getInstance().logException(exception);
            throw exception;
        }
    }
}
