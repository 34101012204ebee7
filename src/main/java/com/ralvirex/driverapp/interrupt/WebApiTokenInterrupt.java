/*
 * Shows a blocking dialog whose title and message depend on SettingsController.getUsedLogin(),
 * offering only a relogin button. Pressing it resets ApiConfiguration.driverPin to -1 and asks the
 * main activity to restart the app, unless the base activity has already saved its instance state.
 * Both the fragment and the dialog are made non-cancelable, and close() is left empty.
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
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.util.UtilMethods;

public class WebApiTokenInterrupt extends BaseInterrupt {

    public static WebApiTokenInterrupt getInstance() {
        WebApiTokenInterrupt instance = new WebApiTokenInterrupt();
        // Together with the cancel settings on the dialog itself, back presses and outside touches
        // cannot dismiss it.
        instance.setCancelable(false);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.message_content, null, false);
        TextView message = v.findViewById(R.id.messageText);
        // Read once so the title and message always come from the same variant.
        boolean usedLogin = SettingsController.getUsedLogin();
        message.setText(usedLogin ? R.string.message_no_token_account_error : R.string.message_no_token_error);

        MaterialDialog materialDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        materialDialog.title(usedLogin ? R.string.no_token_account_error : R.string.no_token_error, null);
        DialogCustomViewExtKt.customView(materialDialog, null, v, false, false, false, false);

        materialDialog.positiveButton(R.string.relogin, null, dialog -> {
            // When state is already saved, the press skips both the pin reset and the restart.
            if (!UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())) {
                ApiConfiguration.driverPin = -1;
                getMainActivity().restartApp();
            }
            // Returning null satisfies the library's Kotlin callback type from Java.
            return null;
        });

        materialDialog.cancelOnTouchOutside(false);
        materialDialog.cancelable(false);
        setMaterialDialog(materialDialog);
        return materialDialog;
    }

    /**
     * Calls to close leave this dialog showing, unlike WrongTerminalInterrupt, which returns to
     * the login prompt.
     */
    @Override
    public void close() {
        // no operation
    }

}
