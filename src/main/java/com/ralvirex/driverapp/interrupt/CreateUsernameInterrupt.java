/*
 * Shows the same email prompt as account creation, but from the main activity, and sends the
 * entered text to changeEmail instead of creating an account. The title, message and positive
 * label depend on Configuration.driverHasAuthorisation, and the field is prefilled only when no
 * authorisation exists. Cancel has no handler and close is empty, so dismissing runs no code of
 * this class.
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

public class CreateUsernameInterrupt extends BaseInterrupt
{
	public static CreateUsernameInterrupt newInstance()
	{
		return new CreateUsernameInterrupt();
	}

	public CreateUsernameInterrupt()
	{
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		MaterialDialog dialog = new MaterialDialog(this.getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());

		// Only the button label differs between the branches; one shared positive handler is
		// attached after them.
		int positiveText;
		String suggestedUsername = "";

		if (Configuration.driverHasAuthorisation)
		{
			dialog.title(null, getString(R.string.change_authorisation_title));
			dialog.message(R.string.change_authorisation_message, null, null);
			positiveText = R.string.send_option;
		}
		else
		{
			String emailAddresses = Configuration.driverDetails.getEmailAddresses();
			String[] emailAddressArray = emailAddresses != null ? emailAddresses.split("([,;])") : null;

			if (emailAddressArray != null && emailAddressArray.length > 0 && !emailAddressArray[0].isEmpty())
			{
				suggestedUsername = emailAddressArray[0].trim();
			}

			dialog.title(null, getString(R.string.create_account_title));
			dialog.message(R.string.create_account_message, null, null);
			positiveText = R.string.create_option;
		}

		dialog.positiveButton(positiveText, null, materialDialog -> {
			EditText editText = DialogInputExtKt.getInputField(materialDialog);
			String username = editText.getText().toString();
			getMainActivity().changeEmail(username);
			return null;
		});

		// A null callback means cancel only closes the dialog.
		dialog.negativeButton(R.string.cancel_option, null, null);

		DialogInputExtKt.input(
				dialog,
				null,
				R.string.input_email_hint,
				suggestedUsername,
				null,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
				null,
				true,
				false,
				null);

		setMaterialDialog(dialog);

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
	}
}
