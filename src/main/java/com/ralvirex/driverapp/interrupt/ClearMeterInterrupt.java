/*
 * Shows a message dialog with a fixed clear-meter title and text and a single OK button.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.ralvirex.driverapp.R;

public class ClearMeterInterrupt extends BaseInterrupt {

    public static ClearMeterInterrupt newInstance() {
        return new ClearMeterInterrupt();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View content = LayoutInflater.from(getContext()).inflate(R.layout.message_content, null, false);
        ((TextView) content.findViewById(R.id.messageText)).setText(R.string.clear_meter_message);

        MaterialDialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        dialog.title(R.string.clear_meter, null);
        DialogCustomViewExtKt.customView(dialog, null, content, false, false, false, false);
        // OK has no callback, so pressing it runs no action of this class.
        dialog.positiveButton(R.string.ok, null, null);

        setMaterialDialog(dialog);

        return dialog;
    }

    @Override
    public void close() {

    }

}
