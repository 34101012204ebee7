/*
 * Runs the end-of-trip payment panel over the map: it shows the fare details, lets the driver
 * enter extras, tolls and gratuity, and lets the driver pick how the passenger pays. update()
 * rebuilds the whole panel from JobController, MeterController, StatusController and
 * configuration, and every callback (external fare, payment subject state, pay-by-link cancel)
 * simply calls it again. Edits in the input fields are pushed into MeterController through text
 * watchers, focus and editor-action listeners. Each pay-by-* action first commits all pending
 * input and then records the choice. Listeners are registered in onResume and removed in onPause,
 * so updates only arrive while the fragment is resumed.
 */
package com.ralvirex.driverapp.contents;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.MeterController;
import com.ralvirex.driverapp.controllers.PayByLinkController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.TaxiStateController;
import com.ralvirex.driverapp.services.GetLynkPayToken;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.util.paymentHandlers.PaymentSubject;
import com.ralvirex.driverapp.view.DecimalEditText;
import com.ralvirex.driverapp.view.QrCodeViewHandler;
import com.ralvirex.driverservice.RalvirexJob;
import com.ralvirex.driverservice.RalvirexMeterState;
import com.ralvirex.driverservice.RalvirexStatus;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mikepenz.iconics.view.IconicsTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as a listener for meter fares, meter cost and state, card-reader payment state, and
 * pay-by-link cancellation, so any of these can trigger a rebuild of the panel.
 */
public class MapOverlayExtras extends OverlayFragment
        implements MeterController.ExternalMeterListener, MeterController.MeterStateListener, PaymentSubject.Listener, PayByLinkController.CancelListener {

    /**
     * Stays null until onCreateView has run; update() checks it, so calls made before the view
     * exists do nothing.
     */
    private View rootView;
    private TextView tariff;
    private TextView waitingTime;
    private TextView tariffLabel;
    private TextView waitingTimeLabel;
    /**
     * Set only in the internal-meter branch of update(), so it stays null when an external meter
     * is in use; commitExtras and onCostChanged check for that.
     */
    private DecimalEditText extras;
    private DecimalEditText gratuity;
    private TextView extrasLabel;
    private TextView gratuityLabel;
    private TextView dist;
    private View viewInternalMeter;
    private View viewExternalMeter;
    /**
     * The three external-meter inputs are set to null whenever update() hides their row, which is
     * how the commit methods know to skip or zero them.
     */
    private DecimalEditText iExternalExtrasView;
    private DecimalEditText iExternalTollsView;
    private DecimalEditText iExternalGratuityView;
    private QrCodeViewHandler qrCodeViewHandler;
    /**
     * The payment buttons and labels are looked up in payByLinkSetUp, not onCreateView, so
     * switchPaymentType can only run after update() has been called once.
     */
    private CardView payByLinkButton;
    private CardView payByCashButton;
    private CardView loyalCard;
    private CardView sigCard;
    private TextView payByTypeLabel;
    private TextView payByTypeTitle;
    private TextView jobPromo;
    private LinearLayout promoContainer;
    private LinearLayout loyaltyContainer;
    /**
     * Index of the option chosen in the card-payment picker dialog; it is reset to 0 when the
     * dialog opens and after confirming, matching the dialog's default checked item.
     */
    private int whichPaymentMethod;
    /**
     * The current watcher for each field is kept so the next update() can remove it before adding
     * a new one; otherwise watchers would pile up and each keystroke would commit several times.
     */
    private TextWatcher extrasWatcher;
    private TextWatcher gratuityWatcher;
    private TextWatcher externalExtrasWatcher;
    private TextWatcher externalTollsWatcher;
    private TextWatcher externalGratuityWatcher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map_overlay_extras, container, false);
        dist = rootView.findViewById(R.id.tvExtrasDistance);
        sigCard = rootView.findViewById(R.id.sigcard);
        loyalCard = rootView.findViewById(R.id.loyalcard);
        tariffLabel = rootView.findViewById(R.id.tvExtrasTariffLabel);
        tariff = rootView.findViewById(R.id.tvExtrasTariff);
        waitingTimeLabel = rootView.findViewById(R.id.tvExtrasWaitingTimeLabel);
        waitingTime = rootView.findViewById(R.id.tvExtrasWaitingTime);
        extrasLabel = rootView.findViewById(R.id.tvExtrasLabel);
        gratuityLabel = rootView.findViewById(R.id.tvGratuityLabel);
        viewInternalMeter = rootView.findViewById(R.id.glInternalMeter);
        viewExternalMeter = rootView.findViewById(R.id.glExternalMeter);
        // Choosing a loyalty card turns off pay-by-link, highlights the loyalty card and hands
        // over to the activity's loyalty dialog.
        loyalCard.setOnClickListener(v -> {
            updatePayByLink(false);
            switchPaymentType(loyalCard, rootView.findViewById(R.id.pay_by_loyal_card_image), R.string.loyalty_card);
            ((MainActivity) getActivity()).loyaltyCardDialog();
        });
        promoContainer = rootView.findViewById(R.id.promo_container);
        jobPromo = rootView.findViewById(R.id.job_promo);
        loyaltyContainer = rootView.findViewById(R.id.loyalty_container);

        // Fills the panel right away; this also looks up the payment buttons that the loyalty
        // click handler depends on.
        update();

        qrCodeViewHandler = new QrCodeViewHandler((ViewGroup) rootView);
        // The QR handler is tied to the view's lifecycle rather than the fragment's, so it follows
        // each inflate and destroy of this view.
        getViewLifecycleOwner().getLifecycle().addObserver(qrCodeViewHandler);

        return rootView;
    }

    /**
     * With a null job the booking id text and the copy handler are left as they were. The copy
     * lambda captures this call's booking id string.
     */
    private void setUpBookingId(RalvirexJob job) {
        if (job != null) {
            IconicsTextView bookingIdCopy = rootView.findViewById(R.id.booking_id_copy);
            TextView bookingIdText = rootView.findViewById(R.id.booking_id_text);
            String bookingId = String.valueOf(job.BookingID);
            bookingIdText.setText(bookingId);

            bookingIdCopy.setOnClickListener(v -> UtilMethods.addToClipboard(getString(R.string.copy_label), bookingId));
        }
    }

    /**
     * Works out which card-type payments are possible and wires the cash and card buttons to
     * match. The panel is shown only for jobs whose payment type is Cash or None and when at least
     * one card-type option is possible; otherwise all four payment widgets are hidden.
     */
    private void payByLinkSetUp(RalvirexJob job) {
        payByLinkButton = rootView.findViewById(R.id.pay_by_card_link_button);
        payByCashButton = rootView.findViewById(R.id.pay_by_cash_button);
        payByTypeLabel = rootView.findViewById(R.id.pay_by_type_label);
        payByTypeTitle = rootView.findViewById(R.id.pay_by_type_title);
        final JobController.PaymentType paymentType = JobController.getPaymentType();
        final boolean usingInternalMeter = MeterController.isUsingInternalMeter();
        boolean hasFare;
        // With the internal meter, a fare exists only once the total is above zero. With an
        // external meter, it counts as present whenever the external data meter is in use.
        if (usingInternalMeter) {
            hasFare = MeterController.getTotal() > 0;
        } else {
            hasFare = MeterController.isUsingExternalDataMeter();
        }
        boolean canTakePaymentByLink = ApiConfiguration.getDriverSettings().canPayByLink() && hasFare;
        // The card reader option also needs a job, a payment type that takes cards, a configured
        // reader, the payment subject allowing payment, and no discount on the job.
        boolean canTakePaymentByCard = job != null && paymentType.getTakeCard() && Configuration.isUsingCardReader()
                && DataStore.getPaymentSubject().isPaymentAllowed() && !JobController.hasDiscount();
        boolean canTakePaymentByLynkPay = ApiConfiguration.getDriverSettings().canPayByLynkPay() && hasFare;
        if ((paymentType == JobController.PaymentType.Cash || paymentType == JobController.PaymentType.None)
                && (canTakePaymentByLink || canTakePaymentByCard || canTakePaymentByLynkPay)) {
            payByCashButton.setVisibility(View.VISIBLE);
            payByTypeTitle.setVisibility(View.VISIBLE);
            payByTypeLabel.setVisibility(View.VISIBLE);
            payByLinkButton.setVisibility(View.VISIBLE);

            final JobController.PaymentSelected paymentSelected = JobController.getPaymentSelected();

            // Restores the highlight from the stored selection. Cash and Card both highlight the
            // cash button, and PayByLink and PayByLynkPay both highlight the link button.
            if (paymentSelected == JobController.PaymentSelected.Cash) {
                switchPaymentType(payByCashButton, rootView.findViewById(R.id.pay_by_cash_image), R.string.cash);
            } else if (paymentSelected == JobController.PaymentSelected.Card) {
                switchPaymentType(payByCashButton, rootView.findViewById(R.id.pay_by_cash_image), R.string.cash);
            } else if (paymentSelected == JobController.PaymentSelected.PayByLink) {
                switchPaymentType(payByLinkButton, rootView.findViewById(R.id.pay_by_link_image), R.string.card);
            } else if (paymentSelected == JobController.PaymentSelected.PayByLynkPay) {
                switchPaymentType(payByLinkButton, rootView.findViewById(R.id.pay_by_link_image), R.string.card);
            }

            // More than one card payment option available: let the driver pick one
            if ((canTakePaymentByLink == canTakePaymentByCard) ? canTakePaymentByLink : canTakePaymentByLynkPay) {
                // The label list and the action list are filled in the same order, so a dialog
                // index picks the matching action.
                List<CharSequence> paymentOptionsText = new ArrayList<>();
                List<View.OnClickListener> paymentOptions = new ArrayList<>();

                if (canTakePaymentByCard) {
                    paymentOptionsText.add(getString(R.string.payment_card_reader));
                    paymentOptions.add(v -> payByCard());
                }

                if (canTakePaymentByLink) {
                    paymentOptionsText.add(getString(R.string.sms_link));
                    paymentOptions.add(v -> payByLink());
                }

                if (canTakePaymentByLynkPay) {
                    paymentOptionsText.add(getString(R.string.lynk_pay));
                    paymentOptions.add(v -> payByLynkPay());
                }

                CharSequence[] items = paymentOptionsText.toArray(new CharSequence[0]);

                payByLinkButton.setOnClickListener(v -> {
                    whichPaymentMethod = 0;
                    new MaterialAlertDialogBuilder(requireContext())
                            .setTitle(R.string.pick_card_payment_type)
                            .setSingleChoiceItems(items, 0, (dialog, which) -> {
                                whichPaymentMethod = which;
                            })
                            .setPositiveButton(getString(R.string.confirm), (dialog, which) -> {
                                dialog.dismiss();
                                // Calls the chosen option's listener directly with a null view;
                                // the listeners here ignore their view argument.
                                paymentOptions.get(whichPaymentMethod).onClick(null);
                                whichPaymentMethod = 0;
                            })
                            .show();
                });
            } else {
                // At most one option is possible here, and the outer condition guarantees at least
                // one. The checks go LynkPay, then link, and the final else can therefore only be
                // the card reader.
                if (canTakePaymentByLynkPay) {
                    payByLinkButton.setOnClickListener(v -> payByLynkPay());
                } else if (canTakePaymentByLink) {
                    payByLinkButton.setOnClickListener(v -> payByLink());
                } else {
                    payByLinkButton.setOnClickListener(v -> payByCard());
                }
            }

            payByCashButton.setOnClickListener(v -> payByCash());
        } else {
            payByCashButton.setVisibility(View.GONE);
            payByLinkButton.setVisibility(View.GONE);
            payByTypeLabel.setVisibility(View.GONE);
            payByTypeTitle.setVisibility(View.GONE);
        }

    }

    /**
     * Each pay-by-* method commits all four input sources first, so MeterController holds the
     * latest extras, gratuity and tolls before the payment choice takes effect.
     */
    private void payByCash() {
        JobController.setPaymentSelected(JobController.PaymentSelected.Cash);
        updatePayByLink(false);
        commitExtras();
        commitGratuity();
        commitExternalExtrasAndTolls();
        commitExternalGratuity();
        switchPaymentType(payByCashButton, rootView.findViewById(R.id.pay_by_cash_image), R.string.cash);
    }

    private void payByCard() {
        JobController.setPaymentSelected(JobController.PaymentSelected.Card);
        updatePayByLink(false);
        commitExtras();
        commitGratuity();
        commitExternalExtrasAndTolls();
        commitExternalGratuity();
        // Opens the activity's card payment screen after the values are committed. The highlight
        // still goes on the cash button, as it does in the restore logic above.
        getMainActivity().showCardPayment();
        switchPaymentType(payByCashButton, rootView.findViewById(R.id.pay_by_cash_image), R.string.cash);
    }

    private void payByLink() {
        JobController.setPaymentSelected(JobController.PaymentSelected.PayByLink);
        switchPaymentType(payByLinkButton, rootView.findViewById(R.id.pay_by_link_image), R.string.card);
        commitExtras();
        commitGratuity();
        commitExternalExtrasAndTolls();
        commitExternalGratuity();
        // Unlike the other payment methods, this one turns the pay-by-link flag on, and does so
        // only after the inputs are committed.
        updatePayByLink(true);
    }

    private void payByLynkPay() {
        JobController.setPaymentSelected(JobController.PaymentSelected.PayByLynkPay);
        updatePayByLink(false);
        switchPaymentType(payByLinkButton, rootView.findViewById(R.id.pay_by_link_image), R.string.card);
        commitExtras();
        commitGratuity();
        commitExternalExtrasAndTolls();
        commitExternalGratuity();
        // Asks the activity for a LynkPay token of the Passenger type once the extras and gratuity
        // are stored.
        getMainActivity().getLynkPayToken(GetLynkPayToken.LynkPayType.Passenger);
    }

    /**
     * Writes the Connection flag only when it actually changes, but always refreshes the taxi
     * state text.
     */
    private void updatePayByLink(final boolean active) {
        if (Connection.getPayByLinkAtEnd() != active) {
            Connection.setPayByLinkAtEnd(active);
        }
        TaxiStateController.updateText();
    }

    /**
     * Resets all four payment cards to white with black icons, then paints the chosen card in the
     * selected colour with a white icon, so only one option ever looks selected. The label is
     * shown with the given title string.
     */
    private void switchPaymentType(CardView cardView, ImageView image, int title) {
        payByLinkButton.setCardBackgroundColor(getResources().getColor(R.color.white));
        payByCashButton.setCardBackgroundColor(getResources().getColor(R.color.white));
        loyalCard.setCardBackgroundColor(getResources().getColor(R.color.white));
        sigCard.setCardBackgroundColor(getResources().getColor(R.color.white));
        ((ImageView) rootView.findViewById(R.id.pay_by_link_image)).setColorFilter(getResources().getColor(R.color.black));
        ((ImageView) rootView.findViewById(R.id.pay_by_cash_image)).setColorFilter(getResources().getColor(R.color.black));
        ((ImageView) rootView.findViewById(R.id.pay_by_loyal_card_image)).setColorFilter(getResources().getColor(R.color.black));
        ((ImageView) rootView.findViewById(R.id.pay_by_sigcard_image)).setColorFilter(getResources().getColor(R.color.black));
        payByTypeLabel.setVisibility(View.VISIBLE);
        payByTypeLabel.setText(getResources().getString(title));

        cardView.setCardBackgroundColor(getResources().getColor(R.color.pay_by_button_selected));
        image.setColorFilter(getResources().getColor(R.color.white));
    }

    @Override
    public void onDistanceChanged(long distance) {
        // Ignores the passed distance and reformats the meter's current distance for display.
        dist.setText(MeterController.formatDistance(getActivity()));
    }

    @Override
    public void onCostChanged(int totalCost, int externalExtras) {
        // Extras from the data meter are copied into the internal extras field only while the
        // meter is STOPPED or HIRED, and only if the internal-meter field exists.
        if (extras != null && (MeterController.getMeterState().State == RalvirexMeterState.Mode.STOPPED
                || MeterController.getMeterState().State == RalvirexMeterState.Mode.HIRED)) {
            // update the extras according to the value in the data...
            extras.setDecimalInt(externalExtras);
        }
    }

    /**
     * Rebuilds the whole panel from the current controller state. It is safe to call repeatedly:
     * watchers are swapped rather than added, and the other listeners are set through setters that
     * replace the previous ones.
     */
    @Override
    public void update() {
        if (rootView != null) {
            final RalvirexJob job = JobController.getJob();
            final RalvirexStatus status = StatusController.getStatus();

            setUpBookingId(job);
            payByLinkSetUp(job);

            // The internal and external meter layouts are mutually exclusive; each branch hides
            // the other group.
            if (MeterController.isUsingInternalMeter()) {
                viewExternalMeter.setVisibility(View.GONE);

                dist.setText(MeterController.formatDistance(getActivity()));

                // A fixed-price job has no tariff, so the tariff row is hidden. Note that nothing
                // here makes it visible again.
                if (MeterController.isFixedPrice()) {
                    tariff.setVisibility(View.GONE);
                    tariffLabel.setVisibility(View.GONE);
                } else {
                    tariff.setText(MeterController.getTariffName());
                }

                // A waiting time of zero hides the waiting-time row. Any other value shows it,
                // formatted as minutes.
                if (MeterController.getWaitingTime() == 0) {
                    waitingTime.setVisibility(View.GONE);
                    waitingTimeLabel.setVisibility(View.GONE);
                } else {
                    waitingTime.setVisibility(View.VISIBLE);
                    waitingTimeLabel.setVisibility(View.VISIBLE);
                    waitingTime.setText(getString(R.string.format_time_mins, MeterController.getWaitingTime()));
                }

                // The field is re-initialised from MeterController on every update, so the stored
                // extras value overwrites whatever was typed but not yet committed.
                extras = rootView.findViewById(R.id.etExtras);
                extras.init(8,
                        LocaleConfig.currencyDecimalPlacesValue, false,
                        String.valueOf(MeterController.getExtras()), MeterController.getMaxExtras());
                // The old watcher is removed before the new one is created, so only one watcher
                // commits this field.
                extras.removeTextChangedListener(extrasWatcher);
                extrasWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        updateExtrasView();
                    }
                };
                extras.addTextChangedListener(extrasWatcher);
                // Losing focus also commits, which covers edits that end without a text change or
                // IME action.
                extras.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (!hasFocus) {
                            updateExtrasView();
                        }
                    }
                });
                // Returning false leaves the event unconsumed, so the IME still carries out its
                // default action, such as moving to the next field or closing.
                extras.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                    updateExtrasView();
                    return false;
                });

                gratuity = rootView.findViewById(R.id.etGratuity);
                // The gratuity field is set up like extras, but with a null final argument where
                // extras passes MeterController's maximum extras.
                gratuity.init(8,
                        LocaleConfig.currencyDecimalPlacesValue, false,
                        String.valueOf(MeterController.getGratuity()), null);
                gratuity.removeTextChangedListener(gratuityWatcher);
                gratuityWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        updateGratuityView();
                    }
                };
                gratuity.addTextChangedListener(gratuityWatcher);
                gratuity.setOnFocusChangeListener((view, hasFocus) -> {
                    if (!hasFocus) {
                        updateGratuityView();
                    }
                });
                gratuity.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                    updateGratuityView();
                    return false;
                });

                if (MeterController.isExtrasAllowed()) {
                    extras.setVisibility(View.VISIBLE);
                    extrasLabel.setVisibility(View.VISIBLE);
                } else {
                    extras.setVisibility(View.GONE);
                    extrasLabel.setVisibility(View.GONE);
                }

                // When gratuity is used, the keyboard action on extras moves focus to gratuity,
                // and gratuity ends with Done. Otherwise extras itself ends with Done.
                if (ApiConfiguration.getDriverSettings().useGratuity()) {
                    gratuity.setVisibility(View.VISIBLE);
                    gratuityLabel.setVisibility(View.VISIBLE);
                    extras.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    extras.setNextFocusForwardId(gratuity.getId());
                    gratuity.setImeOptions(EditorInfo.IME_ACTION_DONE);
                } else {
                    gratuity.setVisibility(View.GONE);
                    gratuityLabel.setVisibility(View.GONE);
                    extras.setImeOptions(EditorInfo.IME_ACTION_DONE);
                }
            } else {
                viewInternalMeter.setVisibility(View.GONE);
                // The external extras, tolls and gratuity rows are each shown only when their
                // setting is on and no meter companion is in use.
                if (Configuration.externalMeterExtras && !MeterController.isUsingMeterCompanion()) {
                    rootView.findViewById(R.id.glExternalExtras).setVisibility(View.VISIBLE);

                    iExternalExtrasView = rootView.findViewById(R.id.etExternalExtras);
                    iExternalExtrasView.init(8,
                            LocaleConfig.currencyDecimalPlacesValue, false,
                            String.valueOf(MeterController.getExternalDriverExtras()));
                    // The Done action commits extras and tolls together. The watcher below also
                    // commits on every text change.
                    iExternalExtrasView.setOnEditorActionListener((v, actionId, event) -> onCommitExtrasAndTolls(actionId));
                    iExternalExtrasView.removeTextChangedListener(externalExtrasWatcher);
                    externalExtrasWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Each text change sends both external extras and tolls to
                            // MeterController, reading whichever fields currently exist.
                            commitExternalExtrasAndTolls();
                        }
                    };
                    iExternalExtrasView.addTextChangedListener(externalExtrasWatcher);
                } else {
                    rootView.findViewById(R.id.glExternalExtras).setVisibility(View.GONE);
                    iExternalExtrasView = null;
                }
                if (Configuration.externalMeterTolls && !MeterController.isUsingMeterCompanion()) {
                    rootView.findViewById(R.id.glExternalTolls).setVisibility(View.VISIBLE);

                    iExternalTollsView = rootView.findViewById(R.id.etExternalTolls);
                    iExternalTollsView.init(8,
                            LocaleConfig.currencyDecimalPlacesValue, false,
                            String.valueOf(MeterController.getExternalDriverTolls()));
                    iExternalTollsView.setOnEditorActionListener((v, actionId, event) -> onCommitExtrasAndTolls(actionId));
                    iExternalTollsView.removeTextChangedListener(externalTollsWatcher);
                    externalTollsWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            commitExternalExtrasAndTolls();
                        }
                    };
                    iExternalTollsView.addTextChangedListener(externalTollsWatcher);
                } else {
                    rootView.findViewById(R.id.glExternalTolls).setVisibility(View.GONE);
                    iExternalTollsView = null;
                }
                if (ApiConfiguration.getDriverSettings().useGratuity() && !MeterController.isUsingMeterCompanion()) {
                    rootView.findViewById(R.id.glExternalGratuity).setVisibility(View.VISIBLE);

                    iExternalGratuityView = rootView.findViewById(R.id.etExternalGratuity);
                    iExternalGratuityView.init(8,
                            LocaleConfig.currencyDecimalPlacesValue, false,
                            String.valueOf(MeterController.getExternalDriverGratuity()));
                    // The gratuity editor action commits only on Done and, like the others,
                    // returns false so default IME handling continues.
                    iExternalGratuityView.setOnEditorActionListener((v, actionId, event) -> onCommitGratuity(actionId));
                    iExternalGratuityView.removeTextChangedListener(externalGratuityWatcher);
                    externalGratuityWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            commitExternalGratuity();
                        }
                    };
                    iExternalGratuityView.addTextChangedListener(externalGratuityWatcher);
                } else {
                    rootView.findViewById(R.id.glExternalGratuity).setVisibility(View.GONE);
                    iExternalGratuityView = null;
                }
            }

            // The promo row appears only for a discounted job whose discount the driver pays.
            if (JobController.hasDiscount() && JobController.isDriverPaidDiscount()) {
                promoContainer.setVisibility(View.VISIBLE);
                // The pattern shows up to two decimals and drops trailing zeros, so 12.5 shows as
                // "12.5%" and 10.0 shows as "10%". A non-percentage discount is shown through the
                // currency formatter instead.
                final DecimalFormat format = new DecimalFormat("0.##");

                jobPromo.setText(JobController.isDiscountPercentage()
                        ? String.format("%s%%",
                        format.format(JobController.getJob().DiscountPercentage))
                        : DataStore.getCurrencyString(job.Discount));
            } else {
                promoContainer.setVisibility(View.GONE);
                jobPromo.setText("");
            }

            if (JobController.hasLoyalty()) {
                loyaltyContainer.setVisibility(View.VISIBLE);
            } else {
                loyaltyContainer.setVisibility(View.GONE);
            }


            // The signature option shows when the job needs a signature or the status is awaiting
            // one. Clicking it turns off pay-by-link and then opens either direct signature
            // capture or the signatory dialog, depending on the nameWithSignature setting.
            if (job != null && (job.SignatureRequired || status.AwaitingSignature)) {
                sigCard.setVisibility(View.VISIBLE);
                sigCard.setOnClickListener(v -> {
                    updatePayByLink(false);
                    switchPaymentType(sigCard, rootView.findViewById(R.id.pay_by_sigcard_image), R.string.card);
                    if (!ApiConfiguration.getDriverSettings().nameWithSignature()) {
                        ((MainActivity) getActivity()).showSigCapture(null);
                    } else {
                        ((MainActivity) getActivity()).signatoryDialog();
                    }
                });
            } else {
                sigCard.setVisibility(View.GONE);
            }

            // The loyalty card is offered only when loyalty cards are enabled and the job has no
            // discount.
            loyalCard.setVisibility(Configuration.usingLoyaltyCards && !JobController.hasDiscount() ? View.VISIBLE : View.GONE);

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The casts pick which MeterController.attach overload registers this fragment, since it
        // implements both listener interfaces.
        MeterController.attach((MeterController.ExternalMeterListener) this);
        MeterController.attach((MeterController.MeterStateListener) this);
        PayByLinkController.attach(this);

        // The payment subject is subscribed only when a card reader is configured; onPause checks
        // the same setting before unsubscribing.
        if (Configuration.isUsingCardReader()) {
            DataStore.getPaymentSubject().attach(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removal mirrors onResume exactly, so no callbacks arrive while the fragment is paused.
        MeterController.remove((MeterController.ExternalMeterListener) this);
        MeterController.remove((MeterController.MeterStateListener) this);
        PayByLinkController.remove(this);

        if (Configuration.isUsingCardReader()) {
            DataStore.getPaymentSubject().remove(this);
        }
    }

    @Override
    public void onExternalMeterFare(int fare, int duration) {
        // A new external fare can change hasFare and with it the payment options, so the whole
        // panel is rebuilt.
        update();
    }

    /**
     * Returns false so the editor action is not consumed.
     */
    private boolean onCommitExtrasAndTolls(int actionId) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            commitExternalExtrasAndTolls();
        }
        return false;
    }

    private boolean onCommitGratuity(int actionId) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            commitExternalGratuity();
        }
        return false;
    }

    /**
     * Does nothing when neither external field is shown. A hidden field counts as 0: extras of 250
     * with no tolls row sends setExternalExtras(250, 0).
     */
    private void commitExternalExtrasAndTolls() {
        if (iExternalExtrasView == null && iExternalTollsView == null) {
            return;
        }
        int extras = iExternalExtrasView != null ? iExternalExtrasView.getDecimalInt() : 0;
        int tolls = iExternalTollsView != null ? iExternalTollsView.getDecimalInt() : 0;
        MeterController.setExternalExtras(extras, tolls);
    }

    private void commitExternalGratuity() {
        if (iExternalGratuityView == null) {
            return;
        }
        MeterController.setExternalGratuity(iExternalGratuityView != null ? iExternalGratuityView.getDecimalInt() : 0);
    }

    /**
     * Skips the commit when the internal extras field was never created, as in external-meter
     * mode.
     */
    private void commitExtras() {
        if (extras != null) {
            updateExtrasView();
        }
    }

    /**
     * Text that does not parse as an int leaves the value at 0. MeterController is written only
     * when the parsed value differs from its current extras, so repeated triggers from watcher,
     * focus and IME cause no redundant writes.
     */
    private void updateExtrasView() {
        int extrasVal = 0;
        try {
            extrasVal = Integer.parseInt(extras.getDecimalString());
        } catch (NumberFormatException exc) {
            // Do nothing
        }
        if (extrasVal != MeterController.getExtras()) {
            MeterController.setExtras(extrasVal);
        }
    }

    private void commitGratuity() {
        if (gratuity != null) {
            updateGratuityView();
        }
    }

    /**
     * Works the same way as updateExtrasView: unparseable text means 0, and MeterController is
     * written only on change.
     */
    private void updateGratuityView() {
        int gratuityVal = 0;
        try {
            gratuityVal = Integer.parseInt(gratuity.getDecimalString());
        } catch (NumberFormatException exc) {
            // Do nothing
        }
        if (gratuityVal != MeterController.getGratuity()) {
            MeterController.setGratuity(gratuityVal);
        }
    }

    @Override
    public void onStateChanged(boolean active, int subjectKey, int amount, PaymentSubject.State state) {
        // A change in card-reader payment state can alter whether card payment is allowed, so the
        // panel is rebuilt.
        update();
    }

    @Override
    public void onCancel() {
        // Rebuilds after a pay-by-link cancel so the buttons and highlight reflect the current
        // state.
        update();
    }

    /**
     * Meter mode changes trigger nothing here; onCostChanged reads the mode itself when it needs
     * it.
     */
    @Override
    public void onStateChanged(RalvirexMeterState.Mode state) {
    }
}
