/*
 * Offers to resend a failed web API request. newInstance caches the response object in
 * RetryController and passes only its UUID as an argument; onCreateDialog fetches it again and
 * returns an empty dialog while dismissing if either the UUID or the cached object is missing. The
 * title, text and Yes action depend on three things: whether a web API token exists, whether the
 * holder reports internet, and whether the request was already retried. Yes resends the same
 * holder through WebAPIConnection.send. No, cancel and close each report a FAILED response with
 * the original UUID to WebAPIConnection's listeners.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.controllers.RetryController;
import com.ralvirex.driverapp.services.WebAPIConnection;

import java.util.ArrayList;
import java.util.UUID;

public class WebAPIConnectionRetryInterrupt extends BaseInterrupt {

    /**
     * Argument key for the UUID used to fetch the cached response object.
     */
    public static final String RESPONSE_OBJECTS_UUID = "RESPONSE_OBJECTS_UUID";
    private WebAPIConnection.Holder holder;
    private WebAPIConnection.ResponseObject responseObject;

    public static WebAPIConnectionRetryInterrupt newInstance(WebAPIConnection.ResponseObject responseObject) {
        // Only the serializable UUID goes into the arguments; the full object stays in
        // RetryController's cache for lookup.
        RetryController.Companion.getInstance().addToCache(responseObject);

        WebAPIConnectionRetryInterrupt fragment = new WebAPIConnectionRetryInterrupt();
        Bundle bundle = new Bundle();
        bundle.putSerializable(RESPONSE_OBJECTS_UUID, responseObject.getUuid());
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        UUID uuid = (UUID) getArguments().getSerializable(RESPONSE_OBJECTS_UUID);

        // onCreateDialog must return a non-null dialog, so an unused empty one is returned after
        // dismiss() is requested.
        if (uuid == null) {
            dismiss();
            return new MaterialDialog(requireContext(), MaterialDialog.getDEFAULT_BEHAVIOR());
        }

        this.responseObject = RetryController.Companion.getInstance().getConnection(uuid);

        // A UUID with no cached object is handled the same way.
        if (this.responseObject == null) {
            dismiss();
            return new MaterialDialog(requireContext(), MaterialDialog.getDEFAULT_BEHAVIOR());
        }

        this.holder = this.responseObject.getHolder();

        // With several errors, each message is followed by ", " (two errors give "a, b, "); a
        // single error adds just its message; a null or empty list adds nothing.
        ArrayList<Exception> exceptions = this.responseObject.getErrors();
        StringBuilder errorMessage = new StringBuilder();

        if (exceptions != null) {
            if (exceptions.size() > 1) {
                for (Exception e : exceptions) {
                    errorMessage.append(e.getMessage()).append(", ");
                }
            } else if (exceptions.size() == 1)
                errorMessage.append(exceptions.get(0).getMessage());
        }

        boolean hasInternet = this.holder.hasInternet();
        // firstRetry is true only when online and the holder has not been retried yet.
        boolean firstRetry = hasInternet && !this.holder.isRetried();
        boolean hasToken = (ApiConfiguration.webApiToken != null);

        View customView = LayoutInflater.from(getContext()).inflate(R.layout.message_content, null, false);

        TextView textView = customView.findViewById(R.id.messageText);
        // Placeholder text; every branch below replaces it.
        textView.setText(R.string.init_code_in_use_message);

        MaterialDialog materialDialog = new MaterialDialog(requireContext(), MaterialDialog.getDEFAULT_BEHAVIOR());

        // A missing token blocks resending for every request except one named Authenticate, which
        // keeps the retry choices.
        if (!hasToken && !"Authenticate".equals(this.holder.getName())) {
            // no token, and this is not the authentication request itself
            textView.setText(R.string.message_no_token_error);
            materialDialog.title(R.string.no_token_error, null);
            materialDialog.positiveButton(R.string.ok, null, dialog -> {
                // OK only reports the original UUID as FAILED, so listeners matching that UUID get
                // an answer instead of a resend.
                WebAPIConnection.notifyListeners(new WebAPIConnection.ResponseObject(responseObject.getUuid(), WebAPIConnection.CommandStatus.FAILED, null, holder));
                return null;
            });
        } else {
            materialDialog.positiveButton(R.string.yes, null, dialog -> {
                // Sends here only when firstRetry is false, meaning offline or already retried.
                // For the first online retry, the callback added in the hasInternet branch marks
                // the holder retried and sends it.
                if (!firstRetry) {
                    WebAPIConnection.send(this.holder);
                }
                return null;
            });

            // Online and already retried shows the collected error detail; online on the first try
            // shows the plain sending error; offline shows the no-connection message.
            if (hasInternet && this.holder.isRetried()) {
                String errorName = this.holder.getName();
                String errorDetail = errorMessage.toString();
                // The middle format argument is left as an empty string.
                textView.setText(requireContext().getString(R.string.message_sending_detail_error, errorName, "", errorDetail));
                materialDialog.title(R.string.connection_error, null);
            } else if (hasInternet) {
                String errorName = this.holder.getName();
                textView.setText(requireContext().getString(R.string.message_sending_error, errorName, ""));
                materialDialog.title(R.string.connection_error, null);
                materialDialog.positiveButton(R.string.yes, null, dialog -> {
                    this.holder.setRetried(true);
                    WebAPIConnection.send(this.holder);
                    return null;
                });
            } else {
                String errorName = this.holder.getName();
                textView.setText(requireContext().getString(R.string.message_connection_error, errorName));
                materialDialog.title(R.string.no_connection_error, null);
            }
        }

        // Attached after a branch has chosen the message text.
        DialogCustomViewExtKt.customView(materialDialog, null, customView, false, false, false, false);

        // No is added in every branch, including the no-token case.
        materialDialog.negativeButton(R.string.no, null, dialog -> {
            WebAPIConnection.notifyListeners(new WebAPIConnection.ResponseObject(responseObject.getUuid(), WebAPIConnection.CommandStatus.FAILED, null, this.holder));
            return null;
        });

        setMaterialDialog(materialDialog);
        return materialDialog;
    }

    @Override
    public void close() {
        // Reports the same FAILED response as No, with the cached UUID and holder.
        WebAPIConnection.notifyListeners(new WebAPIConnection.ResponseObject(this.responseObject.getUuid(), WebAPIConnection.CommandStatus.FAILED, null, this.holder));
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or outside tap also reports failure, so listeners waiting on this UUID get
        // an answer whenever the dialog ends without a resend.
        WebAPIConnection.notifyListeners(new WebAPIConnection.ResponseObject(this.responseObject.getUuid(), WebAPIConnection.CommandStatus.FAILED, null, this.holder));
    }
}
