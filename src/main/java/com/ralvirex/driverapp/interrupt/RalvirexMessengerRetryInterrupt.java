/*
 * Asks the user whether to resend a command whose send failed, as a dialog fragment. newInstance
 * puts the response object in the RetryController singleton's cache and stores only its UUID in
 * the arguments, and onCreateDialog fetches the response from that cache by the UUID. The dialog's
 * wording depends on whether the response reports internet access. The Yes button calls
 * RalvirexMessenger.send and the No button calls doNotRetry. Cancelling or closing the dialog also
 * calls doNotRetry. The shared responded flag lets only the first of these to run take effect.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.commands.BaseCommand;
import com.ralvirex.driverapp.controllers.RetryController;
import com.ralvirex.driverapp.util.RalvirexMessenger;

import java.util.UUID;

public class RalvirexMessengerRetryInterrupt extends BaseInterrupt {

    /**
     * Bundle key for the UUID that links this fragment to its cached response object.
     */
    public static final String RESPONSE_UUID = "RESPONSE_UUID";

    /**
     * Set from the cached response in onCreateDialog, then passed to send or doNotRetry by
     * whichever handler acts first.
     */
    private BaseCommand baseCommand;
    /**
     * Becomes true on the first Yes, No, cancel or close, so send and doNotRetry cannot both run,
     * and neither runs twice.
     */
    private boolean responded;

    /**
     * The response must be cached before the fragment is shown, because onCreateDialog finds it
     * again only through the UUID saved here.
     */
    public static RalvirexMessengerRetryInterrupt newInstance(RalvirexMessenger.ResponseObject responseObject) {
        final RalvirexMessengerRetryInterrupt instance = new RalvirexMessengerRetryInterrupt();
        RetryController.Companion.getInstance().addToCache(responseObject);

        Bundle args = new Bundle();
        args.putSerializable(RESPONSE_UUID, responseObject.getUuid());
        instance.setArguments(args);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        UUID uuid = (UUID)getArguments().getSerializable(RESPONSE_UUID);
        // With no UUID or no cached response, the fragment dismisses itself but still returns an
        // empty dialog, since this method must hand back a Dialog.
        if (uuid == null) {
            dismiss();
            return new MaterialDialog(requireContext(), MaterialDialog.getDEFAULT_BEHAVIOR());
        }
        RalvirexMessenger.ResponseObject responseObject = RetryController.Companion.getInstance().getMessenger(uuid);
        if (responseObject == null) {
            dismiss();
            return new MaterialDialog(requireContext(), MaterialDialog.getDEFAULT_BEHAVIOR());
        }
        baseCommand = responseObject.getBaseCommand();
        // Picks the sending-error texts when there is internet, otherwise the connection-error
        // texts; both branches wire the same button actions.
        final boolean hasInternet = responseObject.hasInternet();

        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.message_content, null, false); //ViewGroup should be null, it gets added to this.
        TextView textView = contentView.findViewById(R.id.messageText);

        MaterialDialog dialog = null;


        if (hasInternet) {
            // Resolves the command's name resource to text and puts it into the message, with an
            // empty string as the second format argument.
            textView.setText(getActivity().getString(R.string.message_sending_error, getActivity().getString(baseCommand.getCommandName()), ""));
            dialog = new MaterialDialog(requireContext(), MaterialDialog.getDEFAULT_BEHAVIOR())
                    .title(R.string.connection_error, null);
            DialogCustomViewExtKt.customView(dialog, null, contentView, false, false, false, false);
            dialog.positiveButton(R.string.yes, null, materialDialog -> {
                if (!responded) {
                    responded = true;
                    RalvirexMessenger.send(baseCommand);
                }
                return null;
            });
            dialog.negativeButton(R.string.no, null, materialDialog -> {
                if (!responded) {
                    responded = true;
                    RalvirexMessenger.doNotRetry(baseCommand);
                }
                return null;
            });
        } else {
            textView.setText(getActivity().getString(R.string.message_connection_error, getActivity().getString(baseCommand.getCommandName())));
            dialog = new MaterialDialog(requireContext(), MaterialDialog.getDEFAULT_BEHAVIOR())
                    .title(R.string.no_connection_error, null);
            DialogCustomViewExtKt.customView(dialog, null, contentView, false, false, false, false);
            dialog.positiveButton(R.string.yes, null, materialDialog -> {
                if (!responded) {
                   responded = true;
                   RalvirexMessenger.send(baseCommand);
                }
                return null;
            }).negativeButton(R.string.no, null, materialDialog -> {
                if (!responded) {
                   responded = true;
                   RalvirexMessenger.doNotRetry(baseCommand);
                }
                return null;
            });
        }
        // Registers the dialog with the base class before returning it.
        setMaterialDialog(dialog);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (!responded) {
            responded = true;
            RalvirexMessenger.doNotRetry(baseCommand);
        }
    }

    @Override
    public void close() {
        if (!responded) {
            responded = true;
            RalvirexMessenger.doNotRetry(baseCommand);
        }
    }
}
