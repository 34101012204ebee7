/*
 * Shows an informational dialog, built from the shared message_content layout, telling the driver
 * a signature must be collected. It has a single OK button with no callback of its own, and close
 * does nothing.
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

public class SignatureRequiredInterrupt extends BaseInterrupt {

    public static SignatureRequiredInterrupt newInstance() {
        return new SignatureRequiredInterrupt();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View customView = LayoutInflater.from(getContext()).inflate(R.layout.message_content, null, false);

        TextView textView = customView.findViewById(R.id.messageText);
        textView.setText(R.string.get_signature_message);

        MaterialDialog materialDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        materialDialog.title(R.string.get_signature, null);
        DialogCustomViewExtKt.customView(materialDialog, null, customView, false, false, false, false);

        // A null callback means pressing OK only leads to the library's default button handling.
        materialDialog.positiveButton(R.string.ok, null, null);

        setMaterialDialog(materialDialog);
        return materialDialog;
    }

    @Override
    public void close() {

    }
}
