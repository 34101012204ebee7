/*
 * Tells the user the account is inactive at sign-in and asks whether to continue. The credentials
 * and the replace flag travel in the fragment arguments, so they are still there if the fragment
 * is recreated. Yes resends the login through getSplashActivity() with the same credentials and
 * true as the third argument. No, cancelling and close() all return to
 * getSplashActivity().promptLogin().
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.ralvirex.driverapp.R;

public class InactiveAccountInterrupt extends BaseInterrupt {

    /**
     * The keys written here must match the ones read back in onCreateDialog; a mismatched key
     * would silently yield null or false.
     */
    public static InactiveAccountInterrupt newInstance(String username, String password, boolean replaceMDT) {
        InactiveAccountInterrupt fragment = new InactiveAccountInterrupt();
        final Bundle args = new Bundle();

        args.putString("username", username);
        args.putString("password", password);
        args.putBoolean("replaceMdt", replaceMDT);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String username = getArguments().getString("username");
        final String password = getArguments().getString("password");
        final boolean replaceMDT = getArguments().getBoolean("replaceMdt");

        View v = LayoutInflater.from(getContext()).inflate(R.layout.message_content, null, false);
        TextView text = v.findViewById(R.id.messageText);
        text.setText(R.string.logon_inactive);

        MaterialDialog md = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        md.title(R.string.sign_in, null);
        DialogCustomViewExtKt.customView(md, null, v, false, false, false, false);

        md.positiveButton(R.string.yes, null, materialDialog -> {
            // The stored username, password and replaceMDT are passed through unchanged, and only
            // the third argument is fixed to true.
            getSplashActivity().sendDriverLogin(username, password, true, replaceMDT);
            return null;
        });

        md.negativeButton(R.string.no, null, materialDialog -> {
            getSplashActivity().promptLogin();
            return null;
        });

        setMaterialDialog(md);
        return md;
    }

    @Override
    public void onCancel(@NonNull final DialogInterface dialog) {
        super.onCancel(dialog);
        getSplashActivity().promptLogin();
    }

    @Override
    public void close() {
        getSplashActivity().promptLogin();
    }
}
