/*
 * Lets the driver draw a signature and accept it for the current job. The accept button is enabled
 * only after something has been drawn and is disabled again on clear. On accept, if the driver
 * settings want a name with the signature, the vertices and the name argument are sent to the
 * server, and the screen waits until doAfter gets the reply. Otherwise the signature is stored
 * through Connection and the screen is left at once. Both successful paths set the DataStore
 * signature flag and go back.
 */
package com.ralvirex.driverapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.SigView;

import java.util.UUID;

public class SignatureCaptureFragment extends BaseFragment implements WebAPIConnection.CommandListener {
    /**
     * The argument key for the signer's name; when the key is absent, name stays null.
     */
    public static final String PARAM_NAME = "name";

    private static final String SIGNATURE_WITH_NAME_UUID = "SIGNATURE_WITH_NAME_UUID";
    private View rootView;
    private View accept;
    private SigView ink;

    /**
     * The id of the pending upload, or null when none is pending; it is used to match the reply
     * and to drive the loading indicator.
     */
    private UUID signatureWithNameUUID;
    private String name;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            name = getArguments().getString(PARAM_NAME);
        }
        rootView = inflater.inflate(R.layout.fragment_signature_capture, container, false);
        accept = rootView.findViewById(R.id.btnAccept);
        ink = rootView.findViewById(R.id.ink);
        // Keeps the enabled state of the accept button in step with whether the canvas holds ink.
        ink.addInkListener(new SigView.InkListener() {
            @Override
            public void onInkClear() {
                accept.setEnabled(false);
            }

            @Override
            public void onInkDraw() {
                accept.setEnabled(true);
            }
        });
        // The button starts disabled so that an empty canvas cannot be accepted.
        accept.setEnabled(false);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ApiConfiguration.getDriverSettings().nameWithSignature()) {
                    // The indicator for any earlier upload is stopped before its id is replaced,
                    // so only the newest upload is tracked and a reply to an earlier one is no
                    // longer matched.
                    getBaseActivity().stopLoading(signatureWithNameUUID);
                    // The blob combines the drawn vertices with the name argument and is sent for
                    // the current job's booking id.
                    signatureWithNameUUID = WebAPIConnection.sendSignatureWithName(JobController.getJob().BookingID, Connection.signatureToBlob(ink.getRalvirexSignatureVertices(), SignatureCaptureFragment.this.name));
                    getBaseActivity().startLoading(signatureWithNameUUID);

                } else {
                    // No server round trip is made on this path: the signature is stored, the flag
                    // is set and the screen is left right away.
                    Connection.setSignature(ink.getRalvirexSignatureVertices());
                    DataStore.setSignatureSet(true);
                    getActivity().onBackPressed();
                }
            }
        });

        rootView.findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ink.clear();
            }
        });

        return rootView;
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // This pairs with onResume, which attaches the listener again and restarts the indicator
        // if an upload is still pending.
        WebAPIConnection.remove(this);

        if (signatureWithNameUUID != null) {
            getBaseActivity().stopLoading(signatureWithNameUUID);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        WebAPIConnection.attach(this);
        if (signatureWithNameUUID != null) {
            getBaseActivity().startLoading(signatureWithNameUUID);
        }
    }

    @Override
    public boolean doAfter(WebAPIConnection.ResponseObject response) {
        // A matching reply clears the id. Success sets the flag and goes back, retry tracks the
        // new id from the dialog, and any other failure leaves the driver on this screen to accept
        // again.
        if (UtilMethods.isMessage(signatureWithNameUUID, response)) {
            getBaseActivity().stopLoading(signatureWithNameUUID);
            signatureWithNameUUID = null;
            if (response.isSuccess()) {
                DataStore.setSignatureSet(true);
                getActivity().onBackPressed();
            } else if (response.isRetry()) {
                signatureWithNameUUID = getBaseActivity().retryDialog(response);
                getBaseActivity().startLoading(signatureWithNameUUID);
            }
            return true;
        }

        // Replies to other requests are left for other listeners.
        return false;
    }
}
