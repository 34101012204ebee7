/*
 * Shows a message dialog whose title, body and button labels come either as string resources or as
 * literal strings. The static factories pack these into the fragment arguments, and onCreateDialog
 * unpacks them. The click handler is kept in a field rather than in the arguments, and it receives
 * positive, negative or dismiss calls. isActioned records whether a button press reached the
 * handler; it is saved with the instance state and read back on creation. Single-button instances
 * carry PARAM_IS_SINGLE and get no negative button.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.interfaces.DialogClickHandling;

public class CustomMessageInterrupt extends BaseInterrupt
{
	/**
	 * Each text has a pair of keys: the plain key holds a literal string and the matching _VALUE
	 * key holds a resource id.
	 */
	public static final String PARAM_TITLE = "title";
	public static final String PARAM_TITLE_VALUE = "titleValue";
	public static final String PARAM_MESSAGE = "message";
	public static final String PARAM_MESSAGE_VALUE = "messageValue";
	public static final String PARAM_OK_TEXT = "okText";
	public static final String PARAM_OK_TEXT_VALUE = "okTextValue";
	public static final String PARAM_CANCEL_TEXT = "cancelText";
	public static final String PARAM_CANCEL_TEXT_VALUE = "cancelTextValue";
	public static final String PARAM_IS_SINGLE = "isSingle";
	public static final String PARAM_IS_ACTIONED = "is_actioned";
	private MaterialDialog dialog;
	private DialogClickHandling onClick;
	private int titleValue;
	private String title;
	private int messageValue;
	private String message;
	private int okTextValue;
	private String okText;
	private int cancelTextValue;
	private String cancelText;
	/**
	 * True once a button has passed its press to the handler; while true, the dismiss listener
	 * skips onDismiss.
	 */
	private boolean isActioned;

	public static CustomMessageInterrupt newInstance(int title, int message, DialogClickHandling onClick)
	{
		Bundle args = new Bundle();
		args.putInt(PARAM_TITLE_VALUE, title);
		args.putInt(PARAM_MESSAGE_VALUE, message);

		CustomMessageInterrupt fragment = new CustomMessageInterrupt();
		fragment.setArguments(args);
		fragment.onClick = onClick;

		return fragment;
	}

	/**
	 * A value of -1 or lower means "not supplied" and leaves that key unset, so onCreateDialog
	 * falls back to R.string.ok or R.string.cancel.
	 */
	public static CustomMessageInterrupt newInstance(int title, int message, int okButtonText, int cancelButtonText, DialogClickHandling onClick)
	{
		CustomMessageInterrupt result = CustomMessageInterrupt.newInstance(title, message, onClick);

		Bundle args = result.getArguments();

		if (okButtonText > -1)
		{
			args.putInt(PARAM_OK_TEXT_VALUE, okButtonText);
		}

		if (cancelButtonText > -1)
		{
			args.putInt(PARAM_CANCEL_TEXT_VALUE, cancelButtonText);
		}

		return result;
	}


	public static CustomMessageInterrupt newInstance(String title, String message, DialogClickHandling onClick)
	{
		Bundle args = new Bundle();
		args.putString(PARAM_TITLE, title);
		args.putString(PARAM_MESSAGE, message);

		CustomMessageInterrupt fragment = new CustomMessageInterrupt();
		fragment.setArguments(args);
		fragment.onClick = onClick;

		return fragment;
	}

	/**
	 * A null label leaves the key unset; an empty string is still stored and becomes an empty
	 * button label.
	 */
	public static CustomMessageInterrupt newInstance(String title, String message, String okButtonText, String cancelButtonText, DialogClickHandling onClick)
	{
		CustomMessageInterrupt result = CustomMessageInterrupt.newInstance(title, message, onClick);

		Bundle args = result.getArguments();

		if (okButtonText != null)
		{
			args.putString(PARAM_OK_TEXT, okButtonText);
		}

		if (cancelButtonText != null)
		{
			args.putString(PARAM_CANCEL_TEXT, cancelButtonText);
		}

		return result;
	}

	public static CustomMessageInterrupt newSingleButtonInstance(int title, int message, DialogClickHandling onClick)
	{
		return newSingleButtonInstance(title, message, -1, onClick);
	}


	/**
	 * A label of -1 or lower, as passed by the three-argument overload, becomes R.string.close.
	 */
	public static CustomMessageInterrupt newSingleButtonInstance(int title, int message, int okButtonText, DialogClickHandling onClick)
	{
		if (okButtonText <= -1)
		{
			okButtonText = R.string.close;
		}

		CustomMessageInterrupt result = CustomMessageInterrupt.newInstance(title, message, onClick);

		Bundle args = result.getArguments();
		args.putBoolean(PARAM_IS_SINGLE, true);
		args.putInt(PARAM_OK_TEXT_VALUE, okButtonText);

		return result;
	}

	public static CustomMessageInterrupt newSingleButtonInstance(String title, String message, DialogClickHandling onClick)
	{
		return newSingleButtonInstance(title, message, null, onClick);
	}

	/**
	 * Unlike the four-argument string overload, a null or empty label here falls back to the
	 * R.string.close resource.
	 */
	public static CustomMessageInterrupt newSingleButtonInstance(String title, String message, String okButtonText, DialogClickHandling onClick)
	{
		CustomMessageInterrupt result = CustomMessageInterrupt.newInstance(title, message, onClick);

		Bundle args = result.getArguments();
		args.putBoolean(PARAM_IS_SINGLE, true);

		if (okButtonText != null && !okButtonText.isEmpty())
		{
			args.putString(PARAM_OK_TEXT, okButtonText);
		}
		else
		{
			args.putInt(PARAM_OK_TEXT_VALUE, R.string.close);
		}

		return result;
	}

	public CustomMessageInterrupt()
	{
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		View view = layoutInflater.inflate(R.layout.message_content, null, false);
		// A fresh dialog starts with the flag false; a recreated one takes the flag from
		// onSaveInstanceState.
		isActioned = savedInstanceState != null && savedInstanceState.getBoolean(PARAM_IS_ACTIONED, false);

		Bundle args = this.getArguments();

		messageValue = args.getInt(PARAM_MESSAGE_VALUE);
		message = args.getString(PARAM_MESSAGE);

		TextView messageText = view.findViewById(R.id.messageText);

		// getInt returns 0 when the key is absent, so the string overloads fall through to the
		// literal text; a resource id from the int overloads wins.
		if (messageValue > 0)
		{
			messageText.setText(messageValue);
		}
		else
		{
			messageText.setText(message);
		}

		dialog = new MaterialDialog(this.getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());

		titleValue = args.getInt(PARAM_TITLE_VALUE);
		title = args.getString(PARAM_TITLE);

		// Same precedence as the message; with neither key set the dialog has no title.
		if (titleValue > 0)
		{
			dialog.title(titleValue, null);
		}
		else if (title != null)
		{
			dialog.title(null, title);
		}

		DialogCustomViewExtKt.customView(dialog, null, view, false, false, false, false);

		// A literal label takes precedence over the resource id, which defaults to R.string.ok
		// when absent.
		okTextValue = args.getInt(PARAM_OK_TEXT_VALUE, R.string.ok);
		okText = args.getString(PARAM_OK_TEXT);

		if (okText != null)
		{
			dialog.positiveButton(null, okText, materialDialog -> {
				if (onClick != null)
				{
					// Set before calling the handler so that the dismissal following the press
					// does not also reach onDismiss.
					isActioned = true;
					onClick.onPositiveClick(dialog);
				}
				return null;
			});
		}
		else
		{
			dialog.positiveButton(okTextValue, null, materialDialog -> {
				if (onClick != null)
				{
					isActioned = true;
					onClick.onPositiveClick(dialog);
				}
				return null;
			});
		}

		boolean isSingle = args.getBoolean(PARAM_IS_SINGLE, false);

		if (!isSingle)
		{
			// Same precedence for the cancel label, defaulting to R.string.cancel.
			cancelTextValue = args.getInt(PARAM_CANCEL_TEXT_VALUE, R.string.cancel);
			cancelText = args.getString(PARAM_CANCEL_TEXT);

			if (cancelText != null)
			{
				dialog.negativeButton(null, cancelText, materialDialog -> {
					if (onClick != null)
					{
						isActioned = true;
						onClick.onNegativeClick(dialog);
					}
					return null;
				});
			}
			else
			{
				dialog.negativeButton(cancelTextValue, null, materialDialog -> {
					if (onClick != null)
					{
						isActioned = true;
						onClick.onNegativeClick(dialog);
					}
					return null;
				});
			}
		}

		//Report a dismissal without a button press to the handler, then release it
		if (onClick != null)
		{
			// Installed only when a handler exists; the flag is read at dismissal time, so presses
			// made after creation still count.
			setOnDismissListener(() -> {
				if (!isActioned && onClick != null)
				{
					onClick.onDismiss(dialog);
				}
				onClick = null;
			});
		}

		setMaterialDialog(dialog);

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(PARAM_IS_ACTIONED, isActioned);
	}

	@Override
	public void close()
	{
	}
}
