/*
 * Shows a one-button dialog built from the what's-new layout. Its title and description text
 * colours follow the app-wide default night mode. The dialog is registered with the base class.
 * close does nothing, because no pending action depends on how this dialog ends.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.ralvirex.driverapp.R;
import com.mikepenz.iconics.view.IconicsTextView;

public class WhatsNewInterrupt extends BaseInterrupt {

    public static WhatsNewInterrupt newInstance() {
        return new WhatsNewInterrupt();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.interrupt_whats_new, null, false);
        IconicsTextView message = contentView.findViewById(R.id.title);
        TextView desc = contentView.findViewById(R.id.desc);

        // Only MODE_NIGHT_YES gives white text; every other default night mode, including one that
        // follows the system, gives black.
        if(AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES){
            message.setTextColor(Color.WHITE);
            desc.setTextColor(Color.WHITE);
        } else {
            message.setTextColor(Color.BLACK);
            desc.setTextColor(Color.BLACK);
        }

        MaterialDialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        DialogCustomViewExtKt.customView(dialog, null, contentView, false, false, false, false);
        // Passes no click handler, so OK triggers no app action of its own.
        dialog.positiveButton(R.string.ok, null, null);

        setMaterialDialog(dialog);
        return dialog;
    }

    @Override
    public void close() {
        //Do Nothing
    }
}
