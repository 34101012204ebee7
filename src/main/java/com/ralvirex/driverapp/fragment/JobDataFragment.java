/*
 * Builds the overflow job data view from JobController.getJobItemList(), read once when the view
 * is created. The RecyclerView gets a JobDataAdapter and layout manager only when that list has
 * items.
 */
package com.ralvirex.driverapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.adapter.JobDataAdapter;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.util.JobDataItem;

import java.util.List;

// An object of this class holds the Job Data Items that are available for the current job.
// If there are no Job Data Items, the fragment keeps its no-data view visible.
public class JobDataFragment extends BaseFragment {
    private View rootView;
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The local shadows the field and is copied into it, so getRootView returns the same view.
        View rootView = inflater.inflate(R.layout.fragment_overflow_job_data, container, false);
        this.rootView = rootView;
        recyclerView = rootView.findViewById(R.id.rvJobDataItems);
        List<JobDataItem> jobDataItem = JobController.getJobItemList();

        // getJobItemList must not return null, because isEmpty is called on it directly.
        if (!jobDataItem.isEmpty()) {
            rootView.findViewById(R.id.tvJobDataNoData).setVisibility(View.GONE);
            JobDataAdapter adapter = new JobDataAdapter(jobDataItem);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(adapter);
            // setHasFixedSize tells the RecyclerView that adapter changes don't alter its own
            // size, so it can skip a full relayout.
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(container.getContext()));
        }
        return rootView;

    }

    @Override
    public View getRootView() {
        return this.rootView;
    }

}
