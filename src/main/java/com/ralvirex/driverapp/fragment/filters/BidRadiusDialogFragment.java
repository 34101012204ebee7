/*
 * Dialog that toggles whether bookings outside the bid radius are shown. The switch starts from
 * the current work filter. OK simply dismisses when the value is unchanged. Otherwise it swaps the
 * button for a spinner and passes the new value to MainActivity.summitWorkFilterChange. onFail
 * undoes that swap and shows a toast, leaving the dialog open for another try.
 */
package com.ralvirex.driverapp.fragment.filters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.DataStore;

public class BidRadiusDialogFragment  extends DialogFragment {
    SwitchCompat radius;
    ProgressBar loader;
    Button okButton;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_dialog_bid_radius, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        radius = view.findViewById(R.id.bid_radius_switch);
        loader = view.findViewById(R.id.bid_radius_loading);
        okButton = view.findViewById(R.id.bid_radius_ok);

        radius.setChecked(Configuration.driverDetails.getWorkFilter().showBookingsOutsideBidRadius);
        loader.setVisibility(View.GONE);
        okButton.setOnClickListener((v) -> {
            // Comparing with the stored filter avoids a request when the driver did not change the
            // switch.
            if (radius.isChecked() == Configuration.driverDetails.getWorkFilter().showBookingsOutsideBidRadius) {
                dismiss();
            } else {
                v.setVisibility(View.GONE);
                loader.setVisibility(View.VISIBLE);

                MainActivity activity = (MainActivity) getActivity();
                // The request is sent only while the dialog is attached to an activity.
                if (activity != null) {
                    activity.summitWorkFilterChange(radius.isChecked());
                }
            }
        });
    }

    /**
     * Expects onViewCreated to have run already, because okButton and loader are assigned there.
     */
    public void onFail() {
        okButton.setVisibility(View.VISIBLE);
        loader.setVisibility(View.GONE);
        Toast.makeText(DataStore.getMainApplication(), R.string.bid_radius_fail, Toast.LENGTH_LONG).show();
    }
}
