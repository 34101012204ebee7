/*
 * Collects a payment amount and starts a payment for it, either by requesting a payment link or by
 * charging the driver's first saved card. The arguments set by newInstance choose how the amount
 * field starts: editable from zero with a credit message, pre-filled and locked behind an edit
 * button, or pre-filled and locked. Pressing OK strips the formatted field down to digits and
 * calls validateAndStartPayment, which sends one request and keeps its UUID. doAfter, which
 * receives responses only between onResume and onPause, matches each response to its request by
 * that UUID. A successful link response passes the link and its expiry to QrCodePaymentController
 * and closes the dialog.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.gridlayout.widget.GridLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.QrCodePaymentController;
import com.ralvirex.driverapp.data.responce.DriverPayInLinkResponse;
import com.ralvirex.driverapp.data.responce.DriversCard;
import com.ralvirex.driverapp.services.DriverPayPreviousCard;
import com.ralvirex.driverapp.services.GetDriverPayInLink;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;

import java.util.UUID;

public class PayByLinkInterrupt extends BaseInterrupt implements WebAPIConnection.CommandListener{
    /**
     * Id of the pending pay-in-link request. doAfter clears it once the response is handled, or
     * replaces it with the id that retryDialog returns.
     */
    private UUID requestUuid;
    /**
     * Id of the pending saved-card payment request, handled the same way as requestUuid.
     */
    private UUID requestPrevCardUuid;
    /**
     * Argument keys. PREV_CARD is stored under the key "STORED_CARD".
     */
    private static final String AMOUNT = "AMOUNT";
    private static final String IN_CREDIT = "IN_CREDIT";
    private static final String PREV_CARD = "STORED_CARD";
    private MaterialDialog dialog;
    /**
     * The OK button, its label and the loading spinner are kept as fields so doAfter can restore
     * the button after a failed request.
     */
    private View ok;
    private View loading;
    private TextView okText;
    private EditText totalPayment;

    /**
     * Stores the amount and both flags as fragment arguments so they survive re-creation;
     * onCreateDialog and validateAndStartPayment read them back.
     */
    public static PayByLinkInterrupt newInstance(int amount, boolean saveCredit, boolean preEntered) {
        Bundle args = new Bundle();

        args.putInt(AMOUNT, amount);
        args.putBoolean(IN_CREDIT, saveCredit);
        args.putBoolean(PREV_CARD, preEntered);

        PayByLinkInterrupt rtn = new PayByLinkInterrupt();
        rtn.setArguments(args);

        return rtn;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int value = getArguments().getInt(AMOUNT);
        boolean saveCredit = getArguments().getBoolean(IN_CREDIT);
        boolean preEntered = getArguments().getBoolean(PREV_CARD);
        // Only the magnitude is displayed, so a value of -1250 shows the same as 1250.
        int absValue = Math.abs(value);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.pay_by_link_interrupt, null, false);

        ImageView clearButton = view.findViewById(R.id.clearButton);
        // Unlocks the amount for manual entry and hides the button itself. totalPayment is
        // assigned further down, but the click can only arrive after onCreateDialog has finished.
        clearButton.setOnClickListener(v -> {
            totalPayment.setEnabled(true);
            totalPayment.requestFocus();
            clearButton.setVisibility(View.GONE);
        });

        totalPayment = view.findViewById(R.id.tvTotalPayment);

        ok = view.findViewById(R.id.ok_button);
        ok.setOnClickListener(v -> {
            // Disabling and dimming the button at once stops a second tap from sending a duplicate
            // request.
            v.setEnabled(false);
            ok.setAlpha(0.6f);
            // Keeps only the digits of the formatted text, so a display such as "12.50" parses as
            // 1250.
            int payment = Integer.parseInt(totalPayment.getText().toString().replaceAll("[^0-9]", ""));
            validateAndStartPayment(payment);
        });

        // Credit top-up with no amount given: the field starts at zero and is editable, and OK
        // stays disabled until the watcher sees a positive amount.
        if(saveCredit && !preEntered) {
            view.findViewById(R.id.payment_in_credit_message).setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.GONE);
            totalPayment.setEnabled(true);
            totalPayment.setText(DataStore.getCurrencyString(0L));
            totalPayment.requestFocus();
            ok.setEnabled(false);
            ok.setAlpha(0.6f);
        } else if(preEntered){
            view.findViewById(R.id.payment_in_credit_message).setVisibility(View.GONE);
            clearButton.setVisibility(View.VISIBLE);
            clearButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_edit_white_24dp));
            totalPayment.setEnabled(false);
            totalPayment.setText(DataStore.getCurrencyString(absValue));
        } else {
            totalPayment.setText(DataStore.getCurrencyString(absValue));
            totalPayment.setEnabled(false);
        }

        // The watcher is attached after the initial setText calls, so those calls do not trigger
        // reformatting.
        totalPayment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /*not implemented*/ }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { /*not implemented*/ }

            @Override
            public void afterTextChanged(Editable s) {
                // The cursor state is read before setText, because replacing the text moves the
                // cursor.
                boolean isCursorAtEnd = (totalPayment.getSelectionEnd() == totalPayment.getText().length());
                int position = totalPayment.getSelectionEnd();

                String cleanedPrice = totalPayment.getText().toString().replaceAll("[^0-9]", "");

                // The watcher is detached while it rewrites the text, so its own setText does not
                // re-enter afterTextChanged. It is re-attached at the end.
                totalPayment.removeTextChangedListener(this);

                // Deleting every digit leaves an empty string, which would make parseInt throw, so
                // it becomes 0.
                if(cleanedPrice.isEmpty()) cleanedPrice = "0";

                // OK is enabled only for a positive amount. For example, the text "0.00" gives 0
                // and keeps OK disabled and dimmed.
                if(Integer.parseInt(cleanedPrice) > 0){
                    ok.setEnabled(true);
                    ok.setAlpha(1f);
                } else {
                    ok.setEnabled(false);
                    ok.setAlpha(0.6f);
                }

                int newPrice = Integer.parseInt(cleanedPrice);
                totalPayment.setText(DataStore.getCurrencyString(newPrice));

                // Formatting can add characters. A cursor that was at the end is moved to the new
                // end; any other cursor goes back to its old offset.
                if (isCursorAtEnd) {
                    totalPayment.setSelection(totalPayment.getText().length());
                } else {
                    totalPayment.setSelection(position);
                }

                totalPayment.addTextChangedListener(this);
            }
        });

        // One grid row at row 0, column 0 shows the balance label with the unsigned amount.
        addGridChild(view.findViewById(R.id.glPaymentParts), inflater, 0, 0, R.string.balance, absValue);

        // Because of noAutoDismiss below, the buttons do not close the dialog on their own. Cancel
        // dismisses it explicitly, and OK leaves it open until a response arrives.
        view.findViewById(R.id.cancel_button).setOnClickListener(v -> dialog.dismiss());
        okText = view.findViewById(R.id.pay_by_card_Text);
        loading = view.findViewById(R.id.loading);

        dialog = new MaterialDialog(requireContext(), MaterialDialog.getDEFAULT_BEHAVIOR());
        dialog.setContentView(view);
        dialog.noAutoDismiss();

        setDialogStyle(dialog);
        return dialog;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Registers for request responses only while the dialog is resumed; onPause removes the
        // registration.
        WebAPIConnection.attach(this);
    }

    @Override
    public void onPause(){
        super.onPause();

        WebAPIConnection.remove(this);
    }

    private void setDialogStyle(MaterialDialog dialog) {
        // Clears the window and root backgrounds so only the inflated layout's own background is
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getView().setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * An amount of zero or less shows a toast and sends nothing. Otherwise the OK label is swapped
     * for the spinner and exactly one request is sent.
     */
    private void validateAndStartPayment(int amount) {
        if (amount <= 0) {
            Toast.makeText(requireContext(), R.string.amount_is_to_low, Toast.LENGTH_SHORT).show();
            return;
        }
        okText.setVisibility(View.INVISIBLE);
        loading.setVisibility(View.VISIBLE);

        // With PREV_CARD set, the first saved card is charged, identified by its last four digits.
        // Otherwise a payment link is requested.
        if(getArguments() != null && getArguments().getBoolean(PREV_CARD)){
            requestPrevCardUuid = DriverPayPreviousCard.INSTANCE.perform(amount, ((DriversCard) Configuration.driverDetails.getPayInSavedCards().get(0)).getLastFourDigitalCard());
        }else {
            requestUuid = GetDriverPayInLink.perform(amount);
        }
    }

    private void addGridChild(GridLayout grid,
                                  LayoutInflater inflater,
                                  int row,
                                  int col,
                                  int textId,
                                  int value) {
        // Inflates one label/value row and places it at the given cell. The column spec uses FILL
        // with weight 1.0, so the row stretches across the free width.
        View child = inflater.inflate(R.layout.list_item_pay_by_link, grid, false);

        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(
                GridLayout.spec(row),
                GridLayout.spec(col, GridLayout.FILL, 1.0f));

        grid.addView(child, layoutParams);
        TextView textView;

        textView = child.findViewById(R.id.tvFareItem);
        textView.setText(textView.getContext().getString(textId));

        String val = DataStore.getCurrencyString(value);

        TextView valueTv = child.findViewById(R.id.etFareItem);
        valueTv.setTextColor(valueTv.getContext().getResources().getColor(R.color.new_navy));
        valueTv.setText(val);
    }

    @Override
    public boolean doAfter(WebAPIConnection.ResponseObject response) {
        //get driver paylink link response
        if (UtilMethods.isMessage(requestUuid, response)) {
            // The id is cleared before branching, so a repeated response with the same id is no
            // longer matched.
            requestUuid = null;
            if (response.isSuccess()) {
                final DriverPayInLinkResponse driverPayInLinkResponse = (DriverPayInLinkResponse) response.getResponse();

                QrCodePaymentController.takePayment(driverPayInLinkResponse.getPaymentLink(), driverPayInLinkResponse.getExpiry());
                dialog.dismiss();
            }else {
                // A retry sends the request again through the activity and keeps the new id, so
                // the retried response is still matched here.
                if (response.isRetry()) {
                    requestUuid = getBaseActivity().retryDialog(response);
                }else{
                    // This restores the button text after a failure and re-enables the OK
                    // button.
                    okText.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.GONE);
                    ok.setEnabled(true);
                    ok.setAlpha(1f);
                }
            }
            // Returns true when the response belonged to this dialog, and false when neither id
            // matches.
            return true;
        }
        if(UtilMethods.isMessage(requestPrevCardUuid, response)){
            requestPrevCardUuid = null;
            if(response.isSuccess()){
                // A successful saved-card payment only closes the dialog; no link is produced.
                dialog.dismiss();
            }else {
                if (response.isRetry()) {
                    requestPrevCardUuid = getBaseActivity().retryDialog(response);
                }else{
                    okText.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.GONE);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void close() {

    }
}
