/*
 * Tells the driver that a reroute is required. The first button calls continueReroute on the main
 * activity, and No only closes. A delayed task dismisses the dialog by itself after
 * DISPLAY_DURATION seconds.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.ralvirex.driverapp.R;

import java.util.concurrent.TimeUnit;

public class RerouteRequiredInterrupt extends BaseInterrupt {
	/**
	 * Created with no Looper argument, so it posts to the Looper of the thread that constructs the
	 * fragment.
	 */
	private Handler handler = new Handler();

	/**
	 * Time in seconds before the dialog closes itself.
	 */
	public static final int DISPLAY_DURATION = 30;

	public static RerouteRequiredInterrupt newInstance() {
		return new RerouteRequiredInterrupt();
	}
	
	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View content = LayoutInflater.from(getContext()).inflate(R.layout.message_content, null, false);
		TextView message = content.findViewById(R.id.messageText);
		message.setText(R.string.reroute_required_message);

		Runnable runnable = () -> {
			// The dialog is only dismissed if it is still visible or resumed.
			// dismissAllowingStateLoss avoids an exception when the state has already been saved.
			if (isVisible() || isResumed()) {
				dismissAllowingStateLoss();
			}
		};
		// 30 seconds converts to a delay of 30000 ms.
		handler.postDelayed(runnable, TimeUnit.SECONDS.toMillis(DISPLAY_DURATION));

		MaterialDialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
		dialog.title(R.string.reroute_required_title, null);
		DialogCustomViewExtKt.customView(dialog, null, content, false, false, false, false);
		dialog.positiveButton(R.string.reroute_required_btn, null, dialog1 -> {getMainActivity().continueReroute(); return null;});
		dialog.negativeButton(R.string.no, null, null);

		setMaterialDialog(dialog);
		return dialog;
	}

	@Override
	public void onDestroyView() {
		// Cancels the pending auto-dismiss so it cannot run after the view is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	@Override
	public void close() {
	}
}
