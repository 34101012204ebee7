/*
 * A preview of a job that reuses ExpandedJobPreviewFragment with the none-expanded layout.
 * newInstance stores the layout id, pivot Y and the job as Gson JSON in the arguments under
 * layoutResID, PIVOT_Y and JOB. While resumed, it is attached to WebAPIConnection and posts
 * refreshFlightStats on the main looper, and onPause undoes both. Its location and back callbacks
 * do nothing.
 */
package com.ralvirex.driverapp.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.adapter.ExpandedJobPreviewAdapter;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.JobAddress;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.google.gson.Gson;

/**
 * Fragment to handle the none expanded job preview
 */
public class NoneExpandedJobPreviewFragment extends ExpandedJobPreviewFragment implements WebAPIConnection.CommandListener {

    /**
     * Creates a new instance of the fragment.
     *
     * @param pivotY the pivot Y position
     * @param job    the object that contains the data used to render this job preview
     *               fragment.
     */
    public static NoneExpandedJobPreviewFragment newInstance(int pivotY, Job job) {
        Bundle extras = new Bundle();
        extras.putInt("layoutResID", R.layout.fragment_none_expanded_job);
        extras.putInt("PIVOT_Y", pivotY);
        // The job is passed as a JSON string because Bundle arguments cannot hold the Job object
        // directly.
        extras.putString("JOB", new Gson().toJson(job));

        NoneExpandedJobPreviewFragment mp = new NoneExpandedJobPreviewFragment();
        mp.setArguments(extras);

        return mp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter is set before the parent's onCreateView runs, and the rootView returned is
        // the field filled in by that call.
        expandedJobPreviewAdapter = new ExpandedJobPreviewAdapter(getActivity(), null, false);
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        WebAPIConnection.attach(this);
        refresh = new Handler(Looper.getMainLooper());
        // Posts refreshFlightStats once to run on the main thread.
        refresh.post(refreshFlightStats);
    }

    @Override
    public void onPause() {
        super.onPause();
        WebAPIConnection.remove(this);
        // Pending callbacks are removed while the handler is still set, before both fields are
        // cleared.
        refresh.removeCallbacks(refreshFlightStats);
        refresh = null;
        refreshFlightStats = null;
    }

    @Override
    public void goToLocation(JobAddress jobAddress) {

    }

    @Override
    public void onBack() {

    }
}
