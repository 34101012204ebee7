/*
 * Shows a driver's high-demand hours for the selected date range as two ranked lists: hours missed
 * and hours earned. setPosition sends four requests: own job hours, an average earner's job hours,
 * shift hours and busy hours. doAfter matches each response to its stored UUID, keeps the list and
 * calls setData, which builds output only once all four lists and the busy level are present. Each
 * handled response restarts a one-minute timer that reruns setPosition on the main looper, but
 * only while the fragment is resumed. Selection, tab choice and pending request UUIDs are saved in
 * instance state so loading indicators can be resumed after recreation.
 */
package com.ralvirex.driverapp.stats.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.adapter.BusyPeriodsParallaxRecyclerAdapter;
import com.ralvirex.driverapp.data.BusyPeriod;
import com.ralvirex.driverapp.data.JobPeriod;
import com.ralvirex.driverapp.data.Period;
import com.ralvirex.driverapp.data.ShiftPeriod;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.stats.dateSelector.CalendarDay;
import com.ralvirex.driverapp.stats.dateSelector.PickerController;
import com.ralvirex.driverapp.stats.dateSelector.SelectedDays;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BusyPeriodFragment extends StatsFragment implements WebAPIConnection.CommandListener {
    private static final String UUID_SELF_KEY = "UUID_SELF_KEY";
    private static final String UUID_AVERAGE_KEY = "UUID_AVERAGE_KEY";
    private static final String UUID_SHIFT_KEY = "UUID_SHIFT_KEY";
    private static final String UUID_BUSY_KEY = "UUID_BUSY_KEY";
    private static final String MISSED_SELECTED = "MISSED_SELECTED";
    /**
     * Formats to hour resolution so records from the four lists that fall in the same hour share a
     * key. For example, 09:00 and 09:45 on the same day produce the same key.
     */
    private static final SimpleDateFormat MAP_KEY_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH", Locale.getDefault());
    private PickerController controller;
    private Period timePeriod;
    private int position;
    private boolean today;
    private View rootView;
    private BusyPeriodsParallaxRecyclerAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * IDs of in-flight requests, one per data source; null when nothing is pending for that
     * source. doAfter identifies responses only by these.
     */
    private UUID uuidSelf;
    private UUID uuidAverage;
    private UUID uuidShift;
    private UUID uuidBusy;
    /**
     * Latest results, each null until its response arrives; setData does nothing while any of
     * these or busyLevel is null.
     */
    private ArrayList<JobPeriod> jobsHistory;
    private ArrayList<JobPeriod> averageEarnerJobsHistory;
    private ArrayList<ShiftPeriod> shiftHistory;
    private ArrayList<BusyPeriod> busyHistory;
    private Float busyLevel;
    /**
     * Snapshot of the previous selection and results, taken in setPosition. setData compares
     * against it to decide whether to rebuild the lists or only show the view again.
     */
    private int prevPosition;
    private Period prevTimePeriod;
    private ArrayList<JobPeriod> prevJobsHistory;
    private ArrayList<JobPeriod> prevAverageEarnerJobsHistory;
    private ArrayList<ShiftPeriod> prevShiftHistory;
    private ArrayList<BusyPeriod> prevBusyHistory;
    private Float prevBusyLevel;
    /**
     * Passed to the adapter in onCreateView and saved with instance state; a newly created
     * fragment starts with it true.
     */
    private boolean missedSelected;
    /**
     * Exists only between onResume and onPause, so doAfter checks for null before scheduling.
     */
    private Handler refresh;

    private Runnable refreshBusyStats = new Runnable() {
        @Override
        public void run() {
            // Refetches everything for the current selection using the fields as they stand.
            setPosition(controller, timePeriod, position, today);
        }
    };

    /**
     * The arguments stored here are read by onCreateView only when there is no saved state.
     */
    public static Fragment newInstance(Period timePeriod, int position, boolean today) {
        BusyPeriodFragment fragment = new BusyPeriodFragment();
        Bundle b = new Bundle();
        b.putSerializable(TIME_PERIOD, timePeriod);
        b.putInt(POSITION, position);
        b.putBoolean(TODAY, today);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_busy_period_page, container, false);

        // Saved state wins over the arguments, so a recreated fragment keeps its last selection
        // and still knows which requests were in flight.
        if (savedInstanceState != null) {
            uuidSelf = (UUID) savedInstanceState.getSerializable(UUID_SELF_KEY);
            uuidAverage = (UUID) savedInstanceState.getSerializable(UUID_AVERAGE_KEY);
            uuidShift = (UUID) savedInstanceState.getSerializable(UUID_SHIFT_KEY);
            uuidBusy = (UUID) savedInstanceState.getSerializable(UUID_BUSY_KEY);
            missedSelected = savedInstanceState.getBoolean(MISSED_SELECTED);
            position = savedInstanceState.getInt(POSITION);
            today = savedInstanceState.getBoolean(TODAY);
            timePeriod = (Period) savedInstanceState.getSerializable(TIME_PERIOD);
        } else {
            position = getArguments().getInt(POSITION);
            today = getArguments().getBoolean(TODAY);
            timePeriod = (Period) getArguments().getSerializable(TIME_PERIOD);
            missedSelected = true;
        }

        mRecyclerView = rootView.findViewById(R.id.busy_period_list_view);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // At the top the date layout is always shown. Otherwise a scroll of more than 10
                // px down hides it, and one of more than 10 px up shows it; smaller moves leave it
                // as it is.
                if(isAtTop()) {
                    controller.showDateLayout();
                } else if(dy > 10) {
                    controller.hideDateLayout();
                } else if(dy < -10) {
                    controller.showDateLayout();
                }
            }

            // True only when adapter position 0 is the first visible item and its top edge sits
            // exactly at 0.
            boolean isAtTop() {
                LinearLayoutManager llm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                if(llm != null) {
                    View item = llm.findViewByPosition(llm.findFirstVisibleItemPosition());
                    if(item != null && item.getTop() == 0 && llm.findFirstVisibleItemPosition() == 0)
                        return true;
                }

                return false;
            }
        });
        mRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Layout changes, such as new data being bound, can return the list to the top
                // without a scroll event, so the date layout is re-shown here.
                if(isAtTop()) {
                    controller.showDateLayout();
                }
            }

            boolean isAtTop() {
                LinearLayoutManager llm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                View item = llm.findViewByPosition(llm.findFirstVisibleItemPosition());
                if(item != null && item.getTop() == 0 && llm.findFirstVisibleItemPosition() == 0)
                    return true;

                return false;
            }
        });

        // The parent fragment must implement PickerController; the cast throws otherwise. The
        // scroll and layout listeners above use this field.
        controller = (PickerController) getParentFragment();

        mAdapter = new BusyPeriodsParallaxRecyclerAdapter(getActivity(), mRecyclerView, this);
        mAdapter.setMissedSelected(missedSelected);
        mRecyclerView.setAdapter(mAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers for responses; onPause removes the registration.
        WebAPIConnection.attach(this);

        // Restarts indicators for requests still pending from before a pause or a restore.
        if (uuidAverage != null) controller.startLoading(uuidAverage);
        if (uuidSelf != null) controller.startLoading(uuidSelf);
        if (uuidShift != null) controller.startLoading(uuidShift);
        if (uuidBusy != null) controller.startLoading(uuidBusy);

        refresh = new Handler(Looper.getMainLooper());

        // Posting at once makes every resume refetch all four sources.
        refresh.post(refreshBusyStats);
    }

    @Override
    public void onPause() {
        super.onPause();

        WebAPIConnection.remove(this);

        // Cancels any scheduled refresh. Nulling the handler also stops doAfter from scheduling
        // new refreshes while paused.
        refresh.removeCallbacks(refreshBusyStats);
        refresh = null;

        // Only the indicators stop; the UUIDs are kept so onResume can restart them and saved
        // state can record them.
        if (uuidSelf != null) controller.stopLoading(uuidSelf);
        if (uuidAverage != null) controller.stopLoading(uuidAverage);
        if (uuidShift != null) controller.stopLoading(uuidShift);
        if (uuidBusy != null) controller.stopLoading(uuidBusy);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(POSITION, position);
        outState.putBoolean(TODAY, today);
        outState.putSerializable(TIME_PERIOD, timePeriod);
        outState.putBoolean(MISSED_SELECTED, missedSelected);
        // UUIDs may be null here when no request is pending.
        outState.putSerializable(UUID_SELF_KEY, uuidSelf);
        outState.putSerializable(UUID_AVERAGE_KEY, uuidAverage);
        outState.putSerializable(UUID_SHIFT_KEY, uuidShift);
        outState.putSerializable(UUID_BUSY_KEY, uuidBusy);
    }

    @Override
    public void setPosition(PickerController controller, Period timePeriod, int position, boolean today) {
        this.prevPosition = this.position;
        this.position = position;
        this.prevTimePeriod = this.timePeriod;
        this.timePeriod = timePeriod;
        this.today = today;
        this.controller = controller;

        this.prevJobsHistory = this.jobsHistory;
        this.prevAverageEarnerJobsHistory = this.averageEarnerJobsHistory;
        this.prevShiftHistory = this.shiftHistory;
        this.prevBusyHistory = this.busyHistory;
        this.prevBusyLevel = this.busyLevel;

        jobsHistory = null;
        averageEarnerJobsHistory = null;
        shiftHistory = null;
        busyHistory = null;
        busyLevel = null;

        // The first and last selected days bound every request.
        SelectedDays<CalendarDay> daysSelected = controller.positionToSelectedDays(position, timePeriod);

        Calendar startCal = daysSelected.getFirst().getDateTime();
        Calendar finishCal = daysSelected.getLast().getDateTime();

        controller.stopLoading(uuidSelf);
        uuidSelf = WebAPIConnection.getJobHourHistory(startCal, finishCal, WebAPIConnection.Subject.SELF);
        controller.startLoading(uuidSelf);
        controller.stopLoading(uuidAverage);
        uuidAverage = WebAPIConnection.getJobHourHistory(startCal, finishCal, WebAPIConnection.Subject.AVERAGE);
        controller.startLoading(uuidAverage);
        controller.stopLoading(uuidShift);
        uuidShift = WebAPIConnection.getShiftHourHistory(startCal, finishCal);
        controller.startLoading(uuidShift);
        controller.stopLoading(uuidBusy);
        uuidBusy = WebAPIConnection.getBusyHourHistory(startCal, finishCal);
        controller.startLoading(uuidBusy);
    }

    private void setData(){
        // Runs after each response, but works only once all five values are present.
        if (jobsHistory != null && averageEarnerJobsHistory != null && shiftHistory != null && busyHistory != null && busyLevel != null) {

            boolean leftPositionValid;

            // True when any list or the level differs from the previous snapshot, or when position
            // or period changed. Lists are compared with equals, the period by reference. When
            // this is false, the view is only made visible again.
            leftPositionValid = !jobsHistory.equals(prevJobsHistory) || !averageEarnerJobsHistory.equals(prevAverageEarnerJobsHistory) || !shiftHistory.equals(prevShiftHistory) || !busyHistory.equals(prevBusyHistory) || !busyLevel.equals(prevBusyLevel) || prevPosition != position || prevTimePeriod != timePeriod;

            if (leftPositionValid) {
                // Insertion order follows busyHistory, and the merge step below relies on that
                // order.
                Map<String, Busy> busyPeriods = new LinkedHashMap<String, Busy>();

                for (BusyPeriod busy : busyHistory) {
                    // Only hours strictly above the stored busy level count. Each one starts as
                    // MISSED and spans one hour. A later record with the same hour key replaces an
                    // earlier one.
                    if (busy.getBusyness() > busyLevel) {
                        String key = MAP_KEY_FORMAT.format(busy.getDate().getTime());
                        Busy busyPeriod = new Busy();
                        busyPeriod.setType(Busy.BUSY_TYPE.MISSED);
                        busyPeriod.setStartDate((Calendar)busy.getDate().clone());
                        Calendar endDate = (Calendar)busy.getDate().clone();
                        endDate.add(Calendar.HOUR_OF_DAY, 1);
                        busyPeriod.setEndDate(endDate);
                        busyPeriods.put(key, busyPeriod);
                    }
                }

                // Any shift record in a high-demand hour turns it EARNED; shift hours outside high
                // demand are ignored.
                for (ShiftPeriod trackingPeriod : shiftHistory) {
                    String key = MAP_KEY_FORMAT.format(trackingPeriod.getDate().getTime());
                    Busy busyPeriod = busyPeriods.get(key);
                    // If it isn't high demand it don't matter if they were tracking
                    if (busyPeriod != null) busyPeriod.setType(Busy.BUSY_TYPE.EARNED);
                }

                // Earned hours take the driver's own job total. If several records share an hour,
                // the last one wins.
                for (JobPeriod job : jobsHistory) {
                    String key = MAP_KEY_FORMAT.format(job.getDate().getTime());
                    Busy busyPeriod = busyPeriods.get(key);
                    // If it isn't high demand it don't matter if they worked
                    if (busyPeriod != null && busyPeriod.getType() == Busy.BUSY_TYPE.EARNED)
                        busyPeriod.setCost(job.getJobTotal());
                }

                // Missed hours take the average earner's job total instead of the driver's own.
                for (JobPeriod job : averageEarnerJobsHistory) {
                    String key = MAP_KEY_FORMAT.format(job.getDate().getTime());
                    Busy busyPeriod = busyPeriods.get(key);
                    // If it isn't high demand it don't matter if they worked
                    if (busyPeriod != null && busyPeriod.getType() == Busy.BUSY_TYPE.MISSED)
                        busyPeriod.setCost(job.getJobTotal());
                }

                ArrayList<Busy> missed = new ArrayList<Busy>();
                ArrayList<Busy> earned = new ArrayList<Busy>();

                // Splits by final type; every entry is either EARNED or MISSED.
                for (Busy busy : busyPeriods.values()) {
                    if (busy.getType() == Busy.BUSY_TYPE.EARNED)
                        earned.add(busy);
                    else missed.add(busy);
                }

                // Merge consecutive entries for missed
                ArrayList<Busy> tempMissed = new ArrayList<Busy>();

                // Joins an entry to the previous one only when they are adjacent in iteration
                // order and the earlier one ends exactly where the next starts. For example,
                // 09:00–10:00 followed by 10:00–11:00 becomes 09:00–11:00. The merged block's cost
                // is the sum of its hours' costs.
                for (Busy m : missed) {
                    if (tempMissed.isEmpty()) tempMissed.add(m);
                    else {
                        Busy previousBusy = tempMissed.get(tempMissed.size()-1);
                        // Both dates come from clones of the record's date, so they share calendar
                        // settings and equals compares the actual times.
                        if (previousBusy.getEndDate().equals(m.getStartDate())) {
                            previousBusy.setEndDate(m.getEndDate());
                            previousBusy.setCost(previousBusy.getCost() + m.getCost());
                        } else tempMissed.add(m);
                    }
                }

                // Merge consecutive entries for earned
                ArrayList<Busy> tempEarned = new ArrayList<Busy>();

                // Uses the same adjacency merge as the missed list. The first entry of a run is
                // changed in place and absorbs the later ones.
                for (Busy e : earned) {
                    if (tempEarned.isEmpty()) tempEarned.add(e);
                    else {
                        Busy previousBusy = tempEarned.get(tempEarned.size()-1);
                        if (previousBusy.getEndDate().equals(e.getStartDate())) {
                            previousBusy.setEndDate(e.getEndDate());
                            previousBusy.setCost(previousBusy.getCost() + e.getCost());
                        } else tempEarned.add(e);
                    }
                }

                // Sorting by cost ascending and then reversing puts the highest cost first. For
                // example, costs 5, 12, 8 become 12, 8, 5.
                Collections.sort(tempMissed);
                Collections.sort(tempEarned);
                Collections.reverse(tempMissed);
                Collections.reverse(tempEarned);

                // The maximum and the total go to the adapter with the lists. For costs 12, 8 and
                // 5, max is 12 and total is 25; both stay 0 for an empty list.
                int maxMissed = 0;
                int totalMissed = 0;
                for (Busy m : tempMissed) {
                    totalMissed += m.getCost();
                    if (m.getCost() > maxMissed) maxMissed = m.getCost();
                }

                int maxEarned = 0;
                int totalEarned = 0;
                for (Busy e : tempEarned) {
                    totalEarned += e.getCost();
                    if (e.getCost() > maxEarned) maxEarned = e.getCost();
                }

                mAdapter.setData(tempMissed, tempEarned, maxMissed, maxEarned, totalMissed, totalEarned);
                // New data always starts at the top, which also re-shows the date layout through
                // the layout listener.
                mRecyclerView.scrollToPosition(0);

                // fade in the content to give the illusion of a refresh
                rootView.setAlpha(0f);
                rootView.setVisibility(View.VISIBLE);
                rootView.animate()
                        .alpha(1f)
                        .setDuration(250)
                        .setListener(null)
                        .start();
            } else {
                // Data is unchanged: it fades back in only if clear() hid it, otherwise it is
                // simply left visible.
                if(rootView.getVisibility() == View.INVISIBLE) {
                    rootView.setAlpha(0f);
                    rootView.setVisibility(View.VISIBLE);
                    rootView.animate()
                            .alpha(1f)
                            .setDuration(250)
                            .setListener(null)
                            .start();
                } else rootView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean doAfter(WebAPIConnection.ResponseObject responseObject) {
        if (UtilMethods.isMessage(uuidSelf, responseObject)) {
            controller.stopLoading(uuidSelf);
            uuidSelf = null;

            if (responseObject.isSuccess()) {
                //noinspection unchecked
                jobsHistory = (ArrayList<JobPeriod>) responseObject.getResponse();

                setData();
            } else if (responseObject.isRetry()) {
                // The retry dialog returns the UUID of the new attempt, and later responses are
                // matched against it.
                uuidSelf = controller.retryDialog(responseObject);
                controller.startLoading(uuidSelf);
            }

            if(refresh != null) {
                refresh.removeCallbacks(refreshBusyStats);
                // Each handled response pushes the next full refetch to 60 s (1000 * 60 ms) later,
                // and only while resumed.
                refresh.postDelayed(refreshBusyStats, (1000 * 60));
            }

            return true;

        } else if (UtilMethods.isMessage(uuidAverage, responseObject)) {
            controller.stopLoading(uuidAverage);
            uuidAverage = null;

            if (responseObject.isSuccess()) {
                //noinspection unchecked
                averageEarnerJobsHistory = (ArrayList<JobPeriod>) responseObject.getResponse();

                setData();
            } else if (responseObject.isRetry()) {
                uuidAverage = controller.retryDialog(responseObject);
                controller.startLoading(uuidAverage);
            }

            if(refresh != null) {
                refresh.removeCallbacks(refreshBusyStats);
                refresh.postDelayed(refreshBusyStats, (1000 * 60));
            }

            return true;

        } else if (UtilMethods.isMessage(uuidShift, responseObject)) {
            controller.stopLoading(uuidShift);
            uuidShift = null;

            if (responseObject.isSuccess()) {
                //noinspection unchecked
                shiftHistory = (ArrayList<ShiftPeriod>) responseObject.getResponse();

                setData();
            } else if (responseObject.isRetry()) {
                uuidShift = controller.retryDialog(responseObject);
                controller.startLoading(uuidShift);
            }

            if(refresh != null) {
                refresh.removeCallbacks(refreshBusyStats);
                refresh.postDelayed(refreshBusyStats, (1000 * 60));
            }

            return true;

        } else if (UtilMethods.isMessage(uuidBusy, responseObject)) {
            controller.stopLoading(uuidBusy);
            uuidBusy = null;

            if (responseObject.isSuccess()) {
                // When the busy metric has changed, this response is dropped and the same request
                // holder is sent again under its own UUID. The next response then comes back
                // through this branch.
                if (DataStore.hasBusyMetricChanged()) {
                    uuidBusy = responseObject.getHolder().getUuid();
                    WebAPIConnection.send(responseObject.getHolder());
                    controller.startLoading(uuidBusy);
                } else {
                    //noinspection unchecked
                    busyHistory = (ArrayList<BusyPeriod>) responseObject.getResponse();
                    // The threshold is read when the busy data arrives, so both describe the same
                    // moment.
                    busyLevel = DataStore.getBusyLevel();

                    setData();
                }
            } else if (responseObject.isRetry()) {
                uuidBusy = controller.retryDialog(responseObject);
                controller.startLoading(uuidBusy);
            }

            if(refresh != null) {
                refresh.removeCallbacks(refreshBusyStats);
                refresh.postDelayed(refreshBusyStats, (1000 * 60));
            }

            return true;
        } else return false;
    }

    @Override
    public void clear() {
        // Hidden here and revealed again by setData, which fades the view in when it finds it
        // INVISIBLE.
        rootView.setVisibility(View.INVISIBLE);
    }

    public void setMissedSelected(boolean missedSelected) {
        // Only the field changes; the adapter received the value in onCreateView, and the field is
        // written to saved state.
        this.missedSelected = missedSelected;
    }

    @Override
    public boolean backPressed() {
        // Never consumes the back press.
        return false;
    }

    /**
     * One merged high-demand span with its type and summed cost. compareTo orders by cost alone,
     * which the descending sort in setData uses.
     */
    public static class Busy implements Comparable<Busy> {
        private Calendar endDate;
        private Calendar startDate;
        /**
         * Stays 0 when no job record matched the span's hours.
         */
        private int cost = 0;
        private Busy.BUSY_TYPE type;

        public enum BUSY_TYPE {
            EARNED, MISSED
        }

        public Calendar getEndDate() {
            return endDate;
        }

        public void setEndDate(Calendar endDate) {
            this.endDate = endDate;
        }

        public Calendar getStartDate() {
            return startDate;
        }

        public void setStartDate(Calendar startDate) {
            this.startDate = startDate;
        }

        public int getCost() {
            return cost;
        }

        public void setCost(int cost) {
            this.cost = cost;
        }

        public Busy.BUSY_TYPE getType() {
            return type;
        }

        public void setType(Busy.BUSY_TYPE type) {
            this.type = type;
        }

        @Override
        public int compareTo(Busy busy) {
            if (this.cost > busy.getCost()) return 1;
            else if (this.cost == busy.getCost()) return 0;
            else return -1;
        }
    }
}
