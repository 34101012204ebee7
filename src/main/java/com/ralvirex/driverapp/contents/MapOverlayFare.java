/*
 * Shows the end-of-job fare screen, where the driver edits fare items, picks a payment method and
 * opens signature or loyalty-card capture. onCreateView inflates the layout and calls update(),
 * which rebuilds the booking id, the payment buttons, the editable fare grid and the promo,
 * loyalty and signature sections from JobController, FareController and the driver settings. Each
 * editor is tagged with its FareItem, and a shared listener writes edits back through
 * updateItemFromView, then refreshes the payment buttons. Card-reader state changes and
 * pay-by-link cancellation both call update() again. The card-reader listener is attached in
 * onResume and removed in onPause.
 */
package com.ralvirex.driverapp.contents;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.gridlayout.widget.GridLayout;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings;
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig;
import com.ralvirex.driverapp.controllers.FareController;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.OdoMeterController;
import com.ralvirex.driverapp.controllers.PayByLinkController;
import com.ralvirex.driverapp.controllers.TaxiStateController;
import com.ralvirex.driverapp.services.GetLynkPayToken;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.FareItem;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.util.paymentHandlers.PaymentSubject;
import com.ralvirex.driverapp.view.DecimalEditText;
import com.ralvirex.driverapp.view.QrCodeViewHandler;
import com.ralvirex.driverservice.RalvirexJob;
import com.ralvirex.driverservice.RalvirexOdometerState;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mikepenz.iconics.view.IconicsTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MapOverlayFare extends OverlayFragment implements PaymentSubject.Listener, PayByLinkController.CancelListener {

    /**
     * Selectable payment cards; switchPaymentType resets all four to white before highlighting the
     * chosen one.
     */
    private CardView loyalCard;
    private CardView payByLinkButton;
    private CardView payByCashButton;
    private CardView sigCard;

    private TextView payByTypeLabel;
    private TextView payByTypeTitle;

    /**
     * Null until onCreateView runs; update() checks it so early callbacks do nothing.
     */
    private View rootView;
    /**
     * Kept from onCreateView so update() can inflate new grid children on later refreshes.
     */
    private LayoutInflater inflater;

    private LinearLayout fareLayout;
    private LinearLayout promoContainer;
    private LinearLayout loyaltyContainer;
    private TextView jobPromo;
    private GridLayout grid;
    private TextView tvFare;
    /**
     * The editor for the main fare item, declared as View and cast to DecimalEditText in update().
     */
    private View etFare;
    /**
     * The fare editor that last gained focus, so commit() can save its pending text before a
     * payment choice.
     */
    private View iCurrentFocusView;

    /**
     * Index chosen in the card-payment dialog; it is reset to 0 whenever the dialog opens,
     * matching the dialog's default checked item.
     */
    private int whichPaymentMethod = 0;

    QrCodeViewHandler qrCodeViewHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_map_overlay_fare, container, false);

        sigCard = rootView.findViewById(R.id.sigcard);
        loyalCard = rootView.findViewById(R.id.loyalcard);
        // Choosing the loyalty card turns off pay-by-link-at-end, highlights the card and opens
        // the activity's loyalty-card dialog.
        loyalCard.setOnClickListener((v) -> {
            updatePayByLink(false);
            switchPaymentType(loyalCard, rootView.findViewById(R.id.pay_by_loyal_card_image), R.string.loyalty_card);
            ((MainActivity) getActivity()).loyaltyCardDialog();
        });

        grid = rootView.findViewById(R.id.glFare);
        fareLayout = rootView.findViewById(R.id.fare_layout);
        tvFare = rootView.findViewById(R.id.tvFare);
        etFare = rootView.findViewById(R.id.etFare);
        promoContainer = rootView.findViewById(R.id.promo_container);
        jobPromo = rootView.findViewById(R.id.job_promo);
        loyaltyContainer = rootView.findViewById(R.id.loyalty_container);

        // update() runs before the QR handler is created, so the first refresh does not depend on
        // it.
        update();

        qrCodeViewHandler = new QrCodeViewHandler((ViewGroup) rootView);
        // The QR handler observes the view's lifecycle, not the fragment's, so it follows this
        // inflated view.
        getViewLifecycleOwner().getLifecycle().addObserver(qrCodeViewHandler);

        return rootView;
    }

    /**
     * Does nothing for a null job; the text and the copy action both read the booking id from
     * JobController's current job, the copy action at click time.
     */
    private void setUpBookingId(@Nullable RalvirexJob job) {
        if (job != null) {
            IconicsTextView bookingIdCopy = rootView.findViewById(R.id.booking_id_copy);
            TextView bookingId = rootView.findViewById(R.id.booking_id_text);
            bookingId.setText(String.valueOf(JobController.getJob().BookingID));

            bookingIdCopy.setOnClickListener(v ->
                    UtilMethods.addToClipboard(getString(R.string.copy_label), String.valueOf(JobController.getJob().BookingID))
            );
        }
    }

    /**
     * Decides whether the payment buttons are shown and what the card button does, and is called
     * again after each fare edit so the buttons follow the new total.
     */
    private void payByLinkSetUp(@Nullable RalvirexJob job) {
        payByLinkButton = rootView.findViewById(R.id.pay_by_card_link_button);
        payByCashButton = rootView.findViewById(R.id.pay_by_cash_button);
        payByTypeLabel = rootView.findViewById(R.id.pay_by_type_label);
        payByTypeTitle = rootView.findViewById(R.id.pay_by_type_title);

        JobController.PaymentType paymentMethod = JobController.getPaymentType();

        // Payment by link or LynkPay needs a fare and extras item whose combined int value is
        // above zero. For example fare 0 and extras 0 gives false and hides those options.
        boolean checkFareExists = FareController.getFareItem() != null && FareController.getExtrasItem() != null;
        boolean checkFareAtLeast0 = checkFareExists && (FareController.getFareItem().getIntValue() + FareController.getExtrasItem().getIntValue() > 0);
        boolean canPayByLink = ApiConfiguration.getDriverSettings().canPayByLink() && checkFareAtLeast0;
        // The card reader is offered only with a job, a configured reader, a payment type that
        // takes cards, a reader that allows payment, and a fare that is neither recalculated nor
        // discounted.
        boolean canPayByCardReader = job != null &&
                Configuration.isUsingCardReader() &&
                JobController.getPaymentType().getTakeCard() &&
                DataStore.getPaymentSubject().isPaymentAllowed() &&
                !(JobController.isFareRecalculated() || JobController.hasDiscount());
        boolean canPayByLynkPay = ApiConfiguration.getDriverSettings().canPayByLynkPay() && checkFareAtLeast0;

        // Any payment type other than Cash or None counts as already settled, so no payment choice
        // is offered.
        boolean isAlreadyPaid = paymentMethod != JobController.PaymentType.Cash && paymentMethod != JobController.PaymentType.None;


        boolean fareRecalculatedOrDiscount = (JobController.isFareRecalculated() || JobController.hasDiscount());

        // The buttons are hidden when the job is already paid, when no method is available, or
        // when the fare was recalculated or discounted; otherwise both are shown and the saved
        // selection is highlighted.
        if (isAlreadyPaid || !canPayByLink && !canPayByCardReader && !canPayByLynkPay || fareRecalculatedOrDiscount) {
            payByCashButton.setVisibility(View.GONE);
            payByLinkButton.setVisibility(View.GONE);
            payByTypeLabel.setVisibility(View.GONE);
            payByTypeTitle.setVisibility(View.GONE);
            return;
        } else {
            payByCashButton.setVisibility(View.VISIBLE);
            payByLinkButton.setVisibility(View.VISIBLE);
            payByTypeTitle.setVisibility(View.VISIBLE);
            payByTypeLabel.setVisibility(View.VISIBLE);
        }

        JobController.PaymentSelected paymentSelected = JobController.getPaymentSelected();

        if (paymentSelected == JobController.PaymentSelected.Cash) {
            switchPaymentType(payByCashButton, rootView.findViewById(R.id.pay_by_cash_image), R.string.cash);
        } else if (paymentSelected == JobController.PaymentSelected.Card) {
            switchPaymentType(payByCashButton, rootView.findViewById(R.id.pay_by_cash_image), R.string.cash);
        } else if (paymentSelected == JobController.PaymentSelected.PayByLink) {
            switchPaymentType(payByLinkButton, rootView.findViewById(R.id.pay_by_link_image), R.string.card);
        } else if (paymentSelected == JobController.PaymentSelected.PayByLynkPay) {
            switchPaymentType(payByLinkButton, rootView.findViewById(R.id.pay_by_link_image), R.string.card);
        }


        // True when at least two of the three card methods are available. If link and reader
        // agree, their shared value decides; if they differ, exactly one is true, so LynkPay
        // decides. For example (link, reader, LynkPay) = (false, true, true) shows the picker.
        if (canPayByLink == canPayByCardReader ? canPayByLink : canPayByLynkPay) {
            List<CharSequence> options = new ArrayList<>();
            List<View.OnClickListener> listeners = new ArrayList<>();
            // Options and listeners are appended in the same order, so the dialog's item index
            // selects the matching listener.
            if (canPayByCardReader) {
                options.add(getString(R.string.payment_card_reader));
                listeners.add((v) -> payByCard());
            }
            if (canPayByLink) {
                options.add(getString(R.string.sms_link));

                listeners.add((v) -> payByLink());
            }
            if (canPayByLynkPay) {
                options.add(getString(R.string.lynk_pay));

                listeners.add((v) -> payByLynkPay());
            }
            CharSequence[] option = options.toArray(new CharSequence[0]);

            // The picker starts on item 0, and confirming runs the chosen listener after
            // dismissing the dialog.
            payByLinkButton.setOnClickListener((v) -> {
                whichPaymentMethod = 0;
                new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.pick_card_payment_type)
                    .setSingleChoiceItems(option, 0, (d, w) -> {
                        whichPaymentMethod = w;
                    })
                    .setPositiveButton(getString(R.string.confirm), (d, w) -> {
                        d.dismiss();
                        listeners.get(whichPaymentMethod).onClick(null);
                        whichPaymentMethod = 0;
                    }).show();
            });
        } else {
            // With a single available method the button runs it directly, checking LynkPay first,
            // then link, then the card reader.
            if (canPayByLynkPay) {
                payByLinkButton.setOnClickListener((buttonView) -> payByLynkPay());
            } else if (canPayByLink) {
                payByLinkButton.setOnClickListener((buttonView) -> payByLink());
            } else {
                payByLinkButton.setOnClickListener((v) -> payByCard());
            }
        }


        payByCashButton.setOnClickListener((buttonView) -> payByCash());

    }

    /**
     * Each pay method records the selection in JobController, sets pay-by-link-at-end, saves the
     * focused edit through commit() and highlights its button; card and LynkPay then open their
     * activity flows.
     */
    private void payByCash() {
        JobController.setPaymentSelected(JobController.PaymentSelected.Cash);
        updatePayByLink(false);
        commit();
        switchPaymentType(payByCashButton, rootView.findViewById(R.id.pay_by_cash_image), R.string.cash);
    }

    private void payByCard() {
        JobController.setPaymentSelected(JobController.PaymentSelected.Card);
        updatePayByLink(false);
        commit();
        getMainActivity().showCardPayment();
        switchPaymentType(payByCashButton, rootView.findViewById(R.id.pay_by_cash_image), R.string.cash);
    }


    private void payByLink() {
        JobController.setPaymentSelected(JobController.PaymentSelected.PayByLink);
        switchPaymentType(payByLinkButton, rootView.findViewById(R.id.pay_by_link_image), R.string.card);
        commit();
        // Only pay-by-link sets pay-by-link-at-end to true; every other choice sets it to false.
        updatePayByLink(true);
    }


    private void payByLynkPay() {
        JobController.setPaymentSelected(JobController.PaymentSelected.PayByLynkPay);
        updatePayByLink(false);
        switchPaymentType(payByLinkButton, rootView.findViewById(R.id.pay_by_link_image), R.string.card);
        commit();
        getMainActivity().getLynkPayToken(GetLynkPayToken.LynkPayType.Passenger);
    }

    /**
     * Stores the flag in Connection only when it changes, and always asks TaxiStateController to
     * refresh its text.
     */
    private void updatePayByLink(boolean isPayByLinkAtEnd) {
        if (Connection.getPayByLinkAtEnd() != isPayByLinkAtEnd) {
            // Only store the value when it is being toggled
            Connection.setPayByLinkAtEnd(isPayByLinkAtEnd);
        }
        TaxiStateController.updateText();
    }

    /**
     * Resets all four cards to white with black icons, then marks the given card with the selected
     * color and a white icon, and shows the given label.
     */
    private void switchPaymentType(CardView payByType, ImageView payByImage, int payByTypeLabelResource) {
        payByLinkButton.setCardBackgroundColor(getResources().getColor(R.color.white));
        payByCashButton.setCardBackgroundColor(getResources().getColor(R.color.white));
        loyalCard.setCardBackgroundColor(getResources().getColor(R.color.white));
        sigCard.setCardBackgroundColor(getResources().getColor(R.color.white));

        ImageView payByLinkImage = rootView.findViewById(R.id.pay_by_link_image);
        payByLinkImage.setColorFilter(getResources().getColor(R.color.black));

        ImageView payByCashImage = rootView.findViewById(R.id.pay_by_cash_image);
        payByCashImage.setColorFilter(getResources().getColor(R.color.black));

        ImageView loyaltyCard = rootView.findViewById(R.id.pay_by_loyal_card_image);
        loyaltyCard.setColorFilter(getResources().getColor(R.color.black));

        ImageView sigCardImg = rootView.findViewById(R.id.pay_by_sigcard_image);
        sigCardImg.setColorFilter(getResources().getColor(R.color.black));

        payByTypeLabel.setVisibility(View.VISIBLE);
        payByTypeLabel.setText(getResources().getString(payByTypeLabelResource));
        payByType.setCardBackgroundColor(getResources().getColor(R.color.pay_by_button_selected));
        payByImage.setColorFilter(getResources().getColor(R.color.white));
    }

    /**
     * Saves the last focused editor's text into its FareItem so a value still being typed counts
     * before payment proceeds.
     */
    private void commit() {
        if (iCurrentFocusView != null) {
            updateItemFromView(iCurrentFocusView);
        }
    }

    /**
     * Refresh
     */
    @Override
    public void update() {
        // update() can be reached from card-reader and cancel callbacks before the view exists, so
        // it returns quietly without a view.
        if (rootView != null) { // Check the view is inflated
            RalvirexJob job = JobController.getJob();

            setUpBookingId(job);
            payByLinkSetUp(job);

            int nextId;

            FareItem fFare = FareController.getDistanceItem();
            FareItem fWaiting = FareController.getWaitingTimeItem();
            FareItem fFareItem = FareController.getFareItem();
            FareItem fDocket = FareController.getDocketItem();
            FareItem fGratuity = FareController.getGratuityItem();

            // For a recalculated fare, the distance comes from the odometer and is read-only, and
            // waiting time is taken from the meter only when automatic waiting time is configured.
            // The fare layout is hidden.
            if (JobController.isFareRecalculated()) {
                RalvirexOdometerState state = OdoMeterController.getMeterDetails();

                double distance = UtilMethods.distanceFromCentimetres(state.Distance, LocaleConfig.useMiles);
                // The cast truncates: 12.34 units becomes 123 tenths.
                fFare.setIntValue((int) (distance * 10.0)); // Distance is stored in 10ths of a mile/km/unit

                fFare.setReadOnly(true);
                if (Configuration.recalculateFareAutomaticWaitingTime) {
                    fWaiting.setIntValue(state.WaitingTimeMinutes);
                    fWaiting.setReadOnly(true);
                } else {
                    fWaiting.setReadOnly(false);
                }
                fareLayout.setVisibility(View.GONE);
            } else {
                fFare.setReadOnly(false);
                fWaiting.setReadOnly(false);
                // Without recalculation, the main fare is editable unless the job has a fixed
                // price.
                fFareItem.setReadOnly(JobController.isFixedPrice());
                fareLayout.setVisibility(View.VISIBLE);
            }

            // A discounted job with a read-only fare hides the fare layout too.
            if (JobController.hasDiscount() && fFareItem.isReadOnly()) {
                fareLayout.setVisibility(View.GONE);
            }

            // The main fare editor is not rebuilt; initFareItemEditor reuses its existing
            // listener.
            DecimalEditText aFareEdit = (DecimalEditText) etFare;
            initFareItemEditor(fFareItem, tvFare, aFareEdit);

            // Grid children are recreated on every refresh. aEdit tracks the last editable editor
            // so each new editable field can be chained to it for focus-forward.
            grid.removeAllViews();
            EditText aEdit = aFareEdit;

            // This local etFare shadows the field of the same name; the distance item always
            // occupies row 0, column 0.
            EditText etFare = addGridChild(grid, inflater, fFare, 0, 0, 1);
            nextId = etFare.getId();

            final DriverSettings driverSettings = ApiConfiguration.getDriverSettings();

            if (!fFare.isReadOnly()) {
                // The last editable field gets the Done action; otherwise the previous editor
                // forwards focus to this one.
                if (fWaiting.isReadOnly() && !(driverSettings.useDocketNumber() || driverSettings.useGratuity() || driverSettings.useExtras())) {
                    etFare.setImeOptions(EditorInfo.IME_ACTION_DONE);
                } else {
                    aEdit.setNextFocusForwardId(nextId);
                }
                aEdit = etFare;
            }

            etFare = addGridChild(grid, inflater, fWaiting, 0, 1, 1);
            nextId = etFare.getId();

            if (!fWaiting.isReadOnly()) {
                if (!(driverSettings.useDocketNumber() || driverSettings.useGratuity() || driverSettings.useExtras())) {
                    etFare.setImeOptions(EditorInfo.IME_ACTION_DONE);
                } else {
                    aEdit.setNextFocusForwardId(nextId);
                }
                aEdit = etFare;
            }

            // Cells after the first row are numbered from 2, and nIndex / 2 and nIndex % 2 give
            // their row and column. For example index 3 is row 1, column 1.
            int nIndex = 2;

            if (driverSettings.useDocketNumber()) {
                // The docket spans both columns when no gratuity or extras follow it.
                etFare = addGridChild(grid, inflater, fDocket, 1, 0, (driverSettings.useGratuity() || driverSettings.useExtras()) ? 1 : 2);

                nextId = etFare.getId();

                if (!fDocket.isReadOnly()) {
                    if (!(driverSettings.useGratuity() || driverSettings.useExtras())) {
                        etFare.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    } else {
                        aEdit.setNextFocusForwardId(nextId);
                    }
                    aEdit = etFare;
                }
                nIndex++;
            }

            if (driverSettings.useGratuity()) {
                if (driverSettings.useExtras()) {
                    etFare = addGridChild(grid, inflater, fGratuity, nIndex / 2, nIndex % 2, 1);
                } else {
                    // Without extras, gratuity spans two columns when it starts a row: index 2
                    // spans two, and index 3 (after a docket) spans one.
                    etFare = addGridChild(grid, inflater, fGratuity, nIndex / 2, nIndex % 2, nIndex % 2 == 0 ? 2 : 1);
                }

                nextId = etFare.getId();

                if (!fGratuity.isReadOnly()) {
                    if (driverSettings.useExtras()) {
                        aEdit.setNextFocusForwardId(nextId);
                    } else {
                        etFare.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    }
                    aEdit = etFare;
                }
                nIndex++;
            }

            if (driverSettings.useExtras()) {
                // Extras always come last, are chained from the last editable editor and end with
                // Done. They land at index 2, 3 or 4, spanning two columns when they start a row.
                EditText extras = addGridChild(grid, inflater, FareController.getExtrasItem(), nIndex / 2, nIndex % 2, nIndex % 2 == 0 ? 2 : 1);
                aEdit.setNextFocusForwardId(extras.getId());
                extras.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }

            // The promo is shown only for driver-paid discounts. A percentage uses "0.##", so 12.5
            // shows "12.5%" and 10.0 shows "10%"; otherwise the currency amount is shown.
            if (JobController.hasDiscount() && JobController.isDriverPaidDiscount()) {
                promoContainer.setVisibility(View.VISIBLE);
                DecimalFormat decimalFormat = new DecimalFormat("0.##");
                jobPromo.setText(JobController.isDiscountPercentage() ? String.format("%s%%", decimalFormat.format(JobController.getJob().DiscountPercentage)) : DataStore.getCurrencyString(job.Discount));
            } else {
                promoContainer.setVisibility(View.GONE);
                jobPromo.setText("");
            }

            if (JobController.hasLoyalty()) {
                loyaltyContainer.setVisibility(View.VISIBLE);
            } else {
                loyaltyContainer.setVisibility(View.GONE);
            }

            if (JobController.isSignatureRequired()) {
                sigCard.setVisibility(View.VISIBLE);
                sigCard.setOnClickListener((v) -> {
                    if (ApiConfiguration.getDriverSettings().nameWithSignature()) {
                        getMainActivity().signatoryDialog();
                    } else {
                        getMainActivity().showSigCapture(null);
                    }
                });
            } else {
                sigCard.setVisibility(View.GONE);
            }

            // The loyalty card option appears only when loyalty cards are configured and the job
            // has no discount.
            loyalCard.setVisibility((Configuration.usingLoyaltyCards && !JobController.hasDiscount() ? View.VISIBLE : View.GONE));
        }
    }

    @Override
    public void onResume() {
        super.onResume();


        // Attaching here and removing in onPause keep the card-reader listener registered only
        // while the fragment is resumed, and only when a reader is configured.
        if (Configuration.isUsingCardReader()) {
            DataStore.getPaymentSubject().attach(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Configuration.isUsingCardReader()) {
            DataStore.getPaymentSubject().remove(this);
        }
    }


    /**
     * Adds a fare editor cell at the given row and column. Its column weight equals its span, so
     * two-column cells fill the row.
     */
    private EditText addGridChild(@NonNull GridLayout parent, @NonNull LayoutInflater inflater, FareItem fItem, int row, int col, int colSpan) {
        // Inflate the grid with list_item_fare
        View aGridChild = inflater.inflate(R.layout.list_item_fare, parent, false);

        parent.addView(aGridChild, new GridLayout.LayoutParams(GridLayout.spec(row),
                GridLayout.spec(col, colSpan, GridLayout.FILL, colSpan)));

        DecimalEditText aEdit = aGridChild.findViewById(R.id.etFareItem);
        // Make sure each view has an ID so that nextFocus will work correctly
        aEdit.setId(UtilMethods.generateViewId());
        initFareItemEditor(fItem, aGridChild.findViewById(R.id.tvFareItem), aEdit);
        return aEdit;
    }

    /**
     * Initialise an editor for a fare item
     */
    private void initFareItemEditor(FareItem fItem, TextView tv_label, final DecimalEditText aEdit) {
        tv_label.setText(fItem.getLabel(tv_label.getContext()));
        aEdit.init(fItem.getMaxLength(), fItem.getDecimalPlaceCount(), false, fItem.getValue());
        aEdit.setTag(fItem);
        aEdit.setReadOnly(fItem.isReadOnly());

        ViewListener aListener = (ViewListener) aEdit.getOnFocusChangeListener();
        if (aListener == null) {
            aListener = new ViewListener() {
                // Every text change is saved into the item and the payment buttons are rebuilt, so
                // the link and LynkPay options follow the current total.
                public void afterTextChanged(Editable s) {
                    updateItemFromView(aEdit);

                    RalvirexJob job = JobController.getJob();
                    payByLinkSetUp(job);
                }

                // On focus the view is remembered for commit(); on losing focus its value is
                // saved.
                public void onFocusChange(View aView, boolean aHasFocus) {
                    if (aHasFocus)
                        iCurrentFocusView = aView; // Remember the focused item
                    else
                        updateItemFromView(aView);

                }

                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    updateItemFromView(v);
                    // Returning false lets the editor's default IME action, such as moving focus
                    // or closing the keyboard, still run.
                    return false;
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Ignore
                }

                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    // Ignore
                }
            };
            aEdit.addTextChangedListener(aListener);
            aEdit.setOnFocusChangeListener(aListener);
            aEdit.setOnEditorActionListener(aListener);
        }
    }

    @Override
    public void onStateChanged(boolean paymentAllowed, int battery, int chargingState, PaymentSubject.State state) {
        update();
    }

    /**
     * Simplify attaching listeners to views
     */
    private static abstract class ViewListener implements View.OnFocusChangeListener, TextView.OnEditorActionListener, TextWatcher {
    }

    /**
     * Only a DecimalEditText tagged with an editable FareItem is written back; other views and
     * read-only items are ignored.
     */
    private void updateItemFromView(View aView) {
        // Update item from view
        if (aView instanceof DecimalEditText) {
            Object tag = aView.getTag();
            if (tag instanceof FareItem) {
                FareItem item = (FareItem) tag;
                if (!item.isReadOnly()) {
                    String value = ((DecimalEditText) aView).getDecimalString();
                    // Text that cannot be parsed as an integer is treated as 0, so an empty field
                    // matches an item whose int value is 0 and nothing changes.
                    int absoluteValue = 0;

                    try {
                        absoluteValue = Integer.parseInt(value);
                    } catch (NumberFormatException ex) {
                        // The view contents cannot be parsed as an integer
                    }
                    // Storing a changed value also clears the captured signature, since it no
                    // longer covers the new fare.
                    if (absoluteValue != item.getIntValue()) {
                        getMainFragment().unSetSignature();
                        item.setValue(value);
                    }
                }
            }
        }
    }

    @Override
    public void onCancel() {
        update();
    }
}
