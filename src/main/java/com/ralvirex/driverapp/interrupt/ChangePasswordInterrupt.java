/*
 * Runs a three-step password change dialog. The user first types the current password, which must
 * hash to the stored hash. Next comes a new password that zxcvbn must score at least 3 and that
 * must differ from the old one, then the same new password again. passStage is the shared state:
 * the positive button, the keyboard actions and Back all read it to choose the next goTo* method,
 * and each goTo* method sets the stage, swaps the visible container, adjusts the buttons and
 * reruns its step's check. The change is sent with the login email, old password and confirmed
 * password only from the last step, and the dialog is then dismissed.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.afollestad.materialdialogs.internal.button.DialogActionButton;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.auth.controllers.AuthenticationController;
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController;
import com.ralvirex.driverapp.businesslogic.parameters.configuration.BusinessLogicConfiguration;
import com.ralvirex.driverapp.util.Animations;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.floatingsearchview.util.adapter.TextWatcherAdapter;
import com.mikepenz.iconics.view.IconicsTextView;
import com.nulabinc.zxcvbn.Strength;
import com.nulabinc.zxcvbn.Zxcvbn;

import java.util.ArrayList;
import java.util.List;

public class ChangePasswordInterrupt extends BaseInterrupt implements TextView.OnEditorActionListener {

    /**
     * Steps of the dialog in order; Back moves one step toward oldPass, and Back from oldPass
     * closes the dialog.
     */
    enum Stage {
        oldPass,
        newPass,
        confirmPass
    }

    private EditText oldPasswordText;
    private EditText newPasswordText;
    private EditText confirmPasswordText;
    private TextView oldPasswordSuggestion;
    private TextView newPasswordSuggestion;
    private TextView passwordConfirm;
    private IconicsTextView oldPasswordVisibility;
    private IconicsTextView newPasswordVisibility;
    private IconicsTextView confirmPasswordVisibility;
    private View oldPasswordContainer;
    private View newPasswordContainer;
    private View confirmPasswordContainer;

    /**
     * Current step; starts at oldPass and is changed only inside the goTo* methods.
     */
    private Stage passStage = Stage.oldPass;
    /**
     * Kept so the goTo* and check methods can look up the action buttons after onCreateDialog
     * returns.
     */
    private MaterialDialog dialog;

    public static ChangePasswordInterrupt newInstance() {
        return new ChangePasswordInterrupt();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = LayoutInflater.from(getContext()).inflate(R.layout.change_password_content, null, false);

        oldPasswordContainer = content.findViewById(R.id.oldPasswordContainer);
        newPasswordContainer = content.findViewById(R.id.newPasswordContainer);
        confirmPasswordContainer = content.findViewById(R.id.confirmPasswordContainer);

        oldPasswordText = content.findViewById(R.id.oldPasswordText);
        // Each field's watcher reruns its own step's check on every edit, so the positive button
        // is enabled or greyed as the user types.
        oldPasswordText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(final Editable s) {
                super.afterTextChanged(s);
                checkOldPassword();
            }
        });
        oldPasswordText.setOnEditorActionListener(this);

        newPasswordText = content.findViewById(R.id.newPasswordText);
        newPasswordText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(final Editable s) {
                super.afterTextChanged(s);
                checkPasswordStrength();
            }
        });
        newPasswordText.setOnEditorActionListener(this);

        confirmPasswordText = content.findViewById(R.id.confirmPasswordText);
        confirmPasswordText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(final Editable s) {
                super.afterTextChanged(s);
                checkPasswordMatch();
            }
        });
        confirmPasswordText.setOnEditorActionListener(this);

        oldPasswordVisibility = content.findViewById(R.id.old_password_visibility);
        newPasswordVisibility = content.findViewById(R.id.new_password_visibility);
        confirmPasswordVisibility = content.findViewById(R.id.confirm_password_visibility);

        // One listener serves all three eye icons; the clicked view's id picks the field to
        // toggle.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IconicsTextView textView = (IconicsTextView) v;
                EditText editText = null;
                switch (textView.getId()) {
                    case R.id.old_password_visibility:
                        editText = oldPasswordText;
                        break;
                    case R.id.new_password_visibility:
                        editText = newPasswordText;
                        break;
                    case R.id.confirm_password_visibility:
                        editText = confirmPasswordText;
                        break;
                }
                // Only the exact hidden-password type counts as hidden; any other type is switched
                // to hidden, so taps alternate between showing and masking the text.
                if (editText != null && editText.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT)) {
                    textView.setText("{faw-eye-slash}");
                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    textView.setText("{faw-eye}");
                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                // Puts the cursor back at the end of the text after the input type change.
                editText.setSelection(editText.length());
            }
        };
        oldPasswordVisibility.setOnClickListener(onClickListener);
        newPasswordVisibility.setOnClickListener(onClickListener);
        confirmPasswordVisibility.setOnClickListener(onClickListener);

        oldPasswordSuggestion = content.findViewById(R.id.old_password_suggestion);
        newPasswordSuggestion = content.findViewById(R.id.new_password_suggestion);
        passwordConfirm = content.findViewById(R.id.passwordConfirm);

        dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        dialog.title(R.string.change_password, null);
        DialogCustomViewExtKt.customView(dialog, null, content, false, false, false, false);
        // With auto-dismiss off, a button press leaves the dialog open, so Next can change steps;
        // the dialog closes only through the explicit dismiss() calls.
        dialog.noAutoDismiss();
        dialog.positiveButton(R.string.ok, null, materialDialog -> {
            // Each case advances without checking again, relying on the button being enabled only
            // after the current step's check passed; in confirmPass the confirm text is sent,
            // which the match check found equal to the new password.
            switch (passStage) {
                case oldPass:
                    goToNewPass();
                    break;
                case newPass:
                    goToConfirmPass();
                    break;
                case confirmPass:
                    AuthenticationController.sendPasswordChange(SettingsController.getEmailLogin(), oldPasswordText.getText().toString(), confirmPasswordText.getText().toString());
                    dismiss();
                    break;
            }
            return null;
        });
        // Cancel closes the dialog from any step without sending anything.
        dialog.neutralButton(R.string.cancel, null, materialDialog -> {
            dismiss();
            return null;
        });
        // Back steps to the previous stage through handlePassStageTransition.
        dialog.negativeButton(R.string.back, null, materialDialog -> {
            handlePassStageTransition();
            return null;
        });

        setMaterialDialog(dialog);

        DialogActionButton negativeAction = DialogActionExtKt.getActionButton(dialog, WhichButton.NEGATIVE);
        DialogActionButton positiveAction = DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE);
        DialogActionButton neutralAction = DialogActionExtKt.getActionButton(dialog, WhichButton.NEUTRAL);

        // Lays out the dialog for whatever stage passStage holds, matching the goTo* methods but
        // without animation; for oldPass only the current-password field shows, with Next and
        // Cancel.
        switch (passStage) {
            case oldPass:
                oldPasswordContainer.setVisibility(View.VISIBLE);
                newPasswordContainer.setVisibility(View.GONE);
                newPasswordText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                // Fields of later steps are emptied and masked so no earlier entry carries over.
                newPasswordText.setText(R.string.empty);
                newPasswordVisibility.setText("{faw-eye}");
                confirmPasswordContainer.setVisibility(View.GONE);
                confirmPasswordText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                confirmPasswordText.setText(R.string.empty);
                confirmPasswordVisibility.setText("{faw-eye}");
                positiveAction.setText(R.string.next);
                neutralAction.setVisibility(View.VISIBLE);
                negativeAction.setVisibility(View.GONE);
                // Runs the first check at once, so with an empty field Next starts disabled.
                checkOldPassword();
                break;
            case newPass:
                oldPasswordContainer.setVisibility(View.GONE);
                confirmPasswordContainer.setVisibility(View.GONE);
                confirmPasswordText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                confirmPasswordText.setText(R.string.empty);
                confirmPasswordVisibility.setText("{faw-eye}");

                newPasswordContainer.setVisibility(View.VISIBLE);
                positiveAction.setText(R.string.next);
                neutralAction.setVisibility(View.VISIBLE);
                negativeAction.setVisibility(View.VISIBLE);
                checkPasswordStrength();
                break;
            case confirmPass:
                oldPasswordContainer.setVisibility(View.GONE);
                newPasswordContainer.setVisibility(View.GONE);

                confirmPasswordContainer.setVisibility(View.VISIBLE);
                positiveAction.setText(R.string.ok);
                neutralAction.setVisibility(View.VISIBLE);
                negativeAction.setVisibility(View.VISIBLE);
                checkPasswordMatch();
                break;
        }

        return dialog;
    }

    /**
     * Keyboard Next and Done advance like the positive button, but only when the current field's
     * check passes; otherwise false is returned and the key gets default handling.
     */
    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if (i == EditorInfo.IME_ACTION_NEXT) {
            if (textView == oldPasswordText && checkOldPassword()) {
                goToNewPass();
                return true;
            } else if (textView == newPasswordText && checkPasswordStrength()) {
                goToConfirmPass();
                return true;
            }
        } else if (i == EditorInfo.IME_ACTION_DONE) {
            if (textView == confirmPasswordText && checkPasswordMatch()) {
                AuthenticationController.sendPasswordChange(SettingsController.getEmailLogin(), oldPasswordText.getText().toString(), confirmPasswordText.getText().toString());
                dismiss();
                return true;
            }
        }
        return false;
    }

    /**
     * From newPass or confirmPass this moves one step back; from oldPass, where the Back button is
     * hidden, only the system back key reaches here, and it closes the dialog.
     */
    private void handlePassStageTransition() {
        switch (passStage) {
            case oldPass:
                dismiss();
                break;
            case newPass:
                goToOldPass();
                break;
            case confirmPass:
                goToNewPass();
                break;
        }
    }

    /**
     * Returns to the first step and clears both new-password fields, so a user going back must
     * retype the new password; the old password text is kept. For example, Back from confirmPass
     * leads to newPass, which clears only the confirm field, and a second Back lands here and
     * clears the new field too.
     */
    private void goToOldPass() {
        passStage = Stage.oldPass;

        // The visibility guards make each container animate in or out only when it is not already
        // in the wanted state.
        if (oldPasswordContainer.getVisibility() == View.GONE) {
            Animations.enterHorizontal(oldPasswordContainer, 0, 500, 200, null);
        }

        if (newPasswordContainer.getVisibility() == View.VISIBLE) {
            Animations.exitHorizontal(newPasswordContainer, 0, 500, 200, null);
        }
        newPasswordText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        newPasswordText.setText(R.string.empty);
        newPasswordVisibility.setText("{faw-eye}");

        if (confirmPasswordContainer.getVisibility() == View.VISIBLE) {
            Animations.exitHorizontal(confirmPasswordContainer, 0, 500, 200, null);
        }
        confirmPasswordText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        confirmPasswordText.setText(R.string.empty);
        confirmPasswordVisibility.setText("{faw-eye}");

        oldPasswordText.requestFocus();

        DialogActionButton negativeAction = DialogActionExtKt.getActionButton(dialog, WhichButton.NEGATIVE);
        DialogActionButton positiveAction = DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE);
        DialogActionButton neutralAction = DialogActionExtKt.getActionButton(dialog, WhichButton.NEUTRAL);

        positiveAction.setText(R.string.next);
        neutralAction.setVisibility(View.VISIBLE);
        negativeAction.setVisibility(View.GONE);
        // Reruns the old-password check so the button matches the text still in that field.
        checkOldPassword();
    }

    /**
     * Also the Back target from confirmPass; the confirm field is emptied but the new password is
     * kept, so the strength check below can enable Next at once.
     */
    private void goToNewPass() {
        passStage = Stage.newPass;

        if (oldPasswordContainer.getVisibility() == View.VISIBLE) {
            Animations.exitHorizontal(oldPasswordContainer, 0, 500, 200, null);
        }

        if (newPasswordContainer.getVisibility() == View.GONE) {
            Animations.enterHorizontal(newPasswordContainer, 0, 500, 200, null);
        }

        if (confirmPasswordContainer.getVisibility() == View.VISIBLE) {
            Animations.exitHorizontal(confirmPasswordContainer, 0, 500, 200, null);
        }
        confirmPasswordText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        confirmPasswordText.setText(R.string.empty);
        confirmPasswordVisibility.setText("{faw-eye}");

        newPasswordText.requestFocus();

        DialogActionButton negativeAction = DialogActionExtKt.getActionButton(dialog, WhichButton.NEGATIVE);
        DialogActionButton positiveAction = DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE);
        DialogActionButton neutralAction = DialogActionExtKt.getActionButton(dialog, WhichButton.NEUTRAL);

        positiveAction.setText(R.string.next);
        neutralAction.setVisibility(View.VISIBLE);
        negativeAction.setVisibility(View.VISIBLE);
        checkPasswordStrength();
    }

    /**
     * Relabels the button to OK and runs the match check at once, so an empty confirm field
     * against a non-empty new password starts with OK disabled.
     */
    private void goToConfirmPass() {
        passStage = Stage.confirmPass;

        if (oldPasswordContainer.getVisibility() == View.VISIBLE) {
            Animations.exitHorizontal(oldPasswordContainer, 0, 500, 200, null);
        }

        if (newPasswordContainer.getVisibility() == View.VISIBLE) {
            Animations.exitHorizontal(newPasswordContainer, 0, 500, 200, null);
        }

        if (confirmPasswordContainer.getVisibility() == View.GONE) {
            Animations.enterHorizontal(confirmPasswordContainer, 0, 500, 200, null);
        }

        confirmPasswordText.requestFocus();

        DialogActionButton negativeAction = DialogActionExtKt.getActionButton(dialog, WhichButton.NEGATIVE);
        DialogActionButton positiveAction = DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE);
        DialogActionButton neutralAction = DialogActionExtKt.getActionButton(dialog, WhichButton.NEUTRAL);

        positiveAction.setText(R.string.ok);
        neutralAction.setVisibility(View.VISIBLE);
        negativeAction.setVisibility(View.VISIBLE);
        checkPasswordMatch();
    }

    /**
     * Nothing to release here; the dialog is closed through dismiss() in the handlers.
     */
    @Override
    public void close() {

    }

    /**
     * Compares the confirm field with the new-password field; on a match it clears the hint and
     * enables OK, otherwise it shows the mismatch text and greys OK.
     */
    private boolean checkPasswordMatch() {
        DialogActionButton positiveAction = DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE);

        if (UtilMethods.equals(confirmPasswordText.getText().toString(), newPasswordText.getText().toString())) {
            passwordConfirm.setText(R.string.empty);
            positiveAction.setEnabled(true);
            positiveAction.updateTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            return true;
        } else {
            passwordConfirm.setText(R.string.confirm_password_mismatch);
            positiveAction.setEnabled(false);
            positiveAction.updateTextColor(ContextCompat.getColor(getContext(), R.color.gray));
            return false;
        }
    }

    /**
     * Accepts the entered text only if it is non-empty and its hashPassword result equals the
     * stored passwordHash; the hint text and the button state are set in both cases.
     */
    private boolean checkOldPassword() {
        DialogActionButton positiveAction = DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE);

        String oldPassText = oldPasswordText.getText().toString();
        if (!oldPassText.isEmpty() && BusinessLogicConfiguration.passwordHash.equals(BusinessLogicConfiguration.hashPassword(oldPassText))) {
            oldPasswordSuggestion.setText(getString(R.string.entered_password_matches_current));
            positiveAction.setEnabled(true);
            positiveAction.updateTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            return true;
        } else {
            oldPasswordSuggestion.setText(getString(R.string.entered_password_doesnt_match_current));
            positiveAction.setEnabled(false);
            positiveAction.updateTextColor(ContextCompat.getColor(getContext(), R.color.gray));
            return false;
        }
    }

    private boolean checkPasswordStrength() {
        DialogActionButton positiveAction = DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE);

        // Words passed as user inputs are treated by zxcvbn as guessable, so a password containing
        // this fixed word scores lower.
        List<String> userInfo = new ArrayList<>();
        userInfo.add("ralvirex");

        Zxcvbn zxcvbn = new Zxcvbn();
        Strength zStrength = zxcvbn.measure(newPasswordText.getText().toString(), userInfo);

        // zxcvbn scores run from 0 to 4, and this step needs at least 3.
        int score = zStrength.getScore();

        boolean passwordHasntBeenChanged = UtilMethods.equals(newPasswordText.getText().toString(), oldPasswordText.getText().toString());

        // Reusing the old password forces the score to 0, so a text that zxcvbn rates 4 still
        // fails if it equals the old password.
        if (passwordHasntBeenChanged) {
            score = 0;
        }

        if (score < 3) {
            positiveAction.setEnabled(false);
            positiveAction.updateTextColor(ContextCompat.getColor(getContext(), R.color.gray));
            if (passwordHasntBeenChanged) {
                newPasswordSuggestion.setText(R.string.no_match_password);
            } else if (zStrength.getFeedback().getWarning().isEmpty()) {
                newPasswordSuggestion.setText(String.format("%s", TextUtils.join(" ", zStrength.getFeedback().getSuggestions())));
            } else {
                newPasswordSuggestion.setText(String.format("%s\n%s", zStrength.getFeedback().getWarning(), TextUtils.join(" ", zStrength.getFeedback().getSuggestions())));
            }
            return false;
        } else {
            // A score of 3 shows the good text, 4 the excellent text.
            newPasswordSuggestion.setText(score == 3 ? R.string.good_password : R.string.excellent_password);
            positiveAction.setEnabled(true);
            positiveAction.updateTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            return true;
        }
    }

    /**
     * The back key acts like the Back button and is consumed, so it closes the dialog only from
     * oldPass.
     */
    @Override
    public boolean onBackPressed() {
        handlePassStageTransition();
        return true;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
    }
}
