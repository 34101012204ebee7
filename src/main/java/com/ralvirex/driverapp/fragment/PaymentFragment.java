/*
 * Lets the driver enter the fare and an optional gratuity for a card payment, and starts that
 * payment. The amounts still owed are the job's full fare and gratuity minus the payment totals
 * already recorded, and the entry fields start at those amounts. update recomputes these amounts,
 * refreshes the paid labels and builds the editor grid once per view. Edits flow through
 * updateItemFromView into the entered fields, and doLessThanPoundLeft then shows or hides the pay
 * card and warnings. Between onResume and onPause the fragment listens to PaymentSubject, whose
 * state drives the pay button and removes this screen on SUCCESS, and to MeterController, whose
 * changes trigger update.
 */
package com.ralvirex.driverapp.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.gridlayout.widget.GridLayout;

import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.MeterController;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.util.paymentHandlers.PaymentSubject;
import com.ralvirex.driverapp.view.DecimalEditText;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.ralvirex.driverservice.RalvirexJob;
import com.ralvirex.driverservice.RalvirexMeterState;
import com.ralvirex.driverservice.RalvirexPaymentTotals;
import com.mikepenz.iconics.view.IconicsTextView;

public class PaymentFragment extends BaseFragment implements PaymentSubject.Listener,
        MeterController.ExternalMeterListener, MeterController.MeterStateListener {

    /**
     * The amount the driver typed. It defaults to fareRequired and is restored from the saved
     * state.
     */
    private long fareEntered;

    private long gratuityEntered;
    /**
     * What is still owed: the full amount minus what was already paid, never below zero.
     */
    private long fareRequired;
    private long gratuityRequired;
    private boolean canTakePayment;

    public static final String FARE_ENTERED = "FARE_ENTERED";
    public static final String GRATUITY_ENTERED = "GRATUITY_ENTERED";

    private static final int FARE_ITEM = 0;
    private static final int GRATUITY_ITEM = 1;

    private static final int MAX_FARE_LENGTH = 8;

    private View rootView;
    private View payCard;
    private View payByCard;
    private GridLayout grid;
    private TextView etFare;
    private TextView etGrat;
    private View layGrat;
    private TextView tvGrat;
    private TextView highFare;
    private TextView payByCardText;
    private TextView loadingText;
    private LinearLayout scrollPadding;
    private LinearLayout buttonContainer;

    /**
     * -1 until calculateFareGratuity copies the recorded payment totals.
     */
    private int farePaid = -1;
    private int gratuityPaid = -1;

    private DecimalEditText fareView;

    private View iCurrentFocusView;
    /**
     * Set false while the grid is rebuilt, so that text-change callbacks fired while the editors
     * are initialised do not write into the entered amounts.
     */
    private boolean listen = true;
    private LayoutInflater inflater;
    private PaymentSubject.State currentPaymentState;
    private int toolBarHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        Context context = getContext();
        // Reads the theme's action bar size, defaulting to 0; the typed array must be recycled
        // after use.
        TypedArray styledAttributes = context.obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        toolBarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        // After recreation the driver's typed amounts come back from the saved state. On a fresh
        // start they default to the amounts still owed.
        if (savedInstanceState != null) {
            fareEntered = savedInstanceState.getInt(FARE_ENTERED);
            gratuityEntered = savedInstanceState.getInt(GRATUITY_ENTERED);
        } else {
            calculateFareGratuity();
            fareEntered = fareRequired;
            gratuityEntered = gratuityRequired;
        }

        rootView = inflater.inflate(R.layout.fragment_overflow_payment, container, false);
        // Reset so that update builds a new editor grid for this freshly inflated view.
        fareView = null;

        payCard = rootView.findViewById(R.id.paycard);
        payByCard = rootView.findViewById(R.id.pay_by_card);
        highFare = rootView.findViewById(R.id.error_message);
        payByCardText = rootView.findViewById(R.id.pay_by_card_Text);
        loadingText = rootView.findViewById(R.id.loading_text);

        grid = rootView.findViewById(R.id.glFare);
        etFare = rootView.findViewById(R.id.etFare);

        tvGrat = rootView.findViewById(R.id.tvGrat);
        etGrat = rootView.findViewById(R.id.etGrat);
        layGrat = rootView.findViewById(R.id.layGrat);

        TextView instantPayment = rootView.findViewById(R.id.instant_payment);
        instantPayment.setText(Configuration.driverDetails.hasEPayout() && ApiConfiguration.getDriverSettings().isImmediateEPayout() ? R.string.instant_pay_description : R.string.non_instant_pay_description);

        scrollPadding = rootView.findViewById(R.id.scrollViewPadding);
        buttonContainer = rootView.findViewById(R.id.button_container);

        // The button is disabled for one second to absorb repeated taps. commit first pulls in the
        // focused editor's value. Gratuity is sent only when the app collects it itself, meaning
        // gratuity is used and the card reader does not take it; otherwise 0 is sent. The last
        // argument is true when the entered fare is negative.
        payByCard.setOnClickListener(view -> {
            payByCard.setEnabled(false);
            payByCard.postDelayed(() -> view.setEnabled(true), 1000);
            commit();
            long grat = ApiConfiguration.getDriverSettings().useGratuity() && !Configuration.cardReaderSupportsGratuity ? gratuityEntered : 0;
            DataStore.getPaymentSubject().confirmPayment(fareEntered, grat, false, (BaseActivity) getActivity(), fareEntered < 0);
        });

        // A successful transaction left over from an earlier payment is cleared on a fresh open
        // but not after recreation.
        if(savedInstanceState == null && DataStore.getPaymentSubject().getState() == PaymentSubject.State.SUCCESS){
            DataStore.getPaymentSubject().clearTransaction();
        }

        update();

        ViewTreeObserver treeObserver = rootView.getViewTreeObserver();
        // On every layout pass, the bottom margin of the scroll padding is set to the button
        // container's current height.
        treeObserver.addOnGlobalLayoutListener(() -> {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) scrollPadding.getLayoutParams();
            layoutParams.bottomMargin = buttonContainer.getHeight();
            scrollPadding.setLayoutParams(layoutParams);
        });

        setUpBookingId(JobController.getJob());

        return rootView;
    }

    /**
     * Nothing is shown when there is no job. The text and the copy action read
     * JobController.getJob() again rather than mJob.
     */
    private void setUpBookingId(RalvirexJob mJob){
        if (mJob != null){

            IconicsTextView bookingIDCopy = rootView.findViewById(R.id.booking_id_copy);
            TextView bookingIDText = rootView.findViewById(R.id.booking_id_text);

            bookingIDText.setText(String.valueOf(JobController.getJob().BookingID));
            bookingIDCopy.setOnClickListener(v -> {
                String bookingID = String.valueOf(JobController.getJob().BookingID);
                String label = getString(R.string.copy_label);
                UtilMethods.addToClipboard(label, bookingID);
            });
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(FARE_ENTERED, (int) fareEntered);
        outState.putInt(GRATUITY_ENTERED, (int) gratuityEntered);
    }

    private void calculateFareGratuity() {

        // Example: a full fare of 1500 with 1000 paid gives fareRequired 500; with 2000 paid the
        // result is clamped to 0. The fare subtraction is done in long and the gratuity
        // subtraction in int.
        RalvirexPaymentTotals paymentTotals = Connection.getPaymentTotals();
        farePaid = paymentTotals.Fare;
        gratuityPaid = paymentTotals.Gratuity;

        int totalFare = JobController.getFullFare();
        int totalGratuity = JobController.getFullGratuity();

        fareRequired = Math.max((long) totalFare - farePaid, 0L);
        gratuityRequired = Math.max(totalGratuity - gratuityPaid, 0);
    }

    /**
     * Copies the focused editor's latest value into the fields before the payment is confirmed.
     */
    private void commit() {
        if (iCurrentFocusView != null) {
            updateItemFromView(iCurrentFocusView);
        }
    }

    public void update() {
        if (rootView != null) {

            calculateFareGratuity();

            // While a payment is being taken no transaction is created and canTakePayment is
            // false. Otherwise it is true only when createPaymentTransaction returns non-null for
            // the required fare.
            canTakePayment = (DataStore.getPaymentSubject().isTakingPayment() ? null : Connection.createPaymentTransaction((int) fareRequired, Configuration.driverDetails.getCallSign(), false, false)) != null;

            doLessThanPoundLeft();

            etFare.setText(DataStore.getCurrencyString(farePaid));
            etFare.setTextColor(ContextCompat.getColor(getContext(), R.color.green));
            etGrat.setText(DataStore.getCurrencyString(gratuityPaid));
            etGrat.setTextColor(ContextCompat.getColor(getContext(), R.color.green));

            // The grid is built once per view; later calls only refresh the labels and the checks.
            // The fare editor spans two columns unless a separate gratuity editor takes the second
            // one.
            if (fareView == null) {
                listen = false;
                grid.removeAllViews();

                fareView =
                        addGridChild(FARE_ITEM, R.string.fare, (int) fareEntered, grid, inflater, 0, 0,
                                ApiConfiguration.getDriverSettings().useGratuity() && !Configuration.cardReaderSupportsGratuity ? 1 : 2);
                if (ApiConfiguration.getDriverSettings().useGratuity()) {
                    if (!Configuration.cardReaderSupportsGratuity) {
                        DecimalEditText editText =
                                addGridChild(GRATUITY_ITEM, R.string.gratuity, (int) gratuityEntered, grid, inflater, 0, 1, 1);
                        // Focus moves from fare to gratuity, and Done is set on whichever editor
                        // comes last.
                        fareView.setNextFocusForwardId(editText.getId());
                        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    } else {
                        fareView.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    }
                } else {
                    tvGrat.setVisibility(View.GONE);
                    etGrat.setVisibility(View.GONE);
                    layGrat.setVisibility(View.GONE);
                    fareView.setImeOptions(EditorInfo.IME_ACTION_DONE);
                }
                listen = true;

                fareView.postDelayed(() -> fareView.requestFocus(), 250);
            }

        }
    }

    /**
     * If no payment can be taken, the card is hidden. With CabCard, an entered fare below 5 hides
     * the card, shows the minimum message and returns. A shortfall of 1 to 4 below the amount owed
     * only warns: owed 100 with 97 entered warns, while 4 entered takes the minimum branch. If
     * either entered amount exceeds what is owed, the amount warning replaces any earlier text,
     * and the card is hidden for fixed-price jobs.
     */
    private void doLessThanPoundLeft() {
        if (!canTakePayment) {
            highFare.setVisibility(View.GONE);
            payCard.setVisibility(View.GONE);
        } else {
            highFare.setVisibility(View.GONE);
            payCard.setVisibility(View.VISIBLE);
            if (Configuration.isUsingCabCard() || Configuration.isUsingCabCardGo()) {
                if ((fareRequired - fareEntered > 0) && (fareRequired - fareEntered < 5)) {
                    highFare.setVisibility(View.VISIBLE);
                    highFare.setText(R.string.cab_card_min_warn);
                }
                if (fareEntered < 5) {
                    highFare.setVisibility(View.VISIBLE);
                    highFare.setText(R.string.cab_card_min);
                    payCard.setVisibility(View.GONE);
                    return;
                }
            }
            if ((fareEntered > fareRequired) || (gratuityEntered > gratuityRequired)) {
                highFare.setVisibility(View.VISIBLE);
                highFare.setText(R.string.amount_warning);
                payCard.setVisibility(JobController.isFixedPrice() ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each attach here is matched by a remove in onPause, so callbacks only arrive while the
        // fragment is resumed.
        DataStore.getPaymentSubject().attach(this);
        MeterController.attach((MeterController.ExternalMeterListener) this);
        MeterController.attach((MeterController.MeterStateListener) this);
        update();
        ((MainActivity) requireContext()).setToolBarTitle();

        DataStore.getPaymentSubject().checkToken(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        DataStore.getPaymentSubject().remove(this);
        MeterController.remove((MeterController.ExternalMeterListener) this);
        MeterController.remove((MeterController.MeterStateListener) this);
    }

    @SuppressWarnings("SameParameterValue")
    private DecimalEditText addGridChild(int kind, int txtPrompt, int val, GridLayout parent, LayoutInflater inflater,
                                         int row, int col, int columnSpan) {
        View item = inflater.inflate(R.layout.list_item_fare, parent, false);
        GridLayout.LayoutParams param =
                new GridLayout.LayoutParams(GridLayout.spec(row), GridLayout.spec(col, columnSpan, GridLayout.FILL, columnSpan));
        parent.addView(item, param);

        DecimalEditText aEdit = item.findViewById(R.id.etFareItem);
        aEdit.setId(UtilMethods.generateViewId());
        TextView aText = item.findViewById(R.id.tvFareItem);
        initFareItemEditor(kind, txtPrompt, val, aText, aEdit);
        return aEdit;
    }

    private void initFareItemEditor(int kind, int txtPrompt, int val, TextView aText, DecimalEditText aEdit) {
        aText.setText(txtPrompt);

        // Limits input to 8 characters with the locale's number of decimal places. The tag records
        // which amount this editor feeds, for updateItemFromView.
        aEdit.init(MAX_FARE_LENGTH, LocaleConfig.currencyDecimalPlacesValue, false, String.valueOf(val));
        aEdit.setTag(kind);
        aEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateItemFromView(aEdit);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Gaining focus records the view for commit, and losing focus writes its value back.
        aEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                iCurrentFocusView = v;
            } else {
                updateItemFromView(v);
            }
        });

        aEdit.setOnEditorActionListener((v, actionId, event) -> {
            updateItemFromView(v);
            return false;
        });

    }

    /**
     * The tag selects the field to update. An unknown tag changes nothing, but the checks still
     * run.
     */
    private void updateItemFromView(View aView) {
        if (listen && (aView instanceof DecimalEditText)) {
            int val = ((DecimalEditText) aView).getDecimalInt();

            switch ((int) aView.getTag()) {
                case FARE_ITEM:
                    fareEntered = val;
                    break;
                case GRATUITY_ITEM:
                    gratuityEntered = val;
                    break;
            }

            doLessThanPoundLeft();
        }
    }

    @Override
    public void onStateChanged(boolean editable, int colour, int textId, PaymentSubject.State currentState) {

        // Full handling runs only on a change of state, and a repeated SUCCESS or FAILED just
        // calls update. On SUCCESS the transaction is cleared and this screen is removed. Other
        // states except IN_PROGRESS restyle the button, with white meaning the default drawable.
        // Returning early while removing or detached skips recording the state, so the same state
        // is handled again on the next call.
        if (currentState != currentPaymentState) {

            if (currentState == PaymentSubject.State.SUCCESS) {

                DataStore.getPaymentSubject().clearTransaction();

                ((MainActivity)getActivity()).removeFragment(NavigationViewModel.FragmentDetail.CARD_PAYMENT_DETAIL);
            } else if (currentState != PaymentSubject.State.IN_PROGRESS) {
                if (isRemoving() || isDetached()) {
                    return;
                }

                payByCard.setEnabled(editable);
                // White is not applied as a colour; it selects the default pay button drawable
                // instead.
                if (colour == Color.WHITE) {
                    payByCard.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.pay_button_background));
                } else {
                    payByCard.setBackgroundColor(ContextCompat.getColor(getContext(), colour));
                }
                if (editable) {
                    loadingText.setVisibility(View.GONE);
                    payByCardText.setVisibility(View.VISIBLE);
                } else {

                    if (textId != 0) {
                        loadingText.setVisibility(View.VISIBLE);
                        loadingText.setText(textId);
                    } else {
                        loadingText.setVisibility(View.GONE);
                    }
                    payByCardText.setVisibility(View.GONE);
                }
                update();
            }

            // IN_PROGRESS only disables the button; it keeps the existing style and texts.
            if (currentState == PaymentSubject.State.IN_PROGRESS) {
                payByCard.setEnabled(false);
            }

            currentPaymentState = currentState;
        } else if ((currentState == PaymentSubject.State.SUCCESS || currentState == PaymentSubject.State.FAILED) && !isRemoving() && !isDetached()) {
            update();
        }
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void onStateChanged(RalvirexMeterState.Mode mode) {
        //N/A
    }

    /**
     * Hides the soft keyboard. When nothing has focus, a new View is used to supply the window
     * token.
     */
    public void onBackPressed() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            View currentFocus = activity.getCurrentFocus();
            if (currentFocus == null) {
                currentFocus = new View(activity);
            }
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * The meter values are not used directly; update recomputes what is owed from JobController
     * and the payment totals.
     */
    @Override
    public void onExternalMeterFare(int fareInPence, int finishFareInPence) {
        update();
    }

    @Override
    public void onDistanceChanged(long meterDistance) {
        update();
    }

    @Override
    public void onCostChanged(int meterCost, int finishMeterCost) {
        update();
    }
}
