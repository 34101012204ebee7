/*
 * Shows a one-button informational dialog saying the maps app is not installed. The message goes
 * into the shared message_content layout, and the title and text come from string resources.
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

public class GoogleMapsRequiredInterrupt extends BaseInterrupt {

    public static GoogleMapsRequiredInterrupt newInstance() {
        return new GoogleMapsRequiredInterrupt();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.message_content, null, false);
        TextView text = v.findViewById(R.id.messageText);
        text.setText(R.string.google_maps_not_installed_message);

        MaterialDialog md  = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        md.title(R.string.google_maps_not_installed, null);
        DialogCustomViewExtKt.customView(md, null, v, false, false, false, false);

        // No callback is given, so tapping OK runs no code of this class.
        md.positiveButton(R.string.ok, null, null);

        setMaterialDialog(md);
        return md;
    }

    @Override
    public void close() {

    }

}
