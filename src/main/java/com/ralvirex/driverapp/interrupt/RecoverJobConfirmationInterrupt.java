/*
 * Asks the driver to confirm recovering a job. Yes calls recoverJob on the main activity, and
 * Cancel only closes the dialog.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.util.UtilMethods;

public class RecoverJobConfirmationInterrupt extends BaseInterrupt {
	public static RecoverJobConfirmationInterrupt newInstance() {
		return new RecoverJobConfirmationInterrupt();
	}
	
	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View content = LayoutInflater.from(getContext()).inflate(R.layout.message_content, null, false);
		TextView message = content.findViewById(R.id.messageText);
		message.setText(R.string.confirm_recover_job);

		MaterialDialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
		dialog.title(R.string.confirm_action, null);
		DialogCustomViewExtKt.customView(dialog, null, content, false, false, false, false);
		// recoverJob is skipped once the activity has saved its instance state, as reported by
		// UtilMethods.isAfterOnSaveInstanceState.
		dialog.positiveButton(R.string.yes, null, dialog1 -> {if (!UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())) getMainActivity().recoverJob(); return null;});
		// A null callback leaves Cancel with only the library's default behaviour of closing the
		// dialog.
		dialog.negativeButton(R.string.cancel, null, null);

		setMaterialDialog(dialog);
		return dialog;
	}

	@Override
	public void close() {
	}
}
