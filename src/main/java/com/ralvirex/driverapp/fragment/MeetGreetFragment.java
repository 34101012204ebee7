/*
 * Shows an editable meet & greet sign: every change to the input is copied into the customer-name
 * TextView. On first creation the input is filled with the final stage's passenger name. Unless
 * the destination is hidden, a second line adds the house number and the address text before its
 * first comma. The close button asks MainActivity to remove this detail fragment. On resume the
 * top padding is increased when the meter is visible.
 */
package com.ralvirex.driverapp.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.util.AddressHelper;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.ralvirex.driverservice.RalvirexJob;

public class MeetGreetFragment extends BaseFragment {
	public static final String STAGE = "STAGE";
	private View rootView;
	private EditText edit;
	private TextView text;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_meet_greet, container, false);

		text = rootView.findViewById(R.id.customer_name);

		View close = rootView.findViewById(R.id.closeButton);
		getArguments().getInt(STAGE);
		close.setOnClickListener(v -> ((MainActivity)getActivity()).removeFragment(NavigationViewModel.FragmentDetail.MEET_GREET_DETAIL));
		edit = rootView.findViewById(R.id.input);
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Also fires for the setText calls below, so the prefilled text appears in the
				// display view as well.
				text.setText(charSequence);
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		// After recreation the prefill is skipped, so it does not replace the text the driver had
		// edited.
		if (savedInstanceState != null) {
			return rootView;
		}

		RalvirexJob.Stage stageToUse = JobController.getFinalStage();
		String customerName = JobController.getStageItemValue(stageToUse, JobController.StageTag.PASSENGER_NAME);
		if (customerName != null && stageToUse != null) {

			// Keeps only the text before the first comma. Example: "High Street, Town" becomes
			// "High Street" before case fixing, and with house number "12" the line reads "12 High
			// Street".
			String destinationAddress = AddressHelper.fixCaseForAddress(stageToUse.Address.split(",")[0]);
			String houseNumber = JobController.getStageItemValue(stageToUse, JobController.StageTag.HOUSE_NUMBER);

			if (!StatusController.getHideDestination()) {
				if (houseNumber != null) {
					destinationAddress = String.format("%s %s", houseNumber, destinationAddress);
				}
				edit.setText(customerName + "\n" + destinationAddress);
			} else {
				edit.setText(customerName);
			}


		} else if (customerName != null){
			edit.setText(customerName);
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		if(UtilMethods.isMeterVisible()){
			int height = UtilMethods.getMeterHeight(getContext());
			int padding = getActivity().getResources().getDimensionPixelSize(R.dimen.meter_top_padding);
			// Moves the content below the meter: top padding is meter height plus
			// meter_top_padding, the bottom padding is kept, and left and right padding become
			// zero.
			rootView.setPadding(0, height + padding, 0, rootView.getPaddingBottom());
		}
	}

	@Override
	public View getRootView() {
		return rootView;
	}
}
