/*
 * Offers a single-choice list of places to plot: entry 0 is the current location, and each
 * following entry is one of the driver's plot zones. Choosing an entry records its position and
 * sends it at once through sendSelection.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.list.DialogSingleChoiceExtKt;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.Connection;

import java.util.ArrayList;
import java.util.List;

public class ReplotListInterrupt extends BaseInterrupt {
	/**
	 * List position of the choice. Position 0 means current location, and position n means zone
	 * n-1. It is saved across re-creation.
	 */
	private int selectedItem;

	public static ReplotListInterrupt newInstance() {
		return new ReplotListInterrupt();
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get any required state data from instance bundle.
		if (savedInstanceState != null) {
			this.selectedItem = savedInstanceState.getInt("selectedItem", 0);
		} else {
			selectedItem = 0;
		}

		List<Short> zones = ApiConfiguration.getDriverSettings().getPlotZones();

		List<String> item = new ArrayList<>();
		// The current-location entry takes index 0, which shifts every zone down one place in the
		// list.
		item.add(getContext().getString(R.string.use_current_location));
		for (int i = 0; i < zones.size(); i++) {
			item.add(Connection.getZoneName(zones.get(i)));
		}

		MaterialDialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
		dialog.title(R.string.plot_in_zone, null);
		// An initial selection of -1 leaves no entry checked. The two -1 colours leave checked and
		// unchecked colours at the library's defaults.
		DialogSingleChoiceExtKt.listItemsSingleChoice(dialog, null, item, null, -1, true, -1, -1, (dialog1, position, text) -> {selectedItem = position; sendSelection(); return null;});
		dialog.positiveButton(R.string.ok, null, null);
		dialog.negativeButton(R.string.cancel, null, null);

		setMaterialDialog(dialog);
		return dialog;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save state data to the bundle.
		outState.putInt("selectedItem", selectedItem);
	}

	private void sendSelection() {
		// A positive position is mapped back to a zone. For example, position 2 sends plot zone
		// index 1, and position 0 sends a plain replot. Negative positions send nothing.
		if (selectedItem > 0) {
			RalvirexMessenger.plotInZone(ApiConfiguration.getDriverSettings().getPlotZones().get(selectedItem - 1));
		} else if (selectedItem == 0) {
			RalvirexMessenger.replot();
		}
	}

	@Override
	public void close() {
	}
}
