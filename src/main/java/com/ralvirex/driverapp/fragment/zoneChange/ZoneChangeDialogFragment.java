/*
 * Shows a zone-change confirmation in one of two wordings, picked by the forRest flag kept in the
 * fragment's arguments. Confirming removes the ZONE_CHANGE_WARNING screen through MainActivity,
 * and only in the non-rest case then asks the activity to show the new zones.
 */
package com.ralvirex.driverapp.fragment.zoneChange;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.fragment.BaseFragment;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;

public class ZoneChangeDialogFragment extends BaseFragment
{

    private View rootView;
    private static final String FOR_REST = "forRest";

    public static ZoneChangeDialogFragment newInstance(Boolean forRest)
    {
        ZoneChangeDialogFragment fragment = new ZoneChangeDialogFragment();
        Bundle bundle = new Bundle();
        // Keeping the flag in the arguments lets it survive when the system recreates the
        // fragment. The Boolean is unboxed here, so a null value throws.
        bundle.putBoolean(FOR_REST, forRest);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_zone_change_dialog, container, false);
        // Only newInstance sets the arguments, so the fragment has to be created through it.
        final boolean forRest = getArguments().getBoolean(FOR_REST);
        TextView title = rootView.findViewById(R.id.title);
        TextView body = rootView.findViewById(R.id.message);
        if (forRest)
        {
            title.setText(R.string.zone_change_dialog_title_reset);
            body.setText(R.string.zone_change_dialog_text_reset);
        } else
        {
            title.setText(R.string.zone_change_dialog_title);
            body.setText(R.string.zone_change_dialog_text);
        }
        rootView.findViewById(R.id.confirm).setOnClickListener(v -> {
            MainActivity activity = (MainActivity) requireActivity();
            activity.removeFragment(NavigationViewModel.FragmentDetail.ZONE_CHANGE_WARNING);
            // With forRest true, confirming only closes the dialog.
            if (!forRest)
            {
                activity.showNewZones();
            }
        });

        return rootView;
    }

    @Override
    public View getRootView()
    {
        return rootView;
    }
}
