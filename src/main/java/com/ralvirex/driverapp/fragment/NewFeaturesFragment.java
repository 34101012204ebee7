/*
 * The fragment shows a panel listing FeatureController's new features in a RecyclerView, with a
 * "learn more" label that carries an icon. It registers with MainActivity as the back listener for
 * NEW_FEATURES_DETAIL from onResume to onPause. Its own onBackPressed returns false, so it never
 * consumes back itself, and the close control routes through the activity's back handling.
 */
package com.ralvirex.driverapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.adapter.SettingsListAdapter;
import com.ralvirex.driverapp.controllers.FeatureController;
import com.ralvirex.driverapp.interfaces.OnBackPressedListener;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.mikepenz.iconics.view.IconicsTextView;

public class NewFeaturesFragment extends BaseFragment implements View.OnClickListener, OnBackPressedListener {

    private View rootView;

    public static NewFeaturesFragment newInstance() {
        return new NewFeaturesFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity) getBaseActivity()).removeFragmentBackListener(NavigationViewModel.FragmentDetail.NEW_FEATURES_DETAIL);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getBaseActivity()).addFragmentBackListener(NavigationViewModel.FragmentDetail.NEW_FEATURES_DETAIL, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_new_features, container, false);
        // Clicks on the root are consumed, but onClick acts only on tv_close.
        rootView.setOnClickListener(this);
        View closeView = rootView.findViewById(R.id.tv_close);
        closeView.setOnClickListener(this);

        RecyclerView recyclerView = rootView.findViewById(R.id.feature_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        SettingsListAdapter settingsListAdapter = new SettingsListAdapter(FeatureController.getNewFeature());
        recyclerView.setAdapter(settingsListAdapter);

        IconicsTextView learnMoreLabel = rootView.findViewById(R.id.new_features_learn_more);
        // The Iconics token in braces is rendered by IconicsTextView as a help icon inside the
        // formatted string.
        learnMoreLabel.setText(getString(R.string.new_features_learn_more, "{gmi-help-outline}"));

        return rootView;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.tv_close) {
            // Closing goes through the activity's back press, the same path as the device back
            // key.
            getActivity().onBackPressed();
        }
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves the back press to the activity.
        return false;
    }
}
