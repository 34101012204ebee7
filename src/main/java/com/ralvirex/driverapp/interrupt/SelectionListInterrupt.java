/*
 * Shows a single-choice list whose title, optional heading and items all come from
 * SelectionListController's static state. A chosen index is written back to that controller and
 * then sent through BidJobListDataController, together with the controller's message and selection
 * references. The index is saved across re-creation and pre-checks the restored entry.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.list.DialogSingleChoiceExtKt;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.bids.BidJobListDataController;
import com.ralvirex.driverapp.controllers.SelectionListController;

import java.util.Arrays;

public class SelectionListInterrupt extends BaseInterrupt {
	/**
	 * Index of the chosen option. It is restored from the saved state and passed back as the
	 * initial selection.
	 */
	private int selectedItem;

	public static SelectionListInterrupt getInstance() {
		return new SelectionListInterrupt();
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get any required state data from instance bundle.
		if (savedInstanceState != null) {
			this.selectedItem = savedInstanceState.getInt("selectedItem", 0);
		} else {
			this.selectedItem = 0;
		}

		// The array is sized once from getCount, and the loop fills it in controller order.
		String[] options = new String[SelectionListController.getCount()];
		for (int i = 0; i < SelectionListController.getCount(); i++) {
			options[i] = SelectionListController.getItemText(i);
		}

		String heading = SelectionListController.getHeading();
		String title = SelectionListController.getTitle();

		MaterialDialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());

		dialog.title(null, title);
		// A null or empty heading leaves the dialog with a title and no message line.
		if (heading != null && !heading.isEmpty()) {
			dialog.message(null, heading, null);
		}

		// Reads the theme colour app_dialog_text_secondary, falling back to transparent if it is
		// not set. The TypedArray is recycled right after the read.
		TypedArray ta = getActivity().obtainStyledAttributes(new int[]{R.attr.app_dialog_text_secondary});
		int textColor = ta.getColor(0, Color.TRANSPARENT);
		ta.recycle();

		// The same theme colour is used for both checked and unchecked items. The callback stores
		// the position and sends it immediately.
		DialogSingleChoiceExtKt.listItemsSingleChoice(dialog, null, Arrays.asList(options), null, selectedItem, true, textColor, textColor, (dialog1, position, text) -> {selectedItem = position; sendSelection(); return null;});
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
		// A negative index sends nothing. The index is stored in the controller before
		// getSelectionReference is read for sending.
		if (selectedItem >= 0) {
			SelectionListController.setSelectionIndex(selectedItem);
			BidJobListDataController.sendSelectionList(SelectionListController.getMessageReference(), SelectionListController.getSelectionReference());
		}
	}

	@Override
	public void close() {
		//Ignore close
	}
}
