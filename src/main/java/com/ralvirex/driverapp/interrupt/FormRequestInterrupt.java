/*
 * Builds a form dialog with one row for each non-preset item from
 * FormRequestController.getItems(). Each row shows the item's name and, depending on the item's
 * settings, a decimal input, a number or text input, or no input. Typing writes straight back into
 * the item's value field, so the item objects hold the answers while the dialog is open. OK calls
 * RalvirexMessenger.sendFormResponse with no arguments, and Cancel re-sets the current status.
 * Whichever way the fragment ends, destroying it notifies MessageController listeners.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.formrequest.controllers.FormRequestController;
import com.ralvirex.driverapp.businesslogic.formrequest.models.FormRequestData;
import com.ralvirex.driverapp.controllers.MessageController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.DecimalEditText;
import com.ralvirex.driverapp.view.NumericalEditText;

public class FormRequestInterrupt extends BaseInterrupt {

    public static FormRequestInterrupt newInstance() {
        return new FormRequestInterrupt();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        MaterialDialog md = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        LinearLayout linearLayout = new LinearLayout(getContext());

        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // Populate linear layout with form items

        for (FormRequestData formItem: FormRequestController.getItems()) {
            // Preset items get no row, so their value is never edited through this dialog.
            if (!formItem.isPreset)
                linearLayout.addView(getView(formItem, linearLayout));
        }

        // Horizontal padding for the list items
        linearLayout.setPadding(
                getResources().getDimensionPixelSize(R.dimen.list_margin),
                0,
                getResources().getDimensionPixelSize(R.dimen.list_margin),
                0
        );

        md.title(R.string.title_form_request, null);
        // Back presses and outside taps are both disabled, so the dialog can only be left through
        // OK or Cancel.
        md.cancelable(false);
        md.cancelOnTouchOutside(false);
        // The vertical layout of rows becomes the dialog body.
        DialogCustomViewExtKt.customView(md, null, linearLayout, false, false, false, false);

        md.positiveButton(R.string.ok, null, materialDialog -> {
            sendResponse();
            return null;
        });

        md.negativeButton(R.string.cancel, null, materialDialog -> {
            // Restore the status on cancel (No change)
            StatusController.setStatus(StatusController.getStatus());
            return null;
        });

        setMaterialDialog(md);
        return md;
        
    }

    private void sendResponse(){
        RalvirexMessenger.sendFormResponse();
    }

    /**
     * Inflates a row without attaching it and picks one input mode. A positive decimal place count
     * wins over maxLength: an item with maxLength 5 and 2 decimal places gets the decimal field.
     * An item with maxLength 0 and no decimal places gets only its label.
     */
    public View getView(FormRequestData formItem, ViewGroup parent){
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowView = inflater.inflate(R.layout.list_item_form, parent, false);

        final DecimalEditText decimalEditText = rowView.findViewById(R.id.tvListItemDecValue);
        final NumericalEditText intEditText = rowView.findViewById(R.id.tvListItemNumValue);

        final TextView label = rowView.findViewById(R.id.tvListItemName);
        label.setText(formItem.name);

        if (formItem.getDecimalPlaceCount() > 0){
            intEditText.setVisibility(View.GONE);
            decimalEditText.setVisibility(View.VISIBLE);
            // The field is pre-filled from formItem.value, so it shows whatever value the item
            // already holds.
            decimalEditText.init(formItem.maxLength, formItem.getDecimalPlaceCount(), formItem.getPassword(), formItem.value);
            decimalEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override
                public void afterTextChanged(Editable s) {
                    String value = decimalEditText.getText().toString();
                    // Group 1 is the run of leading zeros, and group 2 needs at least one digit,
                    // then optional separators and digits. With "." as the separator, "0012"
                    // becomes "12". "00.5" becomes "0.5" because the greedy ^0+ gives one zero
                    // back to \d+. A lone "0" does not match, so it stays.
                    String replacePattern = String.format("(^0+)(\\d+\\%s*\\d*\\%s*)",
                            UtilMethods.getDecimalSeparator(),
                            UtilMethods.getDecimalSeparator());

                    // The watcher runs only when leading zeros are not allowed. Calling setText
                    // re-enters this watcher, but on that pass nothing is left to strip, so it
                    // settles after one extra round. The selection is moved to the end because
                    // setText resets the cursor.
                    if (!formItem.getAllowLeadingZeros() && !value.equals(value.replaceAll(replacePattern, "$2"))){
                        // value contains leading zeros
                        value = value.replaceAll(replacePattern, "$2");
                        decimalEditText.setText(value);
                        decimalEditText.setSelection(decimalEditText.length());
                    }

                    // The item keeps the field's decimal string, not the raw text read above.
                    formItem.value = decimalEditText.getDecimalString();
                }
            });
        } else if (formItem.maxLength > 0) {
            decimalEditText.setVisibility(View.GONE);
            intEditText.setVisibility(View.VISIBLE);
            // Text items get plain text input with suggestions off; all other items get
            // number-only input.
            intEditText.setInputType(formItem.getText() ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_CLASS_NUMBER);
            intEditText.init(formItem.maxLength, formItem.getText(), formItem.getPassword(), formItem.value);
            intEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override
                public void afterTextChanged(Editable s) {
                    String value = intEditText.getText().toString();
                    // This is the same pattern as the decimal case, with the positional %1$s so
                    // the separator is passed only once.
                    String replacePattern = String.format("(^0+)(\\d+\\%1$s*\\d*\\%1$s*)", UtilMethods.getDecimalSeparator());

                    if (!formItem.getAllowLeadingZeros() && !value.equals(value.replaceAll(replacePattern, "$2"))){
                        // value contains leading zeros
                        value = value.replaceAll(replacePattern, "$2");
                        intEditText.setText(value);
                        intEditText.setSelection(intEditText.length());
                    }

                    // Unlike the decimal field, the stripped raw text itself is stored.
                    formItem.value = value;
                }
            });
        } else {
            decimalEditText.setVisibility(View.GONE);
            intEditText.setVisibility(View.GONE);
        }

        return rowView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This runs after every destruction, whether OK, Cancel or the system ended the dialog.
        MessageController.notifyListeners();
    }

    @Override
    public void close() {

    }

}
