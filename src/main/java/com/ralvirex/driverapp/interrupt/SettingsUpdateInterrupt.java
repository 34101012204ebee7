/*
 * Shows a dialog saying new settings have arrived, with a single Restart button. The dialog cannot
 * be cancelled. Restart calls the main activity's restartApp, unless the activity has already
 * saved its instance state, in which case the press does nothing further.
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
import com.ralvirex.driverapp.util.UtilMethods;

public class SettingsUpdateInterrupt extends BaseInterrupt {

    public static SettingsUpdateInterrupt newInstance() {
        SettingsUpdateInterrupt fragment = new SettingsUpdateInterrupt();
        // Non-cancellable at the fragment level as well as on the dialog below, so neither the
        // back key nor an outside tap can close it.
        fragment.setCancelable(false);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View customView = LayoutInflater.from(getContext()).inflate(R.layout.message_content, null, false);

        TextView textView = customView.findViewById(R.id.messageText);
        textView.setText(R.string.new_settings_message);

        MaterialDialog materialDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        materialDialog.title(R.string.new_settings, null);
        DialogCustomViewExtKt.customView(materialDialog, null, customView, false, false, false, false);

        materialDialog.positiveButton(R.string.restart, null, dialog -> {
            // After onSaveInstanceState the restart is skipped and the dialog is left to the
            // library's default button handling.
            if (!UtilMethods.isAfterOnSaveInstanceState(getBaseActivity()))
                getMainActivity().restartApp();
            return null;
        });

        materialDialog.cancelOnTouchOutside(false);
        materialDialog.cancelable(false);

        setMaterialDialog(materialDialog);
        return materialDialog;
    }

    @Override
    public void close() {
    }
}
