/*
 * Asks whether to retry printing the receipt and reports the answer through
 * Connection.confirmPrint. Closing the dialog counts as a refusal.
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
import com.ralvirex.driverapp.util.Connection;

public class RetryPrintReceiptInterrupt extends BaseInterrupt {
	public static RetryPrintReceiptInterrupt newInstance() {
		return new RetryPrintReceiptInterrupt();
	}
	
	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View content = LayoutInflater.from(getContext()).inflate(R.layout.message_content, null, false);
		TextView message = content.findViewById(R.id.messageText);
		message.setText(R.string.retry_print_message);

		MaterialDialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
		dialog.title(R.string.retry_print_title, null);
		DialogCustomViewExtKt.customView(dialog, null, content, false, false, false, false);
		// The positive slot carries the "no" label and passes false; the negative slot carries
		// "yes" and passes true. The label, not the slot, decides the value passed.
		dialog.positiveButton(R.string.no, null, dialog1 -> {Connection.confirmPrint(false); return null;});
		dialog.negativeButton(R.string.yes, null, dialog1 -> {Connection.confirmPrint(true); return null;});

		setMaterialDialog(dialog);
		return dialog;
	}

	@Override
	public void close() {
		// Closing reports false, the same as choosing "no".
		Connection.confirmPrint(false);
	}
}
