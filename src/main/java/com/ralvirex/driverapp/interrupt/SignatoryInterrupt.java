/*
 * Asks for the signatory's name before signature capture. For context it shows the job's first
 * pickup time and address, the passenger count and the last destination address. Proceed starts
 * disabled and faded and follows whether the name field has text. Either Proceed or the keyboard's
 * Done action hands the typed name to the main activity's showSigCapture.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.afollestad.materialdialogs.internal.button.DialogActionButton;
import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverservice.RalvirexJob;

import java.util.List;

public class SignatoryInterrupt extends BaseInterrupt {

    public static SignatoryInterrupt newInstance() {
        return new SignatoryInterrupt();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View signatoryContent = LayoutInflater.from(getContext()).inflate(R.layout.signatory_content, null, false);

        // The loop below needs the stage list in job order to pick the first pickup and the last
        // destination.
        List<RalvirexJob.Stage> jobStages = JobController.getJobStages();

        RalvirexJob.Stage begin = null;
        RalvirexJob.Stage end = null;

        // begin is the first PICKUP and end is the last DESTINATION. Stages PICKUP A, PICKUP B,
        // DESTINATION C, DESTINATION D give begin A and end D. Once begin is set, further pickups
        // fall through the DESTINATION test and are skipped.
        for (RalvirexJob.Stage stage : jobStages) {
            if (begin == null && stage.Type == RalvirexJob.StageType.PICKUP) {
                begin = stage;
                continue;
            }

            if (stage.Type == RalvirexJob.StageType.DESTINATION)
                end = stage;
        }

        // With no pickup stage, the time and start address views keep whatever the layout sets.
        if (begin != null) {
            TextView startTimeTextView = signatoryContent.findViewById(R.id.job_pickup_time);
            TextView startAddressTextView = signatoryContent.findViewById(R.id.start_address);
            startTimeTextView.setText(JobController.getStageItemTimeValue(begin, JobController.StageTag.EXPECTED_PICKUP_TIME));
            startAddressTextView.setText(begin.Address);
        }

        // The passenger count is shown whether or not any stages were found.
        int paxCount = JobController.getPassengerCount();
        String passengerCount = String.valueOf(paxCount);
        ((TextView) signatoryContent.findViewById(R.id.passenger_count)).setText(passengerCount);

        if (end != null) {
            TextView endAddressTextView = signatoryContent.findViewById(R.id.end_address);
            endAddressTextView.setText(end.Address);
        }

        EditText edit = signatoryContent.findViewById(R.id.signatory_name);

        final MaterialDialog materialDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        materialDialog.title(R.string.signatory_name_title, null);
        DialogCustomViewExtKt.customView(materialDialog, null, signatoryContent, false, false, false, false);


        // Reads the name when pressed; the button can only be pressed while the field is
        // non-empty.
        materialDialog.positiveButton(R.string.proceed, null, dialog -> {
            MainActivity activity = (MainActivity) getActivity();
            activity.showSigCapture(edit.getText().toString());
            return null;
        });

        materialDialog.negativeButton(R.string.cancel, null, null);

        setMaterialDialog(materialDialog);

        // Fetched after positiveButton has been configured, so the button exists to be disabled.
        DialogActionButton positiveButton = DialogActionExtKt.getActionButton(materialDialog, WhichButton.POSITIVE);

        // The positive button starts disabled
        positiveButton.setEnabled(false);
        // The faded alpha marks the disabled state; afterTextChanged keeps alpha and enabled state
        // in step.
        positiveButton.setAlpha(0.25f);

        edit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                // Any character counts, including only spaces, because the text is not trimmed.
                if (editable.length() > 0) {
                    positiveButton.setEnabled(true);
                    positiveButton.setAlpha(1.0f);
                } else {
                    positiveButton.setEnabled(false);
                    positiveButton.setAlpha(0.25f);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
        });

        edit.setOnEditorActionListener((v, actionId, event) -> {
            // Done with text mirrors Proceed, but calls dismiss() itself because no dialog button
            // was pressed. Returning true consumes the action; with an empty field it returns
            // false and default IME handling runs.
            if (actionId == EditorInfo.IME_ACTION_DONE && edit.length() > 0) {
                MainActivity activity = (MainActivity) getActivity();
                activity.showSigCapture(edit.getText().toString());
                dismiss();
                return true;
            }
            return false;
        });

        return materialDialog;
    }

    @Override
    public void close() {

    }
}
