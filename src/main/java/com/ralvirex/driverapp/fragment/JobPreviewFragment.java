/*
 * Shows the driver's pre-allocated jobs grouped under date headers and lets the driver release
 * one. onResume attaches to JobPreviewController and WebAPIConnection and requests the list. The
 * reply reaches doAfter, is matched by previewUUID, is sorted by scheduled pickup and is passed to
 * setData, which builds the headers for the sectioned adapter. A release removes the job at once
 * and sends the action; if it succeeds, a new fetch runs three seconds later through the handler.
 * Both request UUIDs are kept in the saved-state Bundle and drive the loading indicator on resume
 * and pause.
 */
package com.ralvirex.driverapp.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.adapter.JobPreviewAdapter;
import com.ralvirex.driverapp.adapter.SimpleSectionedRecyclerViewAdapter;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job;
import com.ralvirex.driverapp.businesslogic.utils.SharedTimeUtilsKt;
import com.ralvirex.driverapp.controllers.JobPreviewController;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

import kotlin.comparisons.ComparisonsKt;

public class JobPreviewFragment extends BaseFragment implements WebAPIConnection.CommandListener, JobPreviewController.Listener {

	/**
	 * Bundle keys under which the pending request UUIDs survive recreation of the fragment.
	 */
	private static final String PREVIEW_UUID_KEY = "PREVIEW_UUID_KEY";
	private static final String RELEASING_UUID_KEY = "RELEASING_UUID_KEY";
	/**
	 * Static, so the locale is read once when the class is loaded and a later locale change does
	 * not alter header text.
	 */
	private static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
	private RecyclerView mRecyclerView;
	private JobPreviewAdapter mAdapter;
	/**
	 * Pairs the start of a day with the adapter index of the first job on that day. The Calendar
	 * is cloned on the way in and on the way out, so no caller can change the stored date.
	 */
	private static class Section implements Comparable<Section>{
		private final Calendar date;
		private final int position;

		public Section(Calendar date, int position){
			this.date = (Calendar)date.clone();
			this.position = position;
		}

		public int getPosition(){
			return position;
		}

		public Calendar getDate(){
			return (Calendar)date.clone();
		}

		@Override
		public int compareTo(Section section) {
			return date.compareTo(section.getDate());
		}
	}
	private SimpleSectionedRecyclerViewAdapter mSectionedAdapter;
	private TextView noJobs;

	/**
	 * Each holds the UUID of an outstanding fetch or release and is null when none is pending;
	 * doAfter uses them to recognise its own responses.
	 */
	private UUID previewUUID, releasingUUID;
	private View rootView;

	public static Fragment newInstance() {
		return new JobPreviewFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_job_preview, container, false);

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Restored so that onResume can show the loading indicator again for requests sent before
		// recreation.
		if (savedInstanceState != null) {
			previewUUID = (UUID) savedInstanceState.getSerializable(PREVIEW_UUID_KEY);
			releasingUUID = (UUID) savedInstanceState.getSerializable(RELEASING_UUID_KEY);
		}

       noJobs = rootView.findViewById(R.id.no_job_preview);
        mRecyclerView = rootView.findViewById(R.id.job_preview_view);
		mRecyclerView.setHasFixedSize(true);

		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);

		mAdapter = new JobPreviewAdapter(getActivity(), this);

		// The sectioned adapter wraps mAdapter and is the one attached to the list, so header rows
		// come from job_preview_section and item rows from JobPreviewAdapter.
		mSectionedAdapter = new SimpleSectionedRecyclerViewAdapter(getActivity(), R.layout.job_preview_section, R.id.section_text, mAdapter);
		mRecyclerView.setAdapter(mSectionedAdapter);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Both listeners are attached before getPreAllocatedJobs sends its request, so doAfter is
		// registered to receive the reply.
		JobPreviewController.attach(this);
		WebAPIConnection.attach(this);

		// Shows the loading indicator again for requests still pending from before the pause.
		// getPreAllocatedJobs then stops the preview one and replaces it with a new request.
		if (previewUUID != null) {
			getBaseActivity().startLoading(previewUUID);
		}
		if (releasingUUID != null) {
			getBaseActivity().startLoading(releasingUUID);
		}

		getPreAllocatedJobs();

		((MainActivity)getActivity()).getMainApplication().getService().clearJobPreviewNotifications();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Once detached, replies that arrive while paused are not handled here. The UUIDs are kept
		// so onResume can pick them up.
		WebAPIConnection.remove(this);
		JobPreviewController.remove(this);

		if (previewUUID != null) {
			getBaseActivity().stopLoading(previewUUID);
		}
		if (releasingUUID != null) {
			getBaseActivity().stopLoading(releasingUUID);
		}

		// Cancels a delayed refresh that is still pending; onResume fetches the list anyway.
		handler.removeCallbacks(runnableGetJobPreview);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable(PREVIEW_UUID_KEY, previewUUID);
		outState.putSerializable(RELEASING_UUID_KEY, releasingUUID);
	}

	private ArrayList<Job> jobPreviews;

	public void openExpandedView(View view, Job job) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		MainActivity mainActivity = (MainActivity)getActivity();
		// getActivity is null once the fragment is detached, and in that case the tap does
		// nothing.
		if(mainActivity != null) {
			mainActivity.showBidDetailsFragment(false, false, job.getBookingID(), false);
		}
	}

	/**
	 * Builds one header for each calendar day. The list is already sorted, so a new section starts
	 * at each job whose day start is after the current section's day. Example: pickups at day1
	 * 09:00, day1 15:00 and day2 08:00 give headers at positions 0 and 2. Nothing happens until a
	 * fetch has succeeded. An empty list gives no headers and shows the no-jobs text.
	 */
	private void setData() {
		if (jobPreviews != null) {
			rootView.setVisibility(View.VISIBLE);
			HashMap<Calendar,Section> sectionMap = new LinkedHashMap<>();
			Calendar current = null;
			for(int i = 0; i < jobPreviews.size(); i++){
				Calendar scheduledDate = SharedTimeUtilsKt.getScheduledPickupDate(jobPreviews.get(i));
				Calendar scheduledPart = UtilMethods.getDayPart(scheduledDate);
				// Depends on the ascending sort in doAfter. A job whose day is not after current
				// joins the open section.
				if (current == null || scheduledPart.after(current)){
					sectionMap.put(scheduledDate, new Section(scheduledPart, i));
					current = scheduledPart;
				}
			}

			SimpleSectionedRecyclerViewAdapter.Section[] sectionsArray = new SimpleSectionedRecyclerViewAdapter.Section[sectionMap.size()];
			int i = 0;
			// LinkedHashMap returns entries in insertion order, so the headers come out in list
			// order.
			for (Section section : sectionMap.values()) {
				String dateString = DATE_FORMAT.format(section.getDate().getTime());

				sectionsArray[i] = new SimpleSectionedRecyclerViewAdapter.Section(section.getPosition(),dateString);
				i++;
			}

			if (jobPreviews.isEmpty()) {
				noJobs.setVisibility(View.VISIBLE);
			} else {
				noJobs.setVisibility(View.GONE);
			}

			mAdapter.setData(jobPreviews);
			mSectionedAdapter.setSections(sectionsArray);
			mRecyclerView.scrollToPosition(0);
		}
	}

	@Override
	public boolean doAfter(WebAPIConnection.ResponseObject responseObject) {

		// Returns true only for replies to this fragment's two requests. A failure that is not a
		// retry leaves the shown list as it was.
		if (UtilMethods.isMessage(previewUUID, responseObject)) {

			getBaseActivity().stopLoading(previewUUID);
			previewUUID = null;

			if (responseObject.isSuccess()) {

				jobPreviews = (ArrayList<Job>) responseObject.getResponse();

				// Ascending pickup order is required for the day grouping in setData.
				Collections.sort(jobPreviews, (lhs, rhs) -> ComparisonsKt.compareValues(SharedTimeUtilsKt.getScheduledPickupDate(lhs), SharedTimeUtilsKt.getScheduledPickupDate(rhs)));

				setData();
			}
			else if (responseObject.isRetry()) {
				// retryDialog returns the UUID of the retried request, so the reply is matched
				// once more.
				previewUUID = getBaseActivity().retryDialog(responseObject);
				getBaseActivity().startLoading(previewUUID);
			}


			return true;
		}
		else if (UtilMethods.isMessage(releasingUUID, responseObject)) {

			getBaseActivity().stopLoading(releasingUUID);
			releasingUUID = null;

			if (responseObject.isSuccess()) {
				// The new fetch is delayed rather than sent at once.
				postGetJobPreviews();
			}
			else if (responseObject.isRetry()) {
				releasingUUID = getBaseActivity().retryDialog(responseObject);
				getBaseActivity().startLoading(releasingUUID);
			}
			else { // Release outcome unknown, so refresh the preview list.
				DataStore.invalidateJobPreviewCache();
				previewUUID = WebAPIConnection.getJobPreview(true);
			}

			return true;
		}

		return false;
	}

	/**
	 * Bound to the main looper, so the runnable runs on the UI thread and can safely set
	 * previewUUID.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnableGetJobPreview = new Runnable() {
		@Override
		public void run() {
			DataStore.invalidateJobPreviewCache();
			// Unlike getPreAllocatedJobs, this path does not start the loading indicator; the
			// reply still reaches doAfter through previewUUID.
			previewUUID = WebAPIConnection.getJobPreview(true);
		}
	};

	private void postGetJobPreviews() {
		handler.postDelayed(runnableGetJobPreview, 3000);
	}

	@Override
	public void notifyNewPreAllocatedJob() { getPreAllocatedJobs(); }

	/**
	 * Stops the indicator for the previous fetch before its UUID is replaced, so a late reply to
	 * the old request no longer matches and is ignored.
	 */
	void getPreAllocatedJobs() {
		getBaseActivity().stopLoading(previewUUID);
		previewUUID = WebAPIConnection.getJobPreview(true);

		getBaseActivity().startLoading(previewUUID);
	}

	public void releaseJob(Job job) {
		getBaseActivity().stopLoading(releasingUUID);
		releasingUUID = WebAPIConnection.actionJobPreview(WebAPIConnection.JobPreviewAction.Release, job.getBookingID());
		getBaseActivity().startLoading(releasingUUID);
		// The job is removed locally before the server confirms. If the outcome comes back
		// unknown, doAfter fetches the list again to bring it back in step.
		jobPreviews.remove(job);
		setData();
		mAdapter.notifyDataSetChanged();
	}

	@Override
    public View getRootView() {
        return rootView;
    }
}
