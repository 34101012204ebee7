/*
 * Shows a dialog where the driver enters a loyalty card number, plus a PIN when
 * Configuration.requireLoyaltyPassword is set, either by typing or by swiping a card through a
 * reader on the audio jack. Every edit is written straight into LoyaltyCardController. OK then
 * sends the values through MainActivity.sendLoyaltyCard, while Cancel or any other dismiss calls
 * reset. Card reading is started and stopped by onAudioJackStateChanged once onResume finds
 * record-audio permission, and stopReading ends it. The dialog puts itself in place of the
 * inherited dismiss listener so that each way of closing stops reading before the saved listener
 * runs.
 */
package com.ralvirex.driverapp.interrupt;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.controllers.AudioJackController;
import com.ralvirex.driverapp.controllers.LoyaltyCardController;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.MagneticCardReader;
import com.ralvirex.driverapp.view.floatingsearchview.util.adapter.TextWatcherAdapter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class LoyaltyCardInterrupt extends BaseInterrupt
		implements
		LoyaltyCardController.Listener,
		AudioJackController.AudioJackListener,
		BaseInterrupt.DismissListener {

	public static LoyaltyCardInterrupt newInstance() {
		return new LoyaltyCardInterrupt();
	}

	/**
	 * Shared by creation, jack events and swipe results; it shows either the read-failure text or,
	 * when manual entry is off and no jack is inserted, the swipe-required warning.
	 */
	private TextView swipeWarning;
	private EditText cardNumberValue;
	/**
	 * Cached text of the swipe-required warning, compared with swipeWarning's current text so that
	 * inserting a jack clears only that warning.
	 */
	private String NONE_MANUAL_SWIPE_WARNING;

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Reset on each creation so that a later dismiss of a new dialog is not mistaken for a
		// button close.
		isDialogDismissed = false;
		// The inherited listener is kept so OK, Cancel and onDismiss can still call it after
		// reading is stopped.
		originalDismiss = dismissListener;
		// intercept the dismiss listener to close jack reading
		dismissListener = this;
		
		final View mMessageView = LayoutInflater.from(getContext()).inflate(R.layout.loyalty_card_content, null, false);
		View layout = mMessageView.findViewById(R.id.pin_layout);
		layout.setVisibility(Configuration.requireLoyaltyPassword ? View.VISIBLE : View.GONE);
		final EditText pinValue = mMessageView.findViewById(R.id.pin_value);
		// Pre-filling from the controller brings back values entered before the dialog was
		// created, because the field watchers below keep them there.
		String loyaltyCardPin = LoyaltyCardController.getLoyaltyCardPin();
		if (loyaltyCardPin != null) {
			pinValue.setText(loyaltyCardPin);
		}

		pinValue.addTextChangedListener(new TextWatcherAdapter() {
			public void afterTextChanged(Editable editable) {
				LoyaltyCardController.setLoyaltyCardPin(pinValue.getText().toString());
			}
		});

		NONE_MANUAL_SWIPE_WARNING = getString(R.string.swipe_loyalty_card_warning);
		boolean canLoyaltyNumberBeManual = ApiConfiguration.getDriverSettings().canLoyaltyNumberBeManual();
		cardNumberValue = mMessageView.findViewById(R.id.card_number_value);
		// With manual numbers disallowed the field is disabled and can be filled only by a swipe
		// through onCardSwiped.
		cardNumberValue.setEnabled(canLoyaltyNumberBeManual);
		String loyaltyCardNumber = LoyaltyCardController.getLoyaltyCardNumber();
		if (loyaltyCardNumber != null) {
			cardNumberValue.setText(loyaltyCardNumber);
			cardNumberValue.setSelection(cardNumberValue.length());
		}
		cardNumberValue.addTextChangedListener(new TextWatcherAdapter() {
			public void afterTextChanged(Editable editable) {
				LoyaltyCardController.setLoyaltyCardNumber(cardNumberValue.getText().toString());
			}
		});

		swipeWarning = mMessageView.findViewById(R.id.swipe_warning);

		// Boolean.FALSE.equals treats a null result like true, so the failure text appears only
		// for a recorded failed read.
		if (Boolean.FALSE.equals(LoyaltyCardController.isCardSwipeSuccess())) {
			swipeWarning.setText(R.string.failed_read_loyalty_card);
			swipeWarning.setVisibility(View.VISIBLE);
		} else {
			swipeWarning.setVisibility(View.GONE);
		}

		// The title starts as the manual-entry text, and onAudioJackStateChanged replaces it once
		// the jack state is known.
		final MaterialDialog materialDialog = new MaterialDialog(requireActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
		materialDialog.title(R.string.enter_loyalty_card_without_swipe, null);
		DialogCustomViewExtKt.customView(materialDialog, null, mMessageView, false, false, false, false);

		materialDialog.positiveButton(R.string.ok, null, new Function1<MaterialDialog, Unit>() {
			@Override
			public Unit invoke(MaterialDialog dialog) {
				// Set first so that onDismiss, if it runs for this close, skips its reset and does
				// not call originalDismiss a second time.
				isDialogDismissed = true;
				stopReading();
				// Unlike Cancel there is no reset here, so sendLoyaltyCard finds the entered
				// values still in the controller.
				getMainActivity().sendLoyaltyCard();

				if (originalDismiss != null) {
					originalDismiss.onDismiss();
				}
				return null;
			}
		});

		materialDialog.negativeButton(R.string.cancel, null, new Function1<MaterialDialog, Unit>() {
			@Override
			public Unit invoke(MaterialDialog dialog) {
				isDialogDismissed = true;
				stopReading();
				// Cancel discards the values the controller holds, so they are not pre-filled next
				// time.
				LoyaltyCardController.reset();

				if (originalDismiss != null) {
					originalDismiss.onDismiss();
				}
				return null;
			}
		});

		setMaterialDialog(materialDialog);

		// need to ask for permission to record audio so the card reader on the audio jack can be used
		if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			// The answer goes to the activity under APP_PERMISSION_MICROPHONE; reading begins only
			// on a later onResume that finds the permission granted.
			ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, MainActivity.APP_PERMISSION_MICROPHONE);
		}

		return materialDialog;
	}

	private boolean isDialogDismissed;
	private DismissListener originalDismiss;

	@Override
	public void onDismiss() {
		// if dialog dismiss is called and not from onClick event
		if (!isDialogDismissed) {
			stopReading();
			// Any other close counts as a cancel, so it discards the entered values just as the
			// Cancel button does.
			LoyaltyCardController.reset();

			if (originalDismiss != null) {
				originalDismiss.onDismiss();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// With the permission held, calling onAudioJackStateChanged with the current jack state
		// sets the title, warning and reader right away instead of waiting for a change event.
		if (!(ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
			AudioJackController.attach(this);
			onAudioJackStateChanged(AudioJackController.isInserted());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Reading stops whenever the dialog leaves the foreground, and onResume starts it again.
		stopReading();
	}

	private void stopReading() {
		// dismiss card reading on dialog close
		MagneticCardReader.stopMonitoring();
		
		// Called from pause, both buttons, onDismiss and hidden-dialog jack events, so it can run
		// more than once for one dialog.
		AudioJackController.detach(this);
		LoyaltyCardController.remove(this);
	}

	@Override
	public void onAudioJackStateChanged(boolean inserted) {
		// Events that arrive while the dialog is not showing only stop reading.
		if (getMaterialDialog().isShowing()) {

			boolean canLoyaltyNumberBeManual = ApiConfiguration.getDriverSettings().canLoyaltyNumberBeManual();

			// Manual entry disallowed gives swipe_loyalty_card; allowed with a jack inserted or
			// printer swipe support gives enter_loyalty_card; allowed with neither keeps
			// enter_loyalty_card_without_swipe.
			int title = R.string.enter_loyalty_card_without_swipe;
			if (!canLoyaltyNumberBeManual) {
				title = R.string.swipe_loyalty_card;
			} else if (Configuration.printerSupportsSwipe || inserted) {
				title = R.string.enter_loyalty_card;
			}
			
			getMaterialDialog().title(title, null);

			if (inserted) {
				// Only the swipe-required warning is cleared, so a read-failure message from
				// onCardSwiped stays visible.
				if (!canLoyaltyNumberBeManual && swipeWarning.getText().toString().equals(NONE_MANUAL_SWIPE_WARNING)) {
					swipeWarning.setText("");
					swipeWarning.setVisibility(View.GONE);
				}

				// Swipe results reach onCardSwiped only while this dialog is attached here.
				LoyaltyCardController.attach(this);
				MagneticCardReader.startMonitoring();

			} else {
				// With no jack and manual entry off the number cannot be entered at all, so the
				// swipe warning is shown.
				if (!canLoyaltyNumberBeManual) {
					swipeWarning.setText(R.string.swipe_loyalty_card_warning);
					swipeWarning.setVisibility(View.VISIBLE);
				}

				LoyaltyCardController.remove(this);
				MagneticCardReader.stopMonitoring();
			}
		} else {

			stopReading();
		}
	}

	@Override
	public void close() {}

	@Override
	public void onCardSwiped(boolean success) {
		if (success) {
			swipeWarning.setVisibility(View.GONE);
			// The controller already holds the read number; setting it here also fires the field's
			// watcher, which writes the same value back.
			cardNumberValue.setText(LoyaltyCardController.getLoyaltyCardNumber());
			cardNumberValue.setSelection(cardNumberValue.length());
		} else {
			swipeWarning.setText(R.string.failed_read_loyalty_card);
			swipeWarning.setVisibility(View.VISIBLE);
		}
	}
}
