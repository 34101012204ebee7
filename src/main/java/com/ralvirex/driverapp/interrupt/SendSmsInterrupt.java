/*
 * Shows a dialog where the driver types a phone number, prefilled from the stored driver details,
 * and asks the web API to text a link to that number. Pressing OK checks the number against the
 * platform phone pattern, swaps the OK label for a loading view and keeps the request UUID
 * returned by SendSmsLinkToNumber.perform. Between onResume and onPause the fragment is registered
 * with WebAPIConnection, and doAfter acts only on the response carrying that UUID. Success
 * dismisses the dialog with a toast, a retryable failure hands off to the activity's retry dialog
 * and watches its new UUID, and any other failure restores the OK label.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.services.SendSmsLinkToNumber;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.UtilMethods;

import java.util.UUID;

public class SendSmsInterrupt extends BaseInterrupt implements WebAPIConnection.CommandListener {

    /**
     * Argument key for the link passed to newInstance; validateNumber reads it back when sending.
     */
    private static final String URL = "URL";
    private EditText editNumber;
    private View loadingView;
    private TextView okTextView;
    /**
     * UUID of the request in flight, compared in doAfter; it is cleared when its response arrives.
     */
    private UUID requestUuid;
    private MaterialDialog materialDialog;

    /**
     * Keeps the link in the fragment arguments, which the platform restores when the fragment is
     * recreated.
     */
    public static SendSmsInterrupt newInstance(String url) {
        SendSmsInterrupt fragment = new SendSmsInterrupt();
        Bundle bundle = new Bundle();
        bundle.putString(URL, url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View sendLinkAsSms = LayoutInflater.from(getActivity())
                .inflate(R.layout.send_link_as_sms_interrupt, null, false);

        editNumber = sendLinkAsSms.findViewById(R.id.number);
        editNumber.setText(Configuration.driverDetails.getMobileNumber());

        // The layout's own buttons drive the dialog, so Cancel closes it directly instead of
        // relying on dialog action buttons.
        sendLinkAsSms.findViewById(R.id.cancel_button)
                .setOnClickListener(v -> materialDialog.dismiss());

        // The input is trimmed first, so surrounding spaces do not make the pattern fail.
        sendLinkAsSms.findViewById(R.id.ok_button)
                .setOnClickListener(v ->
                        validateNumber(editNumber.getText().toString().trim())
                );

        okTextView = sendLinkAsSms.findViewById(R.id.ok_text);
        loadingView = sendLinkAsSms.findViewById(R.id.loading);

        materialDialog = new MaterialDialog(requireContext(), MaterialDialog.getDEFAULT_BEHAVIOR());
        materialDialog.setContentView(sendLinkAsSms);
        materialDialog.noAutoDismiss();

        setDialogStyle(materialDialog);

        return materialDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The response callback doAfter is only registered while the fragment is resumed.
        WebAPIConnection.attach(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        WebAPIConnection.remove(this);
    }

    @Override
    public void close() {
    }

    /**
     * matches() needs the whole string to fit Patterns.PHONE, which allows digits with separators
     * such as spaces, dashes, dots, a leading + and parentheses. For example, "555 0100" passes,
     * while "" and "abc" fail.
     */
    public boolean validCellPhone(String number) {
        return android.util.Patterns.PHONE.matcher(number).matches();
    }

    private void validateNumber(String number) {
        if (!validCellPhone(number)) {
            Toast.makeText(getMainActivity(), R.string.numbers_only, Toast.LENGTH_SHORT).show();
            return;
        }
        // The spinner stays up until doAfter either dismisses the dialog or restores the label.
        okTextView.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        requestUuid = SendSmsLinkToNumber.perform(number, getArguments().getString(URL));
    }

    private void setDialogStyle(MaterialDialog materialDialog) {
        // Both the window and the dialog view are cleared, so only the inflated layout's own
        // background shows.
        materialDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        materialDialog.getView().setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public boolean doAfter(WebAPIConnection.ResponseObject responseObject) {
        // Responses for other requests return false and are left alone; a matching one returns
        // true once handled.
        if (UtilMethods.isMessage(requestUuid, responseObject)) {
            // Cleared before branching so a repeated response for the same request is ignored;
            // only the retry branch sets a new UUID.
            requestUuid = null;
            if (responseObject.isSuccess()) {
                materialDialog.dismiss();
                Toast.makeText(requireActivity(), R.string.message_sent, Toast.LENGTH_LONG).show();
            } else {
                if (responseObject.isRetry()) {
                    // The spinner stays visible while the retry runs, and its outcome arrives
                    // under the returned UUID.
                    requestUuid = getBaseActivity().retryDialog(responseObject);
                } else {
                    okTextView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                }
            }
            return true;
        }
        return false;
    }
}
