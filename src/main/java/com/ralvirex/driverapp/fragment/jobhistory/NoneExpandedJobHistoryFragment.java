/*
 * Shows one job's detail as a list with no map: the job row followed by its stage rows, with the
 * same grow-and-fade entry animation as the map version. The job arrives as Gson JSON in the
 * arguments, along with the animation pivot and a filter bundle. onBack passes that bundle to
 * MainActivity when opening the job-history detail screen. goToLocation has no effect here.
 */
package com.ralvirex.driverapp.fragment.jobhistory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.adapter.ExpandedNoneJobHistoryRecyclerAdapter;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.JobAddress;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.google.gson.Gson;

import java.util.ArrayList;

public class NoneExpandedJobHistoryFragment extends ExpandedJobHistoryFragment {

    private static final String PIVOT_Y = "PARAM_PIVOT_Y";
    private static final String JOB = "PARAM_JOB";
    private static final String FILTERS = "PARAM_FILTERS";
    private View rootView;
    private RecyclerView mRecycler;

    /**
     * Uses the same keys and argument format as the map version, so either screen can be built
     * from the same inputs.
     */
    public static NoneExpandedJobHistoryFragment newInstance(int pivotY, Job job, Bundle filters) {
        NoneExpandedJobHistoryFragment fragment = new NoneExpandedJobHistoryFragment();
        Bundle args = new Bundle();
        args.putInt(PIVOT_Y, pivotY);
        args.putString(JOB, new Gson().toJson(job));
        args.putBundle(FILTERS, filters);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only needed to build the adapter data, so it is a local rather than a field.
        Job job;
        try {
            job = new Gson().fromJson(getArguments().getString(JOB), Job.class);
        } catch (Exception exp) {
            job = null;
        }

        this.rootView = inflater.inflate(R.layout.fragment_none_expanded_job, container, false);
        this.mRecycler = rootView.findViewById(R.id.mRecycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecycler.setLayoutManager(layoutManager);
        // The job row comes first, then one row per stage.
        ArrayList<Object> objects = new ArrayList<>();
        objects.add(job);
        objects.addAll(job.getStagesNotNull());

        ExpandedNoneJobHistoryRecyclerAdapter historyAdapter = new ExpandedNoneJobHistoryRecyclerAdapter(getActivity(), this);
        mRecycler.setAdapter(historyAdapter);
        historyAdapter.setData(objects);

        return this.rootView;
    }

    /**
     * Nothing extra is saved: this screen has no pending request to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With pivotY 600, the list starts at 20% height around y = 600 and grows to full size
        // over 400 ms, while fading in from 0.2 over 250 ms.
        if (savedInstanceState == null) {
            int scaleFromPivotY = getArguments().getInt(PIVOT_Y);
            Animation scaleAnimation = new ScaleAnimation(1, 1, 0.2f, 1, 0, scaleFromPivotY);
            scaleAnimation.setDuration(400);
            scaleAnimation.setFillAfter(true);
            Animation alphaAnimation = new AlphaAnimation(0.2f, 1);
            alphaAnimation.setDuration(250);
            alphaAnimation.setFillAfter(true);
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(scaleAnimation);
            animationSet.addAnimation(alphaAnimation);
            mRecycler.startAnimation(animationSet);
        }
    }

    @Override
    public void onDestroy() {
        // No map or listener here, so there is nothing to release.
        super.onDestroy();
    }

    @Override
    public void onBack() {
        Bundle args = getArguments().getBundle(FILTERS);
        ((MainActivity) requireActivity()).addFragment(NavigationViewModel.FragmentDetail.JOB_HISTORY_DETAIL, false, args);
    }

    @Override
    public void goToLocation(JobAddress jobAddress) {

    }

    @Override
    public View getRootView() {
        return rootView;
    }
}
