/*
 * Lets the driver pick a tariff from Connection's available tariff names in a single-choice list.
 * The chosen index is stored and mapped back to a name, which is selected through Connection. If
 * the fragment was created with startMeter true, the meter is also started and the main fragment's
 * views are refreshed. The last chosen index survives recreation through the saved instance state.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.list.DialogSingleChoiceExtKt;
import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.Connection;

import java.util.List;

public class TariffListInterrupt extends BaseInterrupt {

    /**
     * Argument key for the flag passed to newInstance.
     */
    private static final String START_METER = "START_METER";
    private static final String SELECTED_ITEM = "selectedItem";
    private List<String> tariffNames;
    private int selectedItem;
    private boolean startMeter;

    public static TariffListInterrupt newInstance(boolean startMeter) {
        TariffListInterrupt fragment = new TariffListInterrupt();
        Bundle bundle = new Bundle();
        bundle.putBoolean(START_METER, startMeter);
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        startMeter = getArguments().getBoolean(START_METER);
        // Restores the last chosen index, or 0 on a fresh start.
        selectedItem = savedInstanceState != null ? savedInstanceState.getInt(SELECTED_ITEM, 0) : 0;

        // Kept in a field because sendSelection turns the list index back into a name from this
        // same list.
        tariffNames = Connection.getAvailableTariffNames();

        MaterialDialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        dialog.title(R.string.select_tariff, null);

        // No initial selection is set (-1), and waitForPositiveButton is true, so the library
        // reports the choice to this callback when OK is pressed.
        DialogSingleChoiceExtKt.listItemsSingleChoice(dialog, null, tariffNames, null, -1, true, -1, -1, (dialog1, index, text) -> {
            selectedItem = index;
            sendSelection();
            return null;
        });

        dialog.positiveButton(R.string.ok, null, null);

        dialog.negativeButton(R.string.cancel, null, null);

        setMaterialDialog(dialog);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_ITEM, selectedItem);
    }

    @Override
    public void close() {
    }

    private void sendSelection() {
        // The index comes from the list built from tariffNames, so it lines up with this lookup.
        Connection.selectTariffByName(tariffNames.get(selectedItem));
        if (startMeter) {
            RalvirexMessenger.startMeter(null);

            // getContext() is null once the fragment is detached; the refresh also requires the
            // main fragment to exist and treats the host as MainActivity.
            if ((getContext() != null) && ((MainActivity) getContext()).getMainFragment() != null) {
                ((MainActivity) getContext()).getMainFragment().refreshFragments();
            }
        }
    }
}
