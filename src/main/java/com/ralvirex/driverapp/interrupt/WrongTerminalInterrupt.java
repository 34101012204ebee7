/*
 * Asks the user to confirm signing in from this terminal after a login attempt reported a wrong
 * terminal. The username, password and activate flag travel in the fragment arguments, so they are
 * still there when the dialog is built. Yes resends the same login through the splash activity
 * with the fourth argument set to true. No, cancelling and close() all return to the splash
 * activity's login prompt.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.ralvirex.driverapp.R;

public class WrongTerminalInterrupt extends BaseInterrupt {

    /**
     * Storing the values in the arguments Bundle, not in fields, lets Android restore them when it
     * recreates the fragment.
     */
    public static WrongTerminalInterrupt newInstance(String username, String password, boolean activate) {
        WrongTerminalInterrupt wrongTerminalInterrupt = new WrongTerminalInterrupt();
        Bundle bundle = new Bundle();
        bundle.putString("username", username);
        bundle.putString("password", password);
        bundle.putBoolean("activate", activate);
        wrongTerminalInterrupt.setArguments(bundle);
        return wrongTerminalInterrupt;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() is only non-null when the fragment was built through newInstance, so the
        // bare constructor would fail here.
        final String username = getArguments().getString("username");
        final String password = getArguments().getString("password");
        final boolean activate = getArguments().getBoolean("activate");

        View v = LayoutInflater.from(getContext()).inflate(R.layout.message_content, null, false);
        TextView message = v.findViewById(R.id.messageText);
        message.setText(R.string.logon_wrong_terminal);

        MaterialDialog materialDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        materialDialog.title(R.string.sign_in, null);
        DialogCustomViewExtKt.customView(materialDialog, null, v, false, false, false, false);
        materialDialog.positiveButton(R.string.yes, null, dialog -> {
            // Resends the stored credentials unchanged; only the last argument differs from a
            // caller-chosen value.
            getSplashActivity().sendDriverLogin(username, password, activate, true);
            return null;
        });

        materialDialog.negativeButton(R.string.no, null, dialog -> {
            getSplashActivity().promptLogin();
            return null;
        });

        setMaterialDialog(materialDialog);
        return materialDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling is not disabled here, so back or outside touch also falls through to the
        // login prompt.
        super.onCancel(dialog);
        getSplashActivity().promptLogin();
    }

    @Override
    public void close() {
        // Shares the No button's behaviour.
        getSplashActivity().promptLogin();
    }
}
