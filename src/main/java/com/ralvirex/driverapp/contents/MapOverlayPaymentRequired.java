/*
 * Shows the fare still to be collected for the current job as read-only text, together with the
 * booking id and buttons for choosing how the passenger pays. update() does nothing unless a
 * payment is required; otherwise it rebuilds the payment buttons from driver settings, the payment
 * subject and the status, and refills the fare field. Picking SMS link sets the pay-by-link-at-end
 * flag in Connection and shows a fresh QR code, while cash, card reader and Lynk Pay clear that
 * flag and highlight the cash button.
 */
package com.ralvirex.driverapp.contents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.cardview.widget.CardView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.PayByLinkController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.TaxiStateController;
import com.ralvirex.driverapp.services.GetLynkPayToken;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.DecimalEditText;
import com.ralvirex.driverapp.view.QrCodeViewHandler;
import com.ralvirex.driverservice.RalvirexJob;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mikepenz.iconics.view.IconicsTextView;

import java.util.ArrayList;
import java.util.List;

public class MapOverlayPaymentRequired extends OverlayFragment implements PayByLinkController.CancelListener {
	private View rootView;
	private DecimalEditText etFare;
	private TextView tvFare;
	/**
	 * Index into the chooser dialog's list, reset to 0 whenever the dialog opens or is confirmed.
	 */
	private int whichPaymentMethod;
	private CardView payByCardButton;
	private CardView payByCashButton;
	private TextView payByTypeLabel;

	/**
	 * Bound to the view lifecycle in onCreateView and used only when SMS link is picked.
	 */
	QrCodeViewHandler qrCodeViewHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_map_overlay_payment_required, container, false);
		tvFare = rootView.findViewById(R.id.tvFare);
		etFare = rootView.findViewById(R.id.etFare);
		// Runs after rootView and the fare views are set, since update() skips its work while
		// rootView is null.
		update();
		qrCodeViewHandler = new QrCodeViewHandler((ViewGroup) rootView);
		getViewLifecycleOwner().getLifecycle().addObserver(qrCodeViewHandler);
		setUpBookingId(JobController.getJob());
		return rootView;
	}

	/**
	 * With no job, the booking id row is left as inflated.
	 */
	private void setUpBookingId(RalvirexJob jobData) {
		if (jobData != null) {

			IconicsTextView buttonCopyBookingId = rootView.findViewById(R.id.booking_id_copy);

			TextView textViewBookingId = rootView.findViewById(R.id.booking_id_text);
			textViewBookingId.setText(String.valueOf(JobController.getJob().BookingID));

			// The copy reads the job again at click time, so it copies whatever booking id is
			// current then.
			buttonCopyBookingId.setOnClickListener(v -> UtilMethods.addToClipboard(getString(R.string.copy_label), String.valueOf(JobController.getJob().BookingID)));
		}
	}

	/**
	 * Sets up the card and cash payment buttons for the current job.
	 */
	private void payByLinkSetUp() {
		payByCardButton = rootView.findViewById(R.id.pay_by_card_link_button);
		payByCashButton = rootView.findViewById(R.id.pay_by_cash_button);

		payByTypeLabel = rootView.findViewById(R.id.pay_by_type_label);
		// Hidden here, but the switchPaymentType call just after makes it visible again, showing
		// cash.
		payByTypeLabel.setVisibility(View.GONE);
		switchPaymentType(payByCashButton, rootView.findViewById(R.id.pay_by_cash_image), R.string.cash);

		// Pay by cash is default at end of ride
		Connection.setPayByLinkAtEnd(false);

		// SMS link also needs a PaymentRequired above zero; card reader depends only on the
		// payment subject, and Lynk Pay only on the driver setting.
		boolean hasPaymentRequired = StatusController.getStatus().PaymentRequired > 0;
		boolean payByLynkEnabledForJob = ApiConfiguration.getDriverSettings().canPayByLink() && hasPaymentRequired;
		boolean payByCardConfigured = DataStore.getPaymentSubject().isPaymentAllowed();
		boolean showAll = ApiConfiguration.getDriverSettings().canPayByLynkPay();
		switchPaymentType(payByCashButton, rootView.findViewById(R.id.pay_by_cash_image), R.string.cash);

		// The card button shows if any method applies; with none it is gone, so the card-only
		// listener below cannot be clicked.
		if (payByLynkEnabledForJob || payByCardConfigured || showAll) {
			payByCardButton.setVisibility(View.VISIBLE);
		} else {
			payByCardButton.setVisibility(View.GONE);
		}

		List<String> paymentMethodLabels = new ArrayList<>();
		List<View.OnClickListener> clickListener = new ArrayList<>();

		// A chooser appears when two or more methods apply. paymentMethodLabels and clickListener must stay
		// index-aligned, because the dialog's choice indexes clickListener.
		if ((payByLynkEnabledForJob && payByCardConfigured)
				|| ((payByLynkEnabledForJob || payByCardConfigured) && showAll)) { // Choose which payment method

			// For example, with Lynk Pay allowed, card reader configured and SMS link off, the
			// list is card reader then Lynk Pay, so choice 1 calls payByLynkPay.
			if (showAll) {
				if (payByCardConfigured) {
					paymentMethodLabels.add(getString(R.string.payment_card_reader));
					clickListener.add(view -> payByCard());
				}
				if (payByLynkEnabledForJob) {
					paymentMethodLabels.add(getString(R.string.sms_link));
					clickListener.add(view -> payByLink());
				}
				paymentMethodLabels.add(getString(R.string.lynk_pay));
				clickListener.add(view -> payByLynkPay());

			} else {
				// Reached only when SMS link and card reader both apply without Lynk Pay.
				paymentMethodLabels.add(getString(R.string.payment_card_reader));
				paymentMethodLabels.add(getString(R.string.sms_link));

				clickListener.add(view -> payByCard());
				clickListener.add(view -> payByLink());
			}

			final CharSequence[] multiList = paymentMethodLabels.toArray(new CharSequence[0]);

			payByCardButton.setOnClickListener(view -> {
				// The dialog always opens with the first item checked
				whichPaymentMethod = 0;
				new MaterialAlertDialogBuilder(requireContext())
					.setTitle(R.string.pick_card_payment_type)
					.setSingleChoiceItems(multiList, 0, (dialog, which) -> {
						whichPaymentMethod = which;
					})
					.setPositiveButton(getString(R.string.confirm), (dialog, which) -> {
						dialog.dismiss();
						// These listeners ignore their view argument, so null is passed.
						clickListener.get(whichPaymentMethod).onClick(null);
						whichPaymentMethod = 0;
					})
					.show();
			});

		} else if (showAll) { // Only Lynk
			payByCardButton.setOnClickListener(view -> {
				payByLynkPay();
			});
		} else if (payByLynkEnabledForJob) { // Only sms
			payByCardButton.setOnClickListener(view -> {
				payByLink();
			});
		} else { // Only card
			payByCardButton.setOnClickListener(view -> {
				payByCard();
			});
		}

		payByCashButton.setOnClickListener(view -> {
			payByCash();
		});
	}

	private void payByCash() {
		updatePayByLink(false);
	}

	/**
	 * Selects pay by link and shows a fresh QR code
	 */
	private void payByLink() {
		// The card button takes the highlight with the link image, since SMS link is offered
		// through it.
		switchPaymentType(payByCardButton, rootView.findViewById(R.id.pay_by_link_image), R.string.sms_link);
		updatePayByLink(true);
	}

	/**
	 * Clears the link flag and highlights cash before opening the activity's card payment.
	 */
	private void payByCard() {
		updatePayByLink(false);
		getMainActivity().showCardPayment();
	}

	/**
	 * Clears the link flag and highlights cash before requesting a passenger Lynk Pay token
	 * through the activity.
	 */
	private void payByLynkPay() {
		updatePayByLink(false);
		getMainActivity().getLynkPayToken(GetLynkPayToken.LynkPayType.Passenger);
	}

	/**
	 * Every non-link choice clears the flag, so the end of the ride falls back to the cash path,
	 * and the cash button is highlighted again. The text is refreshed either way.
	 */
	private void updatePayByLink(boolean state) {
		if (Connection.getPayByLinkAtEnd() != state) {
			Connection.setPayByLinkAtEnd(state);
		}
		TaxiStateController.updateText();
		if (state)
			qrCodeViewHandler.showFreshQrCode();
		else
			switchPaymentType(payByCashButton, rootView.findViewById(R.id.pay_by_cash_image), R.string.cash);
	}

	/**
	 * Highlights visual aids to reflect chosen payment type
	 */
	private void switchPaymentType(CardView newSelectedButton, ImageView highlightImage, @StringRes int stringId) {
		// Both buttons and both images are reset to the unselected colours first, so exactly one
		// button ends up highlighted.
		payByCardButton.setCardBackgroundColor(getResources().getColor(R.color.white));
		payByCashButton.setCardBackgroundColor(getResources().getColor(R.color.white));
		((ImageView) rootView.findViewById(R.id.pay_by_link_image)).setColorFilter(getResources().getColor(R.color.black));
		((ImageView) rootView.findViewById(R.id.pay_by_cash_image)).setColorFilter(getResources().getColor(R.color.black));

		payByTypeLabel.setVisibility(View.VISIBLE);
		payByTypeLabel.setText(getResources().getString(stringId));

		newSelectedButton.setCardBackgroundColor(getResources().getColor(R.color.pay_by_button_selected));
		highlightImage.setColorFilter(getResources().getColor(R.color.white));
	}

	@Override
	public void update() {
		// With no payment required, the views keep their previous state.
		if (!StatusController.paymentRequired()) {
			return;
		}
		if (rootView != null) {
			// Rebuilding the buttons also sets the link flag back to false, so each update
			// discards an SMS-link choice.
			payByLinkSetUp();
			tvFare.setVisibility(View.VISIBLE);
			tvFare.setText(R.string.payment_required);
			etFare.setVisibility(View.VISIBLE);
			// The amount comes from the status's PaymentRequired; it is shown as text and then
			// locked.
			etFare.init(8, LocaleConfig.currencyDecimalPlacesValue,
				false, String.valueOf(StatusController.getStatus().PaymentRequired));
			etFare.setReadOnly();
		}
	}

	@Override
	public void onCancel() {
		// Re-running update() after a pay-by-link cancel restores the default cash selection.
		update();
	}
}
