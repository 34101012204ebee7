/*
 * Lists fixed identification details of the app, namely make, model, app version, meter
 * certification and OS, as title and value pairs in a RecyclerView. update rebuilds the map from
 * string resources on each onResume and passes it to the adapter.
 */
package com.ralvirex.driverapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.adapter.SystemIdentificationRecyclerViewAdapter;

import java.util.LinkedHashMap;

public class SystemIdentificationFragment extends BaseFragment {

    private View rootView;

    private SystemIdentificationRecyclerViewAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_system_identification, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.system_identification_items);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new SystemIdentificationRecyclerViewAdapter(getActivity());
        recyclerView.setAdapter(mAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // update uses the adapter created in onCreateView, and onResume runs after the view has
        // been created.
        update();
    }

    public void update() {
        // A LinkedHashMap keeps insertion order, so the rows appear in the order they are put. A
        // repeated title would replace the earlier value but keep that row's position.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put(getString(R.string.meter_certification_make_title), getString(R.string.app_make));
        map.put(getString(R.string.meter_certification_model_title), getString(R.string.app_model));
        // The app version is a literal here and is not read from resources.
        map.put(getString(R.string.meter_certification_app_version_title), "3.3.5");
        map.put(getString(R.string.meter_certification_title), getString(R.string.meter_certification_value));
        map.put(getString(R.string.meter_certification_os_title), getString(R.string.app_os));
        mAdapter.setData(map);
    }

    @Override
    public View getRootView() {
        return rootView;
    }
}
