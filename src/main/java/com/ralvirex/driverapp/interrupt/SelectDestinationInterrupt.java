/*
 * Shows an informational message asking the driver to select a destination. Its single OK button
 * only closes it, and close() does nothing.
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

public class SelectDestinationInterrupt extends BaseInterrupt {
	public static SelectDestinationInterrupt newInstance() {
		return new SelectDestinationInterrupt();
	}
	
	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View content = LayoutInflater.from(getContext()).inflate(R.layout.message_content, null, false);
		TextView message = content.findViewById(R.id.messageText);
		message.setText(R.string.select_destination_message);

		MaterialDialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
		dialog.title(R.string.select_destination, null);
		DialogCustomViewExtKt.customView(dialog, null, content, false, false, false, false);
		// With no callback, pressing OK only triggers the library's default dismissal.
		dialog.positiveButton(R.string.ok, null, null);

		setMaterialDialog(dialog);
		return dialog;
	}

	@Override
	public void close() {
	}
}
