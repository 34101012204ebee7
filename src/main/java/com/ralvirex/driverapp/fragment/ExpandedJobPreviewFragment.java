/*
 * Base fragment for an expanded job view. It reads a Gson-encoded job from its arguments, inflates
 * the layout whose id is passed in, and fills a vertical RecyclerView with the job, its stages,
 * the first passenger's note and any flight data. refreshFlightStats requests flight stats for the
 * job's flight number. doAfter matches the reply by flightStatsUUID, stores the stats in
 * flightData, redraws the list and schedules the next refresh a minute later on the refresh
 * handler. The adapter is used but never assigned here, so a subclass has to provide it before
 * onCreateView or the runnable runs.
 */
package com.ralvirex.driverapp.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.adapter.ExpandedJobPreviewAdapter;
import com.ralvirex.driverapp.businesslogic.gps.utils.GeoUtility;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.JobAddress;
import com.ralvirex.driverapp.businesslogic.utils.SharedTimeUtilsKt;
import com.ralvirex.driverapp.data.FlightData;
import com.ralvirex.driverapp.data.FlightStats;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.UtilMethods;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class ExpandedJobPreviewFragment extends BaseFragment implements WebAPIConnection.CommandListener {
    /**
     * Argument keys read in onCreateView and onViewCreated; FLIGHT_STATS_UUID is instead the
     * saved-state key for a pending request.
     */
    public static final String PARAM_NEEDS_TOOLBAR_SETUP = "needsToolbarSetup";
    public static final String PARAM_LAYOUT_RES_ID = "layoutResID";
    public static final String PARAM_JOB = "JOB";
    public static final String PARAM_FROM_MAIN = "fromMain";
    public static final String PARAM_PIVOT_Y = "PIVOT_Y";
    public static final String FLIGHT_STATS_UUID = "flightStatsUUID";

    protected View rootView;
    protected RecyclerView mRecycler;
    protected ExpandedJobPreviewAdapter expandedJobPreviewAdapter;
    protected Handler refresh;
    protected View toolBarShiv;
    protected View supportActionBar;

    protected View hide;
    /**
     * Id of the pending flight-stats request, or null when none is pending; doAfter ignores any
     * response that does not match it.
     */
    protected UUID flightStatsUUID;
    protected Job job;
    /**
     * Created on the first refresh and appended to the adapter's list at that moment, so later
     * refreshes update the same object in place.
     */
    protected FlightData flightData;

    /**
     * Set only when PARAM_NEEDS_TOOLBAR_SETUP is true.
     */
    protected int toolBarColor;
    protected boolean back;

    /**
     * Does not reschedule itself; the next run is posted only from doAfter, so a run that returns
     * early ends the refresh cycle.
     */
    protected Runnable refreshFlightStats = new Runnable() {

        @Override
        public void run() {
            // job is null when the argument could not be parsed.
            if (job != null) {
                final String fl = UtilMethods.getFlightNumber(job.flightNumber);
                // Jobs without a flight number send no request.
                if (fl == null) {
                    return;
                }

                if (flightData == null) {
                    flightData = new FlightData();
                    flightData.setFlightNumber(fl);
                    // Start coordinates are stored in milli-arc-seconds and converted to degrees
                    // for the flight data.
                    flightData.setLatitude(GeoUtility.milliArcSecondsToDegrees(job.getStartAddress().getLatitudeNotNull()));
                    flightData.setLongitude(GeoUtility.milliArcSecondsToDegrees(job.getStartAddress().getLongitudeNotNull()));
                    flightData.setPickupTime(SharedTimeUtilsKt.getScheduledPickupDate(job));
                    flightStatsUUID = WebAPIConnection.getFlightStats(fl);
                    expandedJobPreviewAdapter.getData().add(flightData);
                } else if (!fl.equals(flightData.getFlightNumber())) {
                    flightData.setFlightNumber(fl);
                    flightData.setLatitude(GeoUtility.milliArcSecondsToDegrees(job.getStartAddress().getLatitudeNotNull()));
                    flightData.setLongitude(GeoUtility.milliArcSecondsToDegrees(job.getStartAddress().getLongitudeNotNull()));
                    flightData.setPickupTime(SharedTimeUtilsKt.getScheduledPickupDate(job));
                    flightStatsUUID = WebAPIConnection.getFlightStats(fl);
                } else {
                    flightStatsUUID = WebAPIConnection.getFlightStats(fl);
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Restoring the id lets doAfter still accept a reply to a request sent before recreation.
        if (savedInstanceState != null) {
            flightStatsUUID = (java.util.UUID) savedInstanceState.getSerializable(FLIGHT_STATS_UUID);
        } else {
            flightStatsUUID = null;
        }

        // Get the job object
        try {
            // A missing or malformed argument makes fromJson throw or return null, leaving job
            // null.
            job = new Gson().fromJson(getArguments().getString(PARAM_JOB, ""), Job.class);
        } catch (Exception ex) {
            job = null;
        }

        // With the default of -1 nothing is inflated and rootView keeps any earlier value.
        int layoutResID = getArguments().getInt(PARAM_LAYOUT_RES_ID, -1);

        if (layoutResID > -1) {
            rootView = inflater.inflate(layoutResID, container, false);
        }

        mRecycler = rootView.findViewById(R.id.mRecycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecycler.setLayoutManager(linearLayoutManager);

        ArrayList<Object> recyclerData = new ArrayList<>();
        recyclerData.add(job);
        // List order is job, then stages, then the optional note, then flight data.
        recyclerData.addAll(job.getStagesNotNull());

        // Add the note of the first passenger, if there is one
        String note = job.getPassengersNotNull().isEmpty() ? null : job.getPassengersNotNull().get(0).getNote();
        if (note != null && !note.isEmpty()) {
            recyclerData.add(note);
        }

        // Non-null only when the view is rebuilt on an instance that has already run
        // refreshFlightStats.
        if (flightData != null) {
            recyclerData.add(flightData);
        }

        mRecycler.setAdapter(expandedJobPreviewAdapter);
        expandedJobPreviewAdapter.setData(recyclerData);

        // The cast assumes the toolbar background is a plain ColorDrawable; its color is kept in
        // toolBarColor.
        if (getArguments().getBoolean(PARAM_NEEDS_TOOLBAR_SETUP)) {
            supportActionBar = ((MainActivity) getActivity()).getToolBarLayout();
            toolBarShiv = rootView.findViewById(R.id.fToolBarShiv);
            toolBarColor = ((ColorDrawable) supportActionBar.getBackground()).getColor();
        }

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Check if we want to animate or not
        if (savedInstanceState == null && getArguments() != null && getArguments().getInt(PARAM_PIVOT_Y) > 0) {
            // Create the animation
            ScaleAnimation scale = new ScaleAnimation(
                    1, 1, 0.2f, 1, 0, getArguments().getInt(PARAM_PIVOT_Y));
            scale.setDuration(400);
            // Keeps the final frame after the animation ends.
            scale.setFillAfter(true);

            // Create the fade animation
            AlphaAnimation fade = new AlphaAnimation(0.2f, 1f);
            fade.setDuration(250);
            fade.setFillAfter(true);

            // Add the animations to a set
            AnimationSet s = new AnimationSet(true);
            s.addAnimation(scale);
            s.addAnimation(fade);

            // Start the animation
            mRecycler.startAnimation(s);
        }
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(FLIGHT_STATS_UUID, flightStatsUUID);
    }

    @Override
    public boolean doAfter(WebAPIConnection.ResponseObject response) {
        if (UtilMethods.isMessage(flightStatsUUID, response)) {
            // Cleared first so the retry branch can store a new id, and so failures leave no
            // request pending.
            flightStatsUUID = null;

            if (response.isSuccess()) {
                // Stats arriving before flightData exists are dropped.
                if (flightData != null) {
                    flightData.setFlightStats((FlightStats) response.getResponse());
                    expandedJobPreviewAdapter.notifyDataSetChanged();
                }

            } else if (response.isRetry()) {
                // The retry dialog returns the id of the repeated request, which doAfter will then
                // match.
                flightStatsUUID = getBaseActivity().retryDialog(response);
            }

            // Reschedules after every outcome; removing pending callbacks first keeps a single
            // queued run, delayed 60 × 1000 ms = 60 seconds.
            if (refresh != null) {
                refresh.removeCallbacks(refreshFlightStats);
                refresh.postDelayed(refreshFlightStats, 60 * 1000);
            }
            return true;
        }
        return false;
    }

    /**
     * Implemented by subclasses.
     */
    public abstract void onBack();

    /**
     * Implemented by subclasses, which receive the address to navigate to.
     */
    public abstract void goToLocation(JobAddress address);
}
