/*
 * Shows a dialog for changing the login email. The user enters the current password and the new
 * email twice, and a shared text watcher enables OK only when the new email differs from the
 * login, both email fields match, and neither the new email nor the password is empty. On OK the
 * password is hashed and compared with the stored hash. On a match the confirmed email goes to the
 * main activity's changeEmail; otherwise a short toast reports the wrong password.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.afollestad.materialdialogs.internal.button.DialogActionButton;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController;
import com.ralvirex.driverapp.businesslogic.parameters.configuration.BusinessLogicConfiguration;
import com.ralvirex.driverapp.view.floatingsearchview.util.adapter.TextWatcherAdapter;
import com.mikepenz.iconics.view.IconicsTextView;

public class ChangeUsernameInterrupt extends BaseInterrupt {


    /**
     * Visible only while the new email equals the current login, ignoring case.
     */
    private TextView emailWarning;
    private EditText currentPasswordText;
    private EditText newEmailText;
    private EditText confirmEmailText;

    /**
     * Read by getPositiveActionButton; null until onCreateDialog builds it.
     */
    private MaterialDialog dialog;

    public static ChangeUsernameInterrupt newInstance() {
        return new ChangeUsernameInterrupt();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View content = LayoutInflater.from(getContext()).inflate(R.layout.change_email_content, null, false);

        emailWarning = content.findViewById(R.id.newEmailWarning);
        emailWarning.setVisibility(View.GONE);
        currentPasswordText = content.findViewById(R.id.currentPasswordText);
        newEmailText = content.findViewById(R.id.newEmailText);
        confirmEmailText = content.findViewById(R.id.confirmEmailText);

        // Only the password field has a show/hide toggle; it swaps between the masked and visible
        // password types and keeps the cursor at the end.
        content
                .findViewById(R.id.password_visibility)
                .setOnClickListener(view -> {
                    IconicsTextView textView = (IconicsTextView) view;
                    if (currentPasswordText != null && currentPasswordText.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT)) {
                        textView.setText("{faw-eye-slash}");
                        currentPasswordText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    } else {
                        textView.setText("{faw-eye}");
                        currentPasswordText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    }
                    currentPasswordText.setSelection(currentPasswordText.length());
                });

        // One watcher is attached to all three fields, so an edit to any of them rechecks the
        // whole form.
        TextWatcherAdapter emailTextWatcher = new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(final Editable s) {
                super.afterTextChanged(s);

                // Case is ignored, so a new email that differs from the login only in letter case
                // still shows the warning; in that branch the button state is not changed.
                if (SettingsController.getEmailLogin().equalsIgnoreCase(newEmailText.getText().toString())) {
                    emailWarning.setVisibility(View.VISIBLE);
                } else {
                    emailWarning.setVisibility(View.GONE);
                    DialogActionButton positiveAction = getPositiveActionButton();
                    // The two emails must match exactly, case included, unlike the login
                    // comparison above.
                    if (confirmEmailText.getText().toString().equals(newEmailText.getText().toString()) && newEmailText.length() > 0 && currentPasswordText.length() > 0) {
                        positiveAction.setEnabled(true);
                        positiveAction.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
                    } else {
                        positiveAction.setEnabled(false);
                        positiveAction.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
                    }

                }
            }
        };

        currentPasswordText.addTextChangedListener(emailTextWatcher);
        newEmailText.addTextChangedListener(emailTextWatcher);
        confirmEmailText.addTextChangedListener(emailTextWatcher);

        dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        dialog.title(R.string.change_username, null);
        DialogCustomViewExtKt.customView(dialog, null, content, false, false, false, false);

        // The password is checked against the stored hash only here; while typing, the watcher
        // needs it only to be non-empty. Unlike the password dialog, noAutoDismiss is not set.
        dialog.positiveButton(R.string.ok, null, materialDialog -> {
            String currentPassTextString = currentPasswordText.getText().toString();
            if (BusinessLogicConfiguration.passwordHash.equals(BusinessLogicConfiguration.hashPassword(currentPassTextString))) {
                getMainActivity().changeEmail(confirmEmailText.getText().toString());
            } else {
                Toast.makeText(getContext(), R.string.incorrect_password, Toast.LENGTH_SHORT).show();
            }
            return null;
        });
        dialog.negativeButton(R.string.cancel, null, null);

        setMaterialDialog(dialog);

        // OK starts disabled and greyed until the watcher sees a valid form.
        DialogActionButton positiveAction = getPositiveActionButton();
        positiveAction.setEnabled(false);
        positiveAction.updateTextColor(ContextCompat.getColor(getContext(), R.color.gray));

        return dialog;
    }

    /**
     * Usable only after onCreateDialog has created dialog.
     */
    public DialogActionButton getPositiveActionButton() {
        return DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE);
    }

    @Override
    public void close() {

    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

    }
}
