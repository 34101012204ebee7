/*
 * Tells the driver in a dialog with only an OK button that no location was found for the given
 * address. The address is stored as a fragment argument and read back in onCreateDialog, so a
 * rebuilt dialog still shows it.
 */
package com.ralvirex.driverapp.interrupt;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.ralvirex.driverapp.R;

public class NoLocationInterrupt extends BaseInterrupt {
    public static NoLocationInterrupt newInstance(String address) {
        final NoLocationInterrupt interrupt = new NoLocationInterrupt();
        final Bundle args = new Bundle();
        args.putString("ADDRESS", address);
        interrupt.setArguments(args);
        return interrupt;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String address = getArguments().getString("ADDRESS");

        final View mMessageView = LayoutInflater.from(getContext()).inflate(R.layout.message_content, null, false);
        final TextView messageText = mMessageView.findViewById(R.id.messageText);
        // The address fills the placeholder in the message text.
        messageText.setText(getString(R.string.no_location_message, address));

        final MaterialDialog materialDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        materialDialog.title(R.string.no_location_title, null);
        DialogCustomViewExtKt.customView(materialDialog, null, mMessageView, false, false, false, false);
        // OK has no callback, so pressing it only closes the dialog.
        materialDialog.positiveButton(R.string.ok, null, null);

        setMaterialDialog(materialDialog);
        return materialDialog;
    }

    @Override
    public void close() {}
}
