/*
 * Shows the current job's stages as a vertically scrolling list over the map and adds live flight
 * status to them. update() rebuilds the stage list from JobController and StatusController and
 * hands it to the adapter. It then requests flight stats for every stage that carries a flight
 * number, keeping each request's UUID in a FlightData entry. doAfter() matches each
 * WebAPIConnection reply to its entry by UUID, stores the result and schedules the next update() a
 * minute later. The main-thread handler exists only between onResume and onPause, so polling stops
 * while the fragment is paused.
 */
package com.ralvirex.driverapp.contents;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.adapter.JourneyBreakdownAdapter;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.data.FlightStats;
import com.ralvirex.driverapp.interfaces.FragmentContent;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverservice.RalvirexJob;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MapOverlayJourneyDetails extends FragmentContent implements StatusController.Listener, WebAPIConnection.CommandListener {

	private RecyclerView mRecycler;
	private JourneyBreakdownAdapter adapter;

	/**
	 * Main-looper handler that drives the polling; it exists only while the fragment is resumed.
	 */
	private Handler refresh;
	/**
	 * Each run calls update(), which sends fresh flight-stat requests; the next run is queued only
	 * from doAfter.
	 */
	private Runnable refreshFlightStats = new Runnable() {
		@Override
		public void run() {
			update();
		}
	};

	/**
	 * Flight entries for the current stage list, rebuilt from empty on each update(), with at most
	 * one entry per flight number.
	 */
	private ArrayList<FlightData> flightsData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_map_overlay_journey_breakdown, container, false);
		mRecycler = root.findViewById(R.id.lvJourneyBreakdownDetails);
		LinearLayoutManager layout = new LinearLayoutManager(getContext());
		layout.setOrientation(RecyclerView.VERTICAL);
		mRecycler.setLayoutManager(layout);
		mRecycler.setHasFixedSize(true);

		adapter = new JourneyBreakdownAdapter((MainActivity) getActivity(), getMainFragment());
		mRecycler.setAdapter(adapter);
		// Kept hidden until the slide-in begins in onViewCreated, or until that method shows it
		// directly on restore.
		mRecycler.setVisibility(View.GONE);
		update();

		if (Configuration.isNoneMaps()) {
			root.setBackgroundResource(R.color.journey_sheath_2);
		} else {
			root.setBackgroundResource(R.color.journey_sheath);
		}

		// Scroll to the stage after the current one
		Integer position = JobController.getCurrentStageIndex();
		if (position != null) {
			// Guards against a current index past the list; for example, current index 2 with 5
			// items scrolls to index 3.
			if (layout.getItemCount() > position) {
				layout.scrollToPosition(++position);
			}
		}

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final Animation slide;
		if (savedInstanceState == null) {
			// Starts 500 pixels below its final place and slides up, waiting 125 ms and then
			// decelerating over 250 ms; this runs only on a fresh creation, so a restored view
			// appears without animation.
			slide = new TranslateAnimation(0, 0, 500, 0);
			slide.setInterpolator(new DecelerateInterpolator());
			slide.setStartOffset(125L);
			slide.setDuration(250L);
			slide.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// The list only becomes visible once the slide begins.
					mRecycler.setVisibility(View.VISIBLE);
				}
				@Override
				public void onAnimationEnd(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
			});

			mRecycler.startAnimation(slide);
		} else {
			mRecycler.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStatusChanged() {
		// Any status change rebuilds the list, because the hide-destination flag read in update()
		// comes from StatusController.
		update();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listeners are registered only while resumed and removed in onPause, so replies that
		// arrive while paused are not handled here.
		StatusController.attach(this);
		WebAPIConnection.attach(this);
		refresh = new Handler(Looper.getMainLooper());
		// Posting immediately runs update() on every resume, which also restarts the flight-stat
		// requests.
		refresh.post(refreshFlightStats);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatusController.remove(this);
		WebAPIConnection.remove(this);
		refresh.removeCallbacks(refreshFlightStats);
		// doAfter checks for null here and does not reschedule once paused.
		refresh = null;
	}

	@Override
	public void update() {
		// A new list means replies to requests from earlier updates no longer match any entry, so
		// doAfter returns false for them.
		flightsData = new ArrayList<>();

		ArrayList<Object> shownStages = new ArrayList<>();
		List<RalvirexJob.Stage> data = JobController.getJobStages();
		boolean removePast = StatusController.getHideDestination();
		if (data != null) {
			int pos = 0;
			int currentPosition = JobController.getCurrentStageIndex();
			for (Object item : data) {
				// With hide-destination on, only stages up to and including the current one are
				// kept; for example, current index 1 of stages 0 to 3 shows stages 0 and 1. With
				// it off, every stage is shown.
				if (!removePast || currentPosition >= pos) {
					shownStages.add(item);
				}
				pos++;
			}
		}
		adapter.setData(shownStages);
		// Passed while still empty; entries are added by the loop below.
		adapter.setFlightsData(flightsData);
		adapter.notifyDataSetChanged();
		if (data != null) {
			String flightNumber;
			// Walks every stage, not only the shown ones, so flights of hidden stages are still
			// requested.
			for (Object item : data) {
				flightNumber = UtilMethods.getFlightNumber(JobController.getStageItemValue((RalvirexJob.Stage) item, JobController.StageTag.FLIGHT_NUMBER));
				if (flightNumber != null) {
					FlightData flightData = getDataFromFlightNumber(flightNumber);
					if (flightData == null) {
						flightData = new FlightData();
						flightData.setFlightNumber(flightNumber);
						flightData.setFlightStatsUUID(WebAPIConnection.getFlightStats(flightNumber));
						flightsData.add(flightData);
					} else {
						flightData.setFlightStatsUUID(WebAPIConnection.getFlightStats(flightNumber));
					}
				}
			}
		}
	}

	@Override
	public boolean doAfter(WebAPIConnection.ResponseObject response) {
		// Replies are matched by request UUID; a reply with no matching entry returns false,
		// signalling it was not handled here.
		FlightData flightData = getDataFromUUID(response.getUuid());
		if (flightData != null) {
			// Clearing the UUID first makes a duplicate reply with the same id find nothing; a
			// retry stores the new request's UUID so its reply matches again.
			flightData.setFlightStatsUUID(null);
			if (response.isSuccess()) {
				flightData.setFlightStats((FlightStats) response.getResponse());
				adapter.notifyDataSetChanged();
			} else if (response.isRetry()) {
				flightData.setFlightStatsUUID(getMainActivity().retryDialog(response));
			}
			if (refresh != null) {
				// Removing before posting keeps a single pending refresh even when several flights
				// reply, and each reply pushes the next update back to a full 60 seconds.
				refresh.removeCallbacks(refreshFlightStats);
				refresh.postDelayed(refreshFlightStats, 60000L);
			}

			return true;
		}

		return false;
	}

	/**
	 * Linear search for the entry awaiting the given request; a null uuid or no match gives null.
	 */
	private FlightData getDataFromUUID(UUID uuid) {
		if (uuid != null) {
			for (FlightData item : flightsData) {
				if (uuid.equals(item.getFlightStatsUUID())) {
					return item;
				}
			}
		}

		return null;
	}

	/**
	 * Lets a stage that repeats a flight number reuse the existing entry instead of adding a
	 * second one.
	 */
	private FlightData getDataFromFlightNumber(String flightNumber) {
		if (flightNumber != null) {
			for (FlightData item : flightsData) {
				if (flightNumber.equals(item.getFlightNumber())) {
					return item;
				}
			}
		}

		return null;
	}

	/**
	 * Per-flight state: the number, the last stats received, and the UUID of the request still
	 * awaiting a reply, which is null once its reply is handled.
	 */
	public static class FlightData implements Serializable {
		private static final long serialVersionUID = -6917966123018364126L;
		private UUID flightStatsUUID;
		private FlightStats flightStats;
		private String flightNumber;

		public UUID getFlightStatsUUID() {
			return flightStatsUUID;
		}

		public void setFlightStatsUUID(UUID flightStatsUUID) {
			this.flightStatsUUID = flightStatsUUID;
		}

		public FlightStats getFlightStats() {
			return flightStats;
		}

		public void setFlightStats(FlightStats flightStats) {
			this.flightStats = flightStats;
		}

		public String getFlightNumber() {
			return flightNumber;
		}

		public void setFlightNumber(String flightNumber) {
			this.flightNumber = flightNumber;
		}
	}
}
