/*
 * Progress dialog for a card-reader payment. It registers with the shared payment subject as a
 * ProgressListener when its dialog is built and shows each progress message in its text view. An
 * abort button appears only when the subject reports that the payment can be aborted. close()
 * detaches the listener; nothing else in this class removes it.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.paymentHandlers.PaymentSubject;

public class CardReaderProgressInterrupt extends BaseInterrupt implements PaymentSubject.ProgressListener {

    private TextView iMessage;

    public static CardReaderProgressInterrupt newInstance() {

        return new CardReaderProgressInterrupt();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.card_reader_progress, null, false);

        iMessage = rootView.findViewById(R.id.messageText);

        // The listener is attached before the dialog is returned, so progress messages reach
        // iMessage from the moment the dialog is built.
        DataStore.getPaymentSubject().attach(this);

        if (DataStore.getPaymentSubject().canAbortPayment()) {
            Button abortButton = rootView.findViewById(R.id.btnAbort);
            abortButton.setOnClickListener(v -> DataStore.getPaymentSubject().abortTransaction());
            abortButton.setVisibility(View.VISIBLE);
        }

        MaterialDialog alertDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        alertDialog.title(R.string.card_payment, null);
        DialogCustomViewExtKt.customView(alertDialog, null, rootView, false, false, false, false);
        setMaterialDialog(alertDialog);
        return alertDialog;

    }

    @Override
    public void close() {
        DataStore.getPaymentSubject().remove(this);
    }

    @Override
    public void onProgressMessage(String message) {
        // This depends on onCreateDialog having run, because iMessage is assigned only there.
        iMessage.setText(message);
    }
}
