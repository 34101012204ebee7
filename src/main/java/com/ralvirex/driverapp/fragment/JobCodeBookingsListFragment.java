/*
 * Lists job code bookings to pick from. The bookings arrive as a JSON array under "Jobs" in the
 * arguments, are parsed with Gson into Job objects and handed to JobCodeBookingsAdapter. The
 * adapter calls openExpandedView when a booking is picked, which opens the detail screen through
 * MainActivity. While resumed, the fragment is MainActivity's back listener for
 * JOB_CODE_LIST_DETAIL, and the cancel button triggers a back press.
 */
package com.ralvirex.driverapp.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.adapter.JobCodeBookingsAdapter;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job;
import com.ralvirex.driverapp.interfaces.ExpandToJobDetail;
import com.ralvirex.driverapp.interfaces.OnBackPressedListener;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class JobCodeBookingsListFragment extends BaseFragment
        implements ExpandToJobDetail, OnBackPressedListener, View.OnClickListener {
    // VARIABLES
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_job_code_booking_list, container, false);

        Activity activity = getActivity();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        RecyclerView mRecycler = rootView.findViewById(R.id.job_preview_view);
        mRecycler.setHasFixedSize(true);
        mRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The anonymous TypeToken subclass keeps the generic ArrayList<Job> type that erasure
        // would lose, so Gson builds Job objects rather than maps.
        Type listOfJobsArray = new TypeToken<ArrayList<Job>>() {
        }.getType();
        List<Job> jobList = new Gson().fromJson(getArguments().getString("Jobs"), listOfJobsArray);
        mRecycler.setAdapter(new JobCodeBookingsAdapter(getActivity(), this,
                new ArrayList<>(jobList)));
        rootView.findViewById(R.id.cancel_button).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onPause() {
        // The back listener is tied to the resumed state: removed here and added again in
        // onResume.
        super.onPause();
        ((MainActivity) getBaseActivity())
                .removeFragmentBackListener(NavigationViewModel.FragmentDetail.JOB_CODE_LIST_DETAIL);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getBaseActivity())
                .addFragmentBackListener(NavigationViewModel.FragmentDetail.JOB_CODE_LIST_DETAIL, this);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void openExpandedView(Job job) {
        // The host must be MainActivity; any other activity makes this cast throw
        // ClassCastException.
        MainActivity activity = (MainActivity) getActivity();
        activity.showJobCodeBookingDetail(-1, job, false);
    }

    @Override
    public void onClick(View v) {
        getActivity().onBackPressed();
    }

    @Override
    public boolean onBackPressed() {
        // On every back press while registered, clears the non-code booking rejection flag and
        // then returns false.
        Connection.setRejectNonCodeBookings(false);
        return false;
    }
}
