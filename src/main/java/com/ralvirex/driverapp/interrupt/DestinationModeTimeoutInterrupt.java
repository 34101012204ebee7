/*
 * Shows a custom layout after destination mode times out, with its two buttons wired in
 * onCreateDialog rather than through the class's own onClick. Close only dismisses the dialog.
 * Stay online first calls endDestinationMode(false) on the main activity and then dismisses.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.ralvirex.driverapp.R;

public class DestinationModeTimeoutInterrupt extends BaseInterrupt implements View.OnClickListener
{
	public static DestinationModeTimeoutInterrupt newInstance()
	{
		return new DestinationModeTimeoutInterrupt();
	}

	public DestinationModeTimeoutInterrupt()
	{
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		// Inflated without a parent; the view is attached as the dialog's custom view further
		// down.
		View view = layoutInflater.inflate(R.layout.destination_mode_timeout_content, null, false);

		view.findViewById(R.id.close).setOnClickListener(
				v -> this.dismiss());

		view.findViewById(R.id.stay_online).setOnClickListener(
				v -> {
					getMainActivity().endDestinationMode(false);
					this.dismiss();
				});

		MaterialDialog dialog = new MaterialDialog(this.getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
		DialogCustomViewExtKt.customView(dialog, null, view, false, false, false, false);

		setMaterialDialog(dialog);

		return dialog;
	}

	@Override
	public void onClick(View v)
	{
		// Not used
	}

	@Override
	public void close()
	{
	}
}
