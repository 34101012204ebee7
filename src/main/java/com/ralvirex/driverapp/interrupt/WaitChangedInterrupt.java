/*
 * Tells the driver the wait has changed and asks whether to start waiting time. Yes sends the
 * START_WAITING odometer command through Connection; No has no callback of its own. close and
 * onDismiss both call the payment subject's dismissMessage, so the payment message is cleared by
 * either route. onDestroy then notifies MessageController's listeners.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.MessageController;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverservice.IRalvirexService;

public class WaitChangedInterrupt extends BaseInterrupt {

    public static WaitChangedInterrupt newInstance() {
        return new WaitChangedInterrupt();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View customView = LayoutInflater.from(getContext()).inflate(R.layout.message_content, null, false);

        TextView textView = customView.findViewById(R.id.messageText);
        textView.setText(getString(R.string.wait_changed_message));

        MaterialDialog materialDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        materialDialog.title(R.string.wait_changed_title, null);
        DialogCustomViewExtKt.customView(materialDialog, null, customView, false, false, false, false);

        materialDialog.positiveButton(R.string.yes, null, dialog -> {
            // Only Yes issues the odometer command; No sends nothing.
            Connection.changeOdometer(IRalvirexService.OdometerCommand.START_WAITING);
            return null;
        });

        materialDialog.negativeButton(R.string.no, null, null);

        setMaterialDialog(materialDialog);

        return materialDialog;
    }

    @Override
    public void close() {
        // Same call as onDismiss, so the message is cleared whichever of the two paths ends the
        // interrupt.
        DataStore.getPaymentSubject().dismissMessage();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // onDismiss runs for Yes, No and cancel alike, because cancelling also dismisses the
        // dialog.
        DataStore.getPaymentSubject().dismissMessage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Called after the base teardown, so listeners run once this dialog is gone.
        MessageController.notifyListeners();
    }
}
