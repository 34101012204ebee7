/*
 * Asks the driver to confirm a "no job" action for a stage number passed in as an argument, and on
 * Yes hands that number to MainActivity.sendNoJob. The message text depends on how many pickup
 * stages the current job has, so drivers with more than one pickup see the multi-job wording.
 */
package com.ralvirex.driverapp.interrupt;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverservice.RalvirexJob;

import java.util.List;

public class NoJobConfirmationInterrupt extends BaseInterrupt {
    public static NoJobConfirmationInterrupt newInstance(int stage) {
        final Bundle args = new Bundle();
        args.putInt("STAGE", stage);
        final NoJobConfirmationInterrupt interrupt = new NoJobConfirmationInterrupt();
        interrupt.setArguments(args);
        return interrupt;
    }

    /**
     * Read from the arguments in onCreateDialog and used later by the Yes callback.
     */
    private int selectedStage;

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        selectedStage = getArguments().getInt("STAGE");
        final View mMessageView = LayoutInflater.from(getContext()).inflate(R.layout.message_content, null, false);
        final TextView messageText = mMessageView.findViewById(R.id.messageText);

        // Counts PICKUP stages; for example, two PICKUP stages and one of another type give 2 and
        // the multi-job text, while a null list gives 0 and the single-job text.
        int pickupCount = 0;
        final List<RalvirexJob.Stage> jobsStages = JobController.getJobStages();
        if (jobsStages != null)
            for (RalvirexJob.Stage stage : jobsStages)
                if (stage.Type == RalvirexJob.StageType.PICKUP)
                    pickupCount++;

        if (pickupCount > 1) {

            // instruction to confirm the no job
            messageText.setText(R.string.confirm_no_multi_job);
        } else {

            // instruction to confirm the no job
            messageText.setText(R.string.confirm_no_job);
        }
        
        final MaterialDialog materialDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        materialDialog.title(R.string.confirm_action, null);
        DialogCustomViewExtKt.customView(materialDialog, null, mMessageView, false, false, false, false);

        materialDialog.positiveButton(R.string.yes, null, dialog -> {
            // When the activity has already saved its state the send is skipped, not deferred, and
            // the tap has no effect.
            if (!UtilMethods.isAfterOnSaveInstanceState(getBaseActivity()))
                getMainActivity().sendNoJob(selectedStage);

            return null;
        });

        // Cancel has no callback, so it closes the dialog without sending anything.
        materialDialog.negativeButton(R.string.cancel, null, null);

        setMaterialDialog(materialDialog);
        return materialDialog;
    }

    @Override
    public void close() {}
}
