/*
 * Shows a dialog that cannot be cancelled while a receipt prints. Its only button and close() both
 * call Connection.abortPrinting, so closing the dialog also stops the print.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.util.Connection;

public class PrintReceiptInterrupt extends BaseInterrupt {
    public static PrintReceiptInterrupt newInstance() {
        return new PrintReceiptInterrupt();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View content = LayoutInflater.from(getContext()).inflate(R.layout.message_content, null, false);
        TextView message = content.findViewById(R.id.messageText);
        message.setText(R.string.printing_message);

        MaterialDialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        dialog.title(R.string.printing_title, null);
        DialogCustomViewExtKt.customView(dialog, null, content, false, false, false, false);
        // The callback returns null because the library expects a Kotlin function returning Unit.
        dialog.positiveButton(R.string.printing_abort, null, dialog1 -> {Connection.abortPrinting(); return null;});
        // Touching outside the dialog or pressing Back is disabled, so the abort button is the
        // only way to end it from the user's side.
        dialog.cancelOnTouchOutside(false);
        dialog.cancelable(false);

        setMaterialDialog(dialog);
        return dialog;
    }

    @Override
    public void close() {
        Connection.abortPrinting();
    }
}
