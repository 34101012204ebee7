/*
 * Decides which terminal warnings to show, based on an active transaction, authorisation and
 * whether the Clover connect screen is open. For each check that applies, a Warning with an action
 * is appended to warnings; otherwise its message ids are appended to messageIds. The caller owns
 * both lists, and this code only appends to them.
 */
package com.ralvirex.driverapp.clover.handler;

import androidx.fragment.app.Fragment;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.SnackbarController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;

import java.util.ArrayList;

public class CloverConnectionHandler {

    /**
     * Both lists are changed in place and never cleared, so reusing them across calls piles up
     * entries.
     */
    public static void handleClover(ArrayList<SnackbarController.Warning> warnings, ArrayList<Integer> messageIds) {
        // Active transaction
        if (Connection.transactionStarted) {
            SnackbarController.Warning warning = new SnackbarController.Warning();
            // The text depends on the busy state at build time: not busy gives the warning text,
            // busy gives the abort text.
            warning.message = !StatusController.isBusy() ? R.string.active_transaction_warning : R.string.active_transaction_abort;
            warning.actionText = R.string.abort_transaction;
            warning.onClickListener = v -> DataStore.getPaymentSubject().abortTransaction();
            warnings.add(warning);
        } else {
            // Both variants are added, since the busy state may differ from when the warning was shown.
            messageIds.add(R.string.active_transaction_warning);
            messageIds.add(R.string.active_transaction_abort);
        }

        // Stays false when there is no current activity, so authorisation alone then decides the
        // second warning.
        boolean cloverConnectVisible = false;
        if (MainApplication.getCurrentActivity() != null) {
            Fragment fragment = MainApplication.getCurrentActivity().getSupportFragmentManager().findFragmentByTag(NavigationViewModel.FragmentDetail.CLOVER_CONNECT.getTag());
            // A fragment that exists but is hidden counts as not visible.
            cloverConnectVisible = fragment != null && fragment.isVisible();
        }
        // Clover ID is required
        if (!DataStore.getPaymentSubject().isAuthorised() && !cloverConnectVisible) {
            SnackbarController.Warning warning = new SnackbarController.Warning();
            warning.message = R.string.clover_id_required;
            warning.background = R.color.red;
            warning.actionText = R.string.connect;
            warning.onClickListener = v -> {
                ((MainActivity) MainApplication.getCurrentActivity()).showCloverConnect();
                // This id must match the message set on this warning, or the removal misses it.
                SnackbarController.removeWarning(new int[]{R.string.clover_id_required});
            };
            warnings.add(warning);
        } else {
            messageIds.add(R.string.clover_id_required);
        }
    }
}
