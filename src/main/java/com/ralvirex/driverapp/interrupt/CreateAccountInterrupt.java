/*
 * Builds the email prompt that the splash activity shows before the main app starts, either to
 * create an account or, when the driver already has authorisation, to change it. The email passed
 * to newInstance travels in the fragment arguments and is read back in onCreateDialog, where it
 * may become the prefilled input. Both positive buttons hand the typed text to the splash
 * activity's createAccount. Startup resumes through continueStartMainApp in two ways: the cancel
 * button passes false and close passes true.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.input.DialogInputExtKt;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.util.Configuration;

public class CreateAccountInterrupt extends BaseInterrupt
{
	public static CreateAccountInterrupt newInstance(String email)
	{
		CreateAccountInterrupt fragment = new CreateAccountInterrupt();
		Bundle args = new Bundle();
		args.putString("email", email);
		fragment.setArguments(args);
		return fragment;
	}

	public CreateAccountInterrupt()
	{
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String email = getArguments().getString("email");
		String suggestedEmail = "";

		MaterialDialog dialog = new MaterialDialog(this.getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());

		// With authorisation the prefill stays empty and the email argument is ignored.
		if (Configuration.driverHasAuthorisation)
		{
			dialog.title(null, getString(R.string.change_authorisation_title));
			dialog.message(R.string.change_authorisation_message, null, null);
			dialog.positiveButton(R.string.send_option, null, materialDialog -> {
				EditText editText = DialogInputExtKt.getInputField(materialDialog);
				String enteredEmail = editText.getText().toString();
				getSplashActivity().createAccount(enteredEmail);
				return null;
			});
		}
		else
		{
			if (email != null && !email.trim().isEmpty())
			{
				suggestedEmail = email.trim();
			}
			else
			{
				String emailAddresses = Configuration.driverDetails.getEmailAddresses();
				String[] emailAddressArray = emailAddresses != null ? emailAddresses.split("([,;])") : null;

				if (emailAddressArray != null && emailAddressArray.length > 0 && !emailAddressArray[0].isEmpty())
				{
					suggestedEmail = emailAddressArray[0].trim();
				}
			}

			dialog.title(null, getString(R.string.create_account_title));
			dialog.message(R.string.create_account_message, null, null);
			dialog.positiveButton(R.string.create_option, null, materialDialog -> {
				EditText editText = DialogInputExtKt.getInputField(materialDialog);
				String enteredEmail = editText.getText().toString();
				getSplashActivity().createAccount(enteredEmail);
				return null;
			});
		}

		dialog.negativeButton(R.string.cancel_option, null, materialDialog -> {
			getSplashActivity().continueStartMainApp(false);
			return null;
		});

		// Positional arguments: hint resource, prefill, email keyboard type, then
		// wait-for-positive-button true and allow-empty false, so the positive button cannot
		// submit an empty field.
		DialogInputExtKt.input(
				dialog,
				null,
				R.string.input_email_hint,
				suggestedEmail,
				null,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
				null,
				true,
				false,
				null);

		setMaterialDialog(dialog, false);

		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
	}

	@Override
	public void close()
	{
		getSplashActivity().continueStartMainApp(true);
	}
}
