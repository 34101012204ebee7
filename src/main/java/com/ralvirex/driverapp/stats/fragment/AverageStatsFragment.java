/*
 * Shows a line chart that compares the user's job earnings with an average earner's. It covers the
 * hours of a day, the days of a week or the days of a month, as chosen through a parent picker
 * controller. setPosition sends two history requests, one per subject, and keeps their UUIDs;
 * doAfter matches each response by UUID, stores the list and calls setData, which redraws only
 * once both lists are present. setData fills index-aligned entry and title lists that the marker
 * view reads back through getYouValue, getTopEarnerValue and getMarkerTitle. While resumed, a
 * main-thread handler reruns setPosition at once and again a minute after each matched response.
 */
package com.ralvirex.driverapp.stats.fragment;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.data.JobPeriod;
import com.ralvirex.driverapp.data.Period;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.stats.dateSelector.CalendarDay;
import com.ralvirex.driverapp.stats.dateSelector.PickerController;
import com.ralvirex.driverapp.stats.dateSelector.SelectedDays;
import com.ralvirex.driverapp.stats.view.JobEarningsMarkerView;
import com.ralvirex.driverapp.stats.view.ObservableScrollView;
import com.ralvirex.driverapp.stats.view.ScrollViewListener;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

//CHECKSTYLE.OFF: ClassFanOutComplexity
public class AverageStatsFragment extends StatsFragment implements WebAPIConnection.CommandListener {
    //CHECKSTYLE.OFF: VisibilityModifier
    private static final String UUID_SELF_KEY = "UUID_SELF_KEY";
    /**
     * Bundle keys under which onSaveInstanceState stores the two pending request UUIDs and the
     * highlighted index; onCreateView reads them back only when restoring.
     */
    private static final String UUID_AVERAGE_KEY = "UUID_AVERAGE_KEY";
    private static final String PREV_INDEX = "PREV_INDEX";

    /**
     * Week labels use "EEE", week and month marker titles use "EEE d", and day labels use the
     * short time style, all in the default locale captured when the class loads.
     */
    private static final DateFormat longWeekFormat = new SimpleDateFormat("EEE d", Locale.getDefault());
    private static final DateFormat shortWeekFormat = new SimpleDateFormat("EEE", Locale.getDefault());
    private static final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

    /**
     * A null list means the response for the current position has not arrived yet; setPosition
     * nulls both before sending new requests.
     */
    private ArrayList<JobPeriod> jobsHistory;
    private ArrayList<JobPeriod> averageEarnerJobsHistory;

    /**
     * Lists and values from before the last setPosition; setData compares against them with equals
     * to skip a redraw when nothing changed.
     */
    private ArrayList<JobPeriod> prevJobsHistory;
    private ArrayList<JobPeriod> prevAverageEarnerJobsHistory;

    private Period prevTimePeriod;
    private Period timePeriod;
    private boolean today;

    private int position;
    private int prevPosition;

    /**
     * Index-aligned per slot: slot i is hour i of the day, or day i of the week or month, in
     * yVals, avgyVals and titleVals alike. Created on the first redraw and refilled in place
     * afterwards.
     */
    private ArrayList<Entry> avgyVals;
    private ArrayList<String> titleVals;
    private ArrayList<Entry> yVals;

    private LineChart mChart;
    private PickerController controller;
    private int youColor;
    private int averageColor;

    /**
     * Last highlighted slot, null until something is selected; it is reapplied after each redraw
     * and when the chart reports nothing selected.
     */
    private Integer prevIndex;

    private RelativeLayout rootView;
    private LinearLayout legend;
    private LayoutInflater inflater;

    /**
     * UUIDs of requests still in flight, null once their response is handled, so doAfter can tell
     * which series a message belongs to.
     */
    private java.util.UUID uuidNoShowAvg;
    private java.util.UUID uuidSelf;

    /**
     * Exists only between onResume and onPause; doAfter checks it for null so no refresh is
     * scheduled while paused.
     */
    private Handler refresh;

    public AverageStatsFragment() {
    }

    /**
     * The arguments are read in onCreateView only when there is no saved state.
     */
    public static AverageStatsFragment newInstance(Period timePeriod, int position, boolean today) {
        final AverageStatsFragment fragment = new AverageStatsFragment();

        final Bundle args = new Bundle();
        args.putSerializable("TIME_PERIOD", timePeriod);
        args.putInt("POSITION", position);
        args.putBoolean("TODAY", today);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_job_earnings_page, container, false);
        // Kept invisible until setData fades the page in with data.
        rootView.setVisibility(View.INVISIBLE);

        // Saved state wins over the arguments, because setPosition may have changed position and
        // period after creation.
        if (savedInstanceState == null) {
            position = this.getArguments().getInt("POSITION");
            today = this.getArguments().getBoolean("TODAY");
            timePeriod = (Period) this.getArguments().getSerializable("TIME_PERIOD");
        } else {
            position = savedInstanceState.getInt("POSITION");
            today = savedInstanceState.getBoolean("TODAY");
            timePeriod = (Period) savedInstanceState.getSerializable("TIME_PERIOD");

            // On first creation the highlighted index and both UUIDs stay null, so onResume starts
            // no loading indicator for them.
            prevIndex = (Integer) savedInstanceState.getSerializable(PREV_INDEX);

            uuidSelf = (UUID) savedInstanceState.getSerializable(UUID_SELF_KEY);
            uuidNoShowAvg = (UUID) savedInstanceState.getSerializable(UUID_AVERAGE_KEY);
        }

        // The cast requires the parent fragment to implement PickerController; otherwise it throws
        // ClassCastException.
        controller = (PickerController) getParentFragment();

        youColor = ContextCompat.getColor(getContext(), R.color.you_color);
        averageColor = ContextCompat.getColor(getContext(), R.color.average_earner_color);

        mChart = rootView.findViewById(R.id.chart);
        legend = rootView.findViewById(R.id.legend_container);

        ObservableScrollView scrollView = rootView.findViewById(R.id.scroll_view);
        scrollView.setScrollViewListener(new ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                // Only movement beyond 10 pixels counts: scrolling from 100 to 85 shows the date
                // layout, 100 to 115 hides it, and 100 to 105 does nothing unless y is 0.
                if (y < oldy - 10) {
                    controller.showDateLayout();
                } else if (oldy < y - 10) {
                    controller.hideDateLayout();
                } else if (y == 0) {
                    controller.showDateLayout();
                }
            }
        });

        mChart.setDrawGridBackground(false);
        mChart.setDescription("");
        mChart.setNoDataTextDescription("");

        // Only horizontal drag and zoom are allowed, and both value axes are hidden, so values
        // appear only through the legend and marker.
        mChart.setTouchEnabled(true);
        mChart.setDoubleTapToZoomEnabled(false);
        mChart.setDragEnabled(true);
        mChart.setScaleXEnabled(true);
        mChart.setScaleYEnabled(false);
        mChart.setPinchZoom(true);
        mChart.getAxisLeft().setEnabled(false);
        mChart.getAxisRight().setEnabled(false);
        mChart.getXAxis().setDrawAxisLine(false);
        mChart.setNoDataText("");

        // The axis label color follows the app-wide default night mode, not the current
        // configuration.
        int textColor = (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES)
                ? ContextCompat.getColor(getContext(), R.color.app_dark_text_secondary)
                : ContextCompat.getColor(getContext(), R.color.app_light_text_secondary);

        mChart.getXAxis().setTextColor(textColor);
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                selectValues(e.getXIndex());
            }

            @Override
            public void onNothingSelected() {
                // Clicking empty chart space would clear the highlight, so the last index is
                // reapplied and one slot always stays highlighted once chosen.
                selectValues(prevIndex);
            }
        });

        // The chart's own legend is off because setData builds a custom one with totals.
        mChart.getLegend().setEnabled(false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers for responses so doAfter can receive the results of this fragment's requests.
        WebAPIConnection.attach(this);

        // Restarts the loading indicators for requests that were still pending when paused or
        // saved.
        if (uuidNoShowAvg != null) {
            controller.startLoading(uuidNoShowAvg);
        }
        if (uuidSelf != null) {
            controller.startLoading(uuidSelf);
        }

        // Posting immediately makes every resume refetch both series through setPosition.
        refresh = new Handler(Looper.getMainLooper());
        refresh.post(refreshStats);
    }

    @Override
    public void onPause() {
        super.onPause();

        WebAPIConnection.remove(this);

        // Cancelling and then nulling the handler stops both the queued refresh and any
        // rescheduling from doAfter.
        refresh.removeCallbacks(refreshStats);
        refresh = null;

        // The UUIDs are kept so onResume can restart their indicators.
        if (uuidSelf != null) {
            controller.stopLoading(uuidSelf);
        }
        if (uuidNoShowAvg != null) {
            controller.stopLoading(uuidNoShowAvg);
        }
    }

    @Override
    public void setPosition(PickerController controller, Period timePeriod, int position, boolean today) {
        // Previous position and period are kept for the unchanged-data check in setData.
        prevPosition = this.position;
        this.position = position;

        prevTimePeriod = this.timePeriod;
        this.timePeriod = timePeriod;

        this.today = today;

        this.controller = controller;

        // The request range runs from the first to the last selected day for this position.
        final SelectedDays<CalendarDay> selectedDays = controller.positionToSelectedDays(position, timePeriod);
        final Calendar s = selectedDays.getFirst().getDateTime();
        Calendar e = selectedDays.getLast().getDateTime();

        // Moving the current lists aside and nulling them makes setData wait until both new
        // responses arrive.
        prevJobsHistory = jobsHistory;
        prevAverageEarnerJobsHistory = averageEarnerJobsHistory;
        jobsHistory = null;
        averageEarnerJobsHistory = null;

        // A day is fetched per hour; week and month are fetched per day.
        if (Period.DAY == timePeriod) {

            // Each old request's indicator is stopped before its UUID is replaced, so a late
            // response to it no longer matches in doAfter.
            controller.stopLoading(uuidSelf);
            uuidSelf = WebAPIConnection.getJobHourHistory(s, e, WebAPIConnection.Subject.SELF);
            controller.startLoading(uuidSelf);

            controller.stopLoading(uuidNoShowAvg);
            uuidNoShowAvg = WebAPIConnection.getJobHourHistory(s, e, WebAPIConnection.Subject.AVERAGE);
            controller.startLoading(uuidNoShowAvg);

        } else {

            controller.stopLoading(uuidSelf);
            uuidSelf = WebAPIConnection.getJobDayHistory(s, e, WebAPIConnection.Subject.SELF);
            controller.startLoading(uuidSelf);

            controller.stopLoading(uuidNoShowAvg);
            uuidNoShowAvg = WebAPIConnection.getJobDayHistory(s, e, WebAPIConnection.Subject.AVERAGE);
            controller.startLoading(uuidNoShowAvg);

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same keys onCreateView reads, alongside the highlighted index and
        // pending UUIDs.
        outState.putInt("POSITION", position);
        outState.putBoolean("TODAY", today);
        outState.putSerializable("TIME_PERIOD", timePeriod);

        outState.putSerializable(PREV_INDEX, prevIndex);

        outState.putSerializable(UUID_SELF_KEY, uuidSelf);
        outState.putSerializable(UUID_AVERAGE_KEY, uuidNoShowAvg);
    }

    /**
     * Reruns setPosition with the current values to refetch both series; posted on resume and 60
     * seconds after each matched response.
     */
    private Runnable refreshStats = new Runnable() {
        @Override
        public void run() {

            setPosition(controller, timePeriod, position, today);

        }
    };

    /**
     * Does nothing until both histories are present, so whichever response arrives first only
     * stores its list.
     */
    private void setData() {

        if (jobsHistory != null && averageEarnerJobsHistory != null) {
            // Same data, position and period: only make the page visible, fading it in if it was
            // hidden (for example by clear()), and keep the current chart.
            if (jobsHistory.equals(prevJobsHistory)
                    && averageEarnerJobsHistory.equals(prevAverageEarnerJobsHistory)
                    && prevPosition == position && prevTimePeriod == timePeriod) {

                if (rootView.getVisibility() == View.INVISIBLE) {

                    rootView.setAlpha(0f);
                    rootView.setVisibility(View.VISIBLE);

                    rootView.animate()
                            .alpha(1f)
                            .setDuration(250)
                            .setListener(null).start();
                } else {
                    rootView.setVisibility(View.VISIBLE);
                }

                return;
            }

            final SelectedDays<CalendarDay> selectedDays = controller.positionToSelectedDays(position, timePeriod);

            // xVals is a new list on every call, unlike the slot lists kept in fields.
            ArrayList<String> xVals = new ArrayList<>();

            //CHECKSTYLE.OFF: FinalLocalVariable
            int y = 0;
            // Sums of every job total in each series, shown as currency in the legend.
            int avg_y = 0;
            //CHECKSTYLE.ON: FinalLocalVariable

            if (yVals == null) {

                // First redraw creates the lists; later redraws clear and refill the same objects.
                yVals = new ArrayList<>();
                avgyVals = new ArrayList<>();
                xVals = new ArrayList<>();
                titleVals = new ArrayList<>();

            } else {

                yVals.clear();
                avgyVals.clear();
                xVals.clear();
                titleVals.clear();

            }

            if (Period.DAY == timePeriod) {

                // 24 slots for hours 0 to 23, labelled from today's date with minute 0. Each entry
                // starts at 0 with Integer data 0, so hours without jobs still give a value to the
                // marker getters.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.MINUTE, 0);
                for (int i = 0; i < 24; i++) {
                    calendar.set(Calendar.HOUR_OF_DAY, i);
                    String val = timeFormat.format(calendar.getTime());

                    xVals.add(val);
                    titleVals.add(val);

                    yVals.add(new Entry(0, i, Integer.valueOf(0)));
                    avgyVals.add(new Entry(0, i, Integer.valueOf(0)));
                }

                for (JobPeriod jobPeriod : jobsHistory) {
                    // getHourOfDay is used directly as the slot index, so it must be 0 to 23. If
                    // an hour repeats, the later period overwrites the entry but both still add to
                    // the total.
                    Entry entry = yVals.get(jobPeriod.getHourOfDay());
                    entry.setVal(jobPeriod.getJobTotal());
                    entry.setData(jobPeriod.getJobTotal());

                    y += jobPeriod.getJobTotal();
                }
                for (JobPeriod jobPeriod : averageEarnerJobsHistory) {
                    Entry entry = avgyVals.get(jobPeriod.getHourOfDay());
                    entry.setVal(jobPeriod.getJobTotal());
                    entry.setData(jobPeriod.getJobTotal());

                    avg_y += jobPeriod.getJobTotal();
                }

            } else if (Period.WEEK == timePeriod) {

                // Seven slots starting at the first selected day, each label built from a fresh
                // calendar moved forward i days.
                for (int i = 0; i < 7; i++) {
                    Calendar calendar = selectedDays.getFirst().getDateTime();
                    calendar.add(Calendar.DAY_OF_MONTH, i);

                    xVals.add(shortWeekFormat.format(calendar.getTime()));
                    titleVals.add(longWeekFormat.format(calendar.getTime()));

                    yVals.add(new Entry(0, i, Integer.valueOf(0)));
                    avgyVals.add(new Entry(0, i, Integer.valueOf(0)));
                }

                for (JobPeriod jobPeriod : jobsHistory) {
                    // Maps the day-of-week value to a slot relative to the configured week start.
                    // With offset 1, value 2 gives 2 - 2 = 0 and value 1 gives -1; Java's % keeps
                    // the sign, so the next line adds 7 to reach slot 6.
                    int day = ((jobPeriod.getDayOfWeek() - ((ApiConfiguration.getDriverSettings().getStartOfWeekOffset() + 1))) % 7);
                    day = day < 0 ? day + 7 : day;

                    Entry entry = yVals.get(day);
                    entry.setVal(jobPeriod.getJobTotal());
                    entry.setData(jobPeriod.getJobTotal());

                    y += jobPeriod.getJobTotal();
                }

                for (JobPeriod jobPeriod : averageEarnerJobsHistory) {
                    int day = ((jobPeriod.getDayOfWeek() - ((ApiConfiguration.getDriverSettings().getStartOfWeekOffset() + 1))) % 7);
                    day = day < 0 ? day + 7 : day;

                    Entry entry = avgyVals.get(day);
                    entry.setVal(jobPeriod.getJobTotal());
                    entry.setData(jobPeriod.getJobTotal());

                    avg_y += jobPeriod.getJobTotal();
                }

            } else if (Period.MONTH == timePeriod) {

                // Slot count is the month length of the last selected day, for example 28 for a
                // non-leap February; each label sets that day number on the first selected day.
                int days = selectedDays.getLast().getDateTime().getActualMaximum(Calendar.DAY_OF_MONTH);
                for (int i = 0; i < days; i++) {
                    Calendar calendar = selectedDays.getFirst().getDateTime();
                    calendar.set(Calendar.DAY_OF_MONTH, i + 1);

                    xVals.add(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
                    titleVals.add(longWeekFormat.format(calendar.getTime()));

                    yVals.add(new Entry(0, i, Integer.valueOf(0)));
                    avgyVals.add(new Entry(0, i, Integer.valueOf(0)));
                }

                for (JobPeriod jobPeriod : jobsHistory) {
                    // Day of month is 1-based, so day 1 goes to slot 0.
                    Entry entry = yVals.get(jobPeriod.getDayOfMonth() - 1);
                    entry.setVal(jobPeriod.getJobTotal());
                    entry.setData(jobPeriod.getJobTotal());

                    y += jobPeriod.getJobTotal();
                }

                for (JobPeriod jobPeriod : averageEarnerJobsHistory) {
                    Entry entry = avgyVals.get(jobPeriod.getDayOfMonth() - 1);
                    entry.setVal(jobPeriod.getJobTotal());
                    entry.setData(jobPeriod.getJobTotal());

                    avg_y += jobPeriod.getJobTotal();
                }

            }

            // create a dataset for each line
            LineDataSet set1 = new LineDataSet(yVals, "1");
            // Both lines share the same style (no circles, values or highlight lines, smoothed
            // curve) and differ only in color: set1 is the user, set2 the average.
            set1.setDrawHighlightIndicators(false);
            set1.setLineWidth(3f);
            set1.setDrawCircles(false);
            set1.setColor(youColor);
            set1.setDrawValues(false);
            set1.setDrawCubic(true);

            LineDataSet set2 = new LineDataSet(avgyVals, "2");
            set2.setDrawHighlightIndicators(false);
            set2.setLineWidth(3f);
            set2.setDrawCircles(false);
            set2.setColor(averageColor);
            set2.setDrawValues(false);
            set2.setDrawCubic(true);

            // The legend is rebuilt on each redraw with the average item first and the user item
            // second.
            legend.removeAllViews();

            final RelativeLayout averageItem = (RelativeLayout) inflater.inflate(R.layout.job_earnings_legend_item, legend, false);
            final View averageDot = averageItem.findViewById(R.id.legend_dot);
            // Tints the dot's background drawable with the series color.
            averageDot.getBackground().setColorFilter(averageColor, PorterDuff.Mode.MULTIPLY);
            final TextView averageValue = averageItem.findViewById(R.id.legend_value);
            final TextView averageTitle = averageItem.findViewById(R.id.legend_title);
            averageTitle.setText(R.string.average_earner);
            legend.addView(averageItem);

            final RelativeLayout youItem = (RelativeLayout) inflater.inflate(R.layout.job_earnings_legend_item, legend, false);
            final View youDot = youItem.findViewById(R.id.legend_dot);
            youDot.getBackground().setColorFilter(youColor, PorterDuff.Mode.MULTIPLY);
            final TextView youValue = youItem.findViewById(R.id.legend_value);
            final TextView youTitle = youItem.findViewById(R.id.legend_title);
            youValue.setText(DataStore.getCurrencyString(y));
            averageValue.setText(DataStore.getCurrencyString(avg_y));
            youTitle.setText(R.string.you);
            legend.addView(youItem);

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the datasets
            dataSets.add(set2);

            // create a data object with the datasets
            LineData data = new LineData(xVals, dataSets);

            // set data
            mChart.setData(data);

            // The marker gets the slot count and this fragment so it can read values and titles
            // back through the public getters.
            JobEarningsMarkerView markerView = new JobEarningsMarkerView(getActivity(), R.layout.job_earnings_marker_view, xVals.size(), this);
            mChart.setMarkerView(markerView);

            // Restores the previous highlight; selectValues clamps it if the new period has fewer
            // slots.
            selectValues(prevIndex);

            mChart.animateY(500, Easing.EasingOption.EaseInOutQuad);

            // Fades in over 250 ms while the lines animate upward over 500 ms.
            rootView.setAlpha(0f);
            rootView.setVisibility(View.VISIBLE);

            rootView.animate()
                    .alpha(1f)
                    .setDuration(250)
                    .setListener(null).start();
        }
    }

    /**
     * An index past the last slot is clamped to it. For example, index 30 kept from a month view
     * becomes 6 in a 7-slot week. A null index is ignored.
     */
    public void selectValues(Integer index) {
        // A null index means nothing has been selected yet, so no highlight is set.
        if (index != null) {
            if (yVals.size() <= index) {
                index = yVals.size() - 1;
            }
            prevIndex = index;

            final Highlight[] highlights = new Highlight[1];
            // Data set index 0 targets the user's line; the marker reads both series at the same
            // slot.
            highlights[0] = new Highlight(index, 0);
            mChart.highlightValues(highlights);
        }
    }

    public String getYouValue(int index) {
        // The cast relies on each entry's data being an Integer, as set when the slots are filled.
        return DataStore.getCurrencyString(((Integer) yVals.get(index).getData()).intValue());
    }

    public String getTopEarnerValue(int index) {
        // Reads the average earner series (avgyVals) at the same slot.
        return DataStore.getCurrencyString(((Integer) avgyVals.get(index).getData()).intValue());
    }

    public String getMarkerTitle(int i) {
        return titleVals.get(i);
    }

    @Override
    public boolean doAfter(WebAPIConnection.ResponseObject message) {
        // Each branch first clears its UUID and stops its indicator. On success it stores the list
        // and tries a redraw; on retry it tracks the new request from retryDialog. On any other
        // failure the list stays null, so there is no redraw until the next refresh.
        if (UtilMethods.isMessage(uuidSelf, message)) {

            controller.stopLoading(uuidSelf);
            uuidSelf = null;

            if (message.isSuccess()) {

                jobsHistory = (ArrayList<JobPeriod>) message.getResponse();
                setData();

            } else if (message.isRetry()) {
                uuidSelf = controller.retryDialog(message);
                controller.startLoading(uuidSelf);
            }

            // Removing before posting keeps at most one refresh queued; each response pushes it to
            // 60 seconds from now.
            if (refresh != null) {
                refresh.removeCallbacks(refreshStats);
                refresh.postDelayed(refreshStats, 60 * 1000);
            }

            // True marks the message as handled here; messages for other requests fall through to
            // false.
            return true;

        } else if (UtilMethods.isMessage(uuidNoShowAvg, message)) {

            controller.stopLoading(uuidNoShowAvg);
            uuidNoShowAvg = null;

            if (message.isSuccess()) {

                averageEarnerJobsHistory = (ArrayList<JobPeriod>) message.getResponse();
                setData();

            } else if (message.isRetry()) {
                uuidNoShowAvg = controller.retryDialog(message);
                controller.startLoading(uuidNoShowAvg);
            }

            if (refresh != null) {
                refresh.removeCallbacks(refreshStats);
                refresh.postDelayed(refreshStats, 60 * 1000);
            }

            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        // Only hides the page; the next setData fades it in again, even when the data is
        // unchanged.
        rootView.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean backPressed() {
        // Returning false leaves back handling to the caller.
        return false;
    }
    //CHECKSTYLE.ON: VisibilityModifier
}
//CHECKSTYLE.ON: ClassFanOutComplexity
