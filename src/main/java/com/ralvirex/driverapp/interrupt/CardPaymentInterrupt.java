/*
 * Dialog for taking a card payment. The arguments carry the fare, gratuity and two flags, and
 * update() asks Connection for a payment transaction, then fills the total field and a breakdown
 * grid from it. If no transaction comes back, a message dialog with only a cancel button is shown
 * instead. When both the in-credit flag and driver payment are set, the total field becomes
 * editable, and a text watcher reformats each edit as currency and rebuilds the breakdown. OK
 * hands either the edited figure or the absolute fare to the shared payment subject's takePayment.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverservice.RalvirexPaymentTransaction;

public class CardPaymentInterrupt extends BaseInterrupt {

    /**
     * Argument bundle keys written by newInstance and read in onCreateDialog.
     */
    public static final String AMOUNT = "AMOUNT";
    public static final String GRATUITY = "GRATUITY";
    public static final String DRIVER_PAYMENT = "DRIVER_PAYMENT";
    public static final String IN_CREDIT = "IN_CREDIT";

    /**
     * The field shows the transaction total; in the editable path it also holds the amount typed
     * by the driver.
     */
    EditText totalPayment;

    /**
     * Both fields are loaded from the arguments in onCreateDialog before update() first runs, and
     * update() and the OK action read them.
     */
    int gratuity;
    boolean driverPayment;

    /**
     * The long amounts are narrowed with an int cast, so values outside int range wrap.
     */
    public static CardPaymentInterrupt newInstance(long amount, long gratuity, boolean driverPayment, boolean acceptGreaterThanFare) {

        Bundle args = new Bundle();
        args.putInt(AMOUNT, (int) amount);
        args.putInt(GRATUITY, (int) gratuity);
        args.putBoolean(DRIVER_PAYMENT, driverPayment);
        args.putBoolean(IN_CREDIT, acceptGreaterThanFare);

        CardPaymentInterrupt fragment = new CardPaymentInterrupt();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final int fare = getArguments().getInt(AMOUNT);

        final boolean acceptGreaterThanFare = getArguments().getBoolean(IN_CREDIT);

        // The sign is dropped, so a fare of -1250 is handled as 1250 for both display and
        // charging.
        final int amount = Math.abs(fare);

        gratuity = getArguments().getInt(GRATUITY);

        driverPayment = getArguments().getBoolean(DRIVER_PAYMENT);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View paymentInterruptView = inflater.inflate(R.layout.paypal_interrupt, null, false);

        totalPayment = paymentInterruptView.findViewById(R.id.tvTotalPayment);

        // On the first call the amount and the metered value are the same fare; later edits pass a
        // new amount but keep this metered value.
        boolean isSuccessful = update(paymentInterruptView, inflater, amount, amount);

        Integer closeText = R.string.cancel;
        MaterialDialog alertDialog = null;

        if (isSuccessful) {

            // The field stays read-only unless the in-credit driver path below re-enables it.
            totalPayment.setEnabled(false);

            if (acceptGreaterThanFare && driverPayment) {
                paymentInterruptView.findViewById(R.id.payment_in_credit_message).setVisibility(View.VISIBLE);
                totalPayment.setEnabled(true);
                // This overwrites the total that update() wrote and starts at zero. It runs before
                // the watcher is attached, so it does not trigger a recalculation.
                totalPayment.setText(DataStore.getCurrencyString(0L));
                totalPayment.requestFocus();
            }

            totalPayment.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The cursor position is captured before the text is reformatted, because
                    // setText resets the selection.
                    boolean cursorAtEnd = false;

                    if (totalPayment.getSelectionEnd() == totalPayment.getText().length()) {
                        cursorAtEnd = true;
                    }

                    int selection = totalPayment.getSelectionEnd();

                    // Keeps digits only, so formatting characters are ignored and the value is
                    // read in minor units; for example "12.50" becomes 1250.
                    String totalStr = totalPayment.getText().toString().replaceAll("[^0-9]", "");

                    // The watcher detaches itself so that the setText calls below do not re-enter
                    // it, and it re-attaches at the end.
                    totalPayment.removeTextChangedListener(this);

                    if (totalStr.isEmpty())
                        totalStr = "0";

                    // Digits beyond the int range are dropped, keeping the leading digits that fit.
                    int oldTotal;
                    try {
                        oldTotal = Integer.parseInt(totalStr);
                    } catch (NumberFormatException e) {
                        // Integer.MAX_VALUE has 10 digits, so the first 9 are kept; for example
                        // "12345678901" becomes 123456789.
                        oldTotal = Integer.parseInt(totalStr.substring(0, String.valueOf(Integer.MAX_VALUE).length() - 1));
                    }

                    // This rebuilds the grid for the typed amount with the original fare as the
                    // balance row. update() also writes the transaction total into the field, but
                    // the next line replaces that with the typed amount.
                    update(paymentInterruptView, inflater, oldTotal, amount);

                    totalPayment.setText(DataStore.getCurrencyString(oldTotal));

                    if (cursorAtEnd) {
                        totalPayment.setSelection(totalPayment.getText().length());
                    } else {
                        // Reformatting can change the text length, so a mid-text cursor keeps its
                        // old offset, clamped to the new length.
                        totalPayment.setSelection(Math.min(selection, totalPayment.getText().length()));
                    }

                    totalPayment.addTextChangedListener(this);

                }
            });

            alertDialog = new MaterialDialog(requireContext(), MaterialDialog.getDEFAULT_BEHAVIOR());
            alertDialog.title(R.string.take_payment_title, null);

            DialogCustomViewExtKt.customView(alertDialog, null, paymentInterruptView, false, false, false, false);

            alertDialog.positiveButton(R.string.ok, null, materialDialog -> {
                // The editable in-credit path charges the number currently shown in the field.
                // Otherwise the absolute fare is charged, whatever the field shows.
                if (acceptGreaterThanFare && driverPayment) {
                    int parsedTotal = Integer.parseInt(totalPayment.getText().toString().replaceAll("[^0-9]", ""));
                    DataStore.getPaymentSubject().takePayment(parsedTotal, gratuity, driverPayment, (BaseActivity) getActivity());
                } else {
                    DataStore.getPaymentSubject().takePayment(amount, gratuity, driverPayment, (BaseActivity) getActivity());
                }
                return null;
            });

            // The cancel button gets no callback of its own, so no payment is attempted.
            alertDialog.negativeButton(closeText, null, null);

        } else {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.message_content, null, false);
            TextView messageText = v.findViewById(R.id.messageText);
            messageText.setText(R.string.no_transaction_message);
            alertDialog = new MaterialDialog(requireContext(), MaterialDialog.getDEFAULT_BEHAVIOR());
            alertDialog.title(R.string.no_transaction_title, null);
            DialogCustomViewExtKt.customView(alertDialog, null, v, false, false, false, false);
            alertDialog.negativeButton(closeText, null, null);
        }

        // Both the payment variant and the no-transaction variant receive the shared styling and
        // key forwarding.
        setMaterialDialog(alertDialog);
        return alertDialog;
    }

    /**
     * Inflates one label and value row, places it at the given cell with FILL alignment and weight
     * 1 so it stretches across the column, and formats the value as currency.
     */
    private void addGridChild(GridLayout parent, LayoutInflater inflater, int row, int column, int itemNameId, int itemValue) {
        View item = inflater.inflate(R.layout.list_item_payment, parent, false);
        GridLayout.LayoutParams p = new GridLayout.LayoutParams(GridLayout.spec(row), GridLayout.spec(column, GridLayout.FILL, 1f));
        parent.addView(item, p);

        TextView itemNameTxt = item.findViewById(R.id.tvFareItem);
        itemNameTxt.setText(itemNameTxt.getContext().getString(itemNameId));

        String itemValueStr = DataStore.getCurrencyString(itemValue);
        TextView itemValueTxt = item.findViewById(R.id.etFareItem);
        itemValueTxt.setText(itemValueStr);
    }

    /**
     * Returns whether Connection produced a transaction; on null, the view is left untouched and
     * the caller shows the no-transaction message.
     */
    private boolean update(View root, LayoutInflater inflater, int amount, int metered) {

        // Calculate surcharge and total amount to take
        String userId = Configuration.driverDetails.getCallSign();
        RalvirexPaymentTransaction transaction = Connection.createPaymentTransaction(amount, userId, driverPayment, false);

        if (transaction != null) {
            // Gratuity is set on the transaction before its surcharge and total are read.
            transaction.Gratuity = gratuity;
            int surcharge = transaction.getSurcharge();

            totalPayment.setText(DataStore.getCurrencyString(transaction.getTotal()));

            GridLayout vatGrid = root.findViewById(R.id.glPaymentParts);
            // Clearing the grid lets repeated calls from the watcher replace the rows instead of
            // stacking them.
            vatGrid.removeAllViews(); // Make sure we have a clean grid

            // Populate breakdown of charges
            if (driverPayment) {
                // Driver payments show the metered fare as the balance, so typing a new amount
                // changes only the surcharge row and the total.
                addGridChild(vatGrid, inflater, 0, 0, R.string.balance, metered);
                addGridChild(vatGrid, inflater, 1, 0, R.string.surcharge, surcharge);
            } else {
                addGridChild(vatGrid, inflater, 0, 0, R.string.fare, amount);
                addGridChild(vatGrid, inflater, 1, 0, R.string.surcharge, surcharge);

                // A gratuity row is added only for non-driver payments, when the driver settings
                // enable gratuity and Configuration.cardReaderSupportsGratuity is false.
                if (ApiConfiguration.getDriverSettings().useGratuity() && !Configuration.cardReaderSupportsGratuity) {
                    addGridChild(vatGrid, inflater, 2, 0, R.string.gratuity, gratuity);
                }
            }
        }

        return transaction != null;
    }

    /**
     * There is nothing to release here.
     */
    @Override
    public void close() {

    }
}
