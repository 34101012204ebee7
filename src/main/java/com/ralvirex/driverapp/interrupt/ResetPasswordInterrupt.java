/*
 * Asks whether to reset the authorisation. The positive option calls resetPassword on the main
 * activity, and the negative option only closes the dialog.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ralvirex.driverapp.R;

public class ResetPasswordInterrupt extends BaseInterrupt {
	public static ResetPasswordInterrupt newInstance() {
		return new ResetPasswordInterrupt();
	}
	
	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		MaterialDialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());

		dialog.title(R.string.reset_authorisation_title, null);
		dialog.message(R.string.reset_authorisation_message, null, null);
		dialog.positiveButton(R.string.reset_password_option, null, dialog1 -> {getMainActivity().resetPassword(); return null;});
		dialog.negativeButton(R.string.cancel_option, null, null);

		setMaterialDialog(dialog);
		return dialog;
	}

	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		super.onCancel(dialog);
	}

	/**
	 * Closing requires no cleanup.
	 */
	@Override
	public void close() {
	}
}
