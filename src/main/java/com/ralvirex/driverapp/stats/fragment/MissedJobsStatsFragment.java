/*
 * Shows missed-job statistics for one picker page: a ring pie chart and legend of missed-job
 * counts by type, and a table of per-hour or per-day currency totals for no-job, recover and
 * reject cases with a final total row. The parent PickerController turns the page position and
 * period into selected days, and setPosition asks WebAPIConnection for hour-level or day-level
 * history, remembering the request by UUID. doAfter receives the matching reply, stores its rows
 * and calls setData, which rebuilds the table and chart only when something changed. doAfter then
 * schedules the next setPosition call 60 seconds later through a main-thread Handler. onResume
 * attaches the listener and starts this cycle at once, and onPause detaches it and cancels the
 * pending refresh.
 */
package com.ralvirex.driverapp.stats.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.data.MissedJobPeriod;
import com.ralvirex.driverapp.data.MissedJobType;
import com.ralvirex.driverapp.data.Period;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.stats.dateSelector.CalendarDay;
import com.ralvirex.driverapp.stats.dateSelector.PickerController;
import com.ralvirex.driverapp.stats.dateSelector.SelectedDays;
import com.ralvirex.driverapp.stats.view.ObservableScrollView;
import com.ralvirex.driverapp.stats.view.ScrollViewListener;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Implements CommandListener so replies to its own requests arrive in doAfter. The parent fragment
 * must implement PickerController, because onCreateView casts it to that type.
 */
public class MissedJobsStatsFragment extends StatsFragment implements WebAPIConnection.CommandListener {
    /**
     * Bundle keys for the two outstanding request ids, so a recreated fragment can restart their
     * loading indicators in onResume.
     */
    private static final String UUID_MISSED_JOB_HOUR_HISTORY_KEY = "UUID_MISSED_JOB_HOUR_HISTORY_KEY";
    private static final String UUID_MISSED_JOB_DAY_HISTORY_KEY = "UUID_MISSED_JOB_DAY_HISTORY_KEY";

    // Formatter for 'd MMM' type date representation
    private static final SimpleDateFormat TABLE_DAY_FORMAT =
            new SimpleDateFormat("d MMM", Locale.getDefault());
    /**
     * Locale short time style, used to label each row of the hour table.
     */
    private static final DateFormat TIME_FORMAT =
            DateFormat.getTimeInstance(SimpleDateFormat.SHORT, Locale.getDefault());


    /**
     * Root of the page; it stays INVISIBLE from creation until setData first shows it with a fade.
     */
    private RelativeLayout rootView;
    /**
     * Ids of the outstanding hour-history and day-history requests. Each is null when no such
     * request is pending, and doAfter compares replies against them to decide which reply is its
     * own.
     */
    private UUID uuidMissedJobHourHistory;
    private UUID uuidMissedJobDayHistory;
    /**
     * Page index inside the picker; PickerController maps it, together with timePeriod, to the
     * selected days.
     */
    private int position;
    private PieChart mChart;
    /**
     * Container for the custom legend, emptied and refilled on every redraw because the chart's
     * built-in legend is disabled.
     */
    private LinearLayout legend;

    //Missed jobs columns
    private LinearLayout dayColumn;
    /**
     * In each column child 0 is the header, data rows start at index 2 and the last child is the
     * total row. setData addresses all five columns by the same index in step, so they must always
     * hold the same number of children.
     */
    private LinearLayout missedJobCountColumn;
    private LinearLayout noJobColumn;
    private LinearLayout recoverJobColumn;
    private LinearLayout rejectJobColumn;
    /**
     * Rows of the latest successful reply. setPosition sets this to null, so setData returns early
     * until the new reply arrives.
     */
    private ArrayList<MissedJobPeriod> jobsHistory;

    /**
     * Parent picker; it supplies selected days and loading indicators and shows or hides the date
     * bar.
     */
    private PickerController controller;

    /**
     * Main-thread handler that runs refreshMissedJobs. It is non-null only between onResume and
     * onPause, and doAfter checks that before scheduling the next refresh.
     */
    private Handler refresh;
    /**
     * Re-requests data using the fields as they stand when it runs, so the periodic refresh
     * follows whichever page is currently shown.
     */
    private Runnable refreshMissedJobs = new Runnable() {
        @Override
        public void run() {
            setPosition(controller, timePeriod, position, today);
        }
    };
    /**
     * Days used by the last setData call; compared by reference to decide whether a redraw is
     * needed.
     */
    private SelectedDays<CalendarDay> prevSelectedDays;
    /**
     * Rows created by makeNewTextView beyond the layout's own rows. setData removes every one of
     * them before drawing, so added rows never pile up across redraws.
     */
    private List<TextView> textViewsAddedList = new ArrayList<>();
    private Period timePeriod;
    /**
     * Period and position before the last setPosition call, compared in setData to detect a page
     * change.
     */
    private Period prevTimePeriod;
    private int prevPosition;
    private boolean today;
    /**
     * Data shown before the current request. setData compares the new reply with it using equals,
     * so a refresh that returns unchanged data skips the redraw.
     */
    private ArrayList<MissedJobPeriod> prevJobsHistory;
    /**
     * Kept from onCreateView so setData can inflate legend items.
     */
    private LayoutInflater inflater;

    /**
     * Stores the page settings under the same keys that onSaveInstanceState uses, so onCreateView
     * reads either source with identical code.
     */
    public static MissedJobsStatsFragment newInstance(Period timePeriod, int position, boolean today) {
        MissedJobsStatsFragment missedJobsStatsFragment = new MissedJobsStatsFragment();
        Bundle args = new Bundle();
        args.putSerializable("TIME_PERIOD", timePeriod);
        args.putInt("POSITION", position);
        args.putBoolean("TODAY", today);
        missedJobsStatsFragment.setArguments(args);
        return missedJobsStatsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // A saved state takes priority over the arguments, because setPosition may have moved the
        // page after creation; only the saved state carries request ids.
        if (savedInstanceState == null) {
            position = getArguments().getInt("POSITION");
            today = getArguments().getBoolean("TODAY");
            timePeriod = (Period) getArguments().getSerializable("TIME_PERIOD");
        } else {
            position = savedInstanceState.getInt("POSITION");
            today = savedInstanceState.getBoolean("TODAY");
            timePeriod = (Period) savedInstanceState.getSerializable("TIME_PERIOD");
            uuidMissedJobHourHistory = (UUID) savedInstanceState.getSerializable(UUID_MISSED_JOB_HOUR_HISTORY_KEY);
            uuidMissedJobDayHistory = (UUID) savedInstanceState.getSerializable(UUID_MISSED_JOB_DAY_HISTORY_KEY);
        }
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_job_missed_page, container, false);
        // Hidden until data arrives, so an empty table and chart are not shown first.
        rootView.setVisibility(View.INVISIBLE);
        // Throws ClassCastException if the parent fragment does not implement PickerController.
        controller = (PickerController) getParentFragment();
        this.mChart = rootView.findViewById(R.id.chart);
        this.legend = rootView.findViewById(R.id.legend_container);
        // Slices are drawn as percentages in a ring with an 80 percent transparent hole, which
        // leaves room for the count written in the centre.
        this.mChart.setUsePercentValues(true);
        this.mChart.setDescription("");
        this.mChart.setExtraOffsets(5.f, 10.f, 5.f, 5.f);
        this.mChart.setDragDecelerationFrictionCoef(0.95f);
        this.mChart.setCenterTextTypeface(Typeface.DEFAULT);
        this.mChart.setDrawHoleEnabled(true);
        this.mChart.setHoleColor(Color.TRANSPARENT);
        this.mChart.setHoleRadius(80f);
        // The chart is display-only: touch, rotation and clicks are all turned off.
        this.mChart.setTouchEnabled(false);
        this.mChart.setNoDataText("");
        this.mChart.setDrawCenterText(true);
        this.mChart.setRotationAngle(0);
        this.mChart.setRotationEnabled(false);
        this.mChart.setClickable(false);
        this.mChart.getLegend().setEnabled(false);
        // Night mode chooses the secondary text colour here; setData replaces the centre colour
        // with grey_text each time it draws.
        int textColor = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES ?
                ContextCompat.getColor(getContext(), R.color.app_dark_text_secondary) :
                ContextCompat.getColor(getContext(), R.color.app_light_text_secondary);
        this.mChart.setCenterTextColor(textColor);
        this.mChart.setCenterTextSize(16f);

        this.dayColumn = rootView.findViewById(R.id.day_column);
        // Labels align left and all amount columns align right.
        this.dayColumn.setGravity(Gravity.LEFT);
        this.missedJobCountColumn = rootView.findViewById(R.id.jobs_missed_column);
        this.missedJobCountColumn.setGravity(Gravity.RIGHT);
        this.noJobColumn = rootView.findViewById(R.id.no_job_column);
        this.noJobColumn.setGravity(Gravity.RIGHT);
        this.recoverJobColumn = rootView.findViewById(R.id.recover_job_column);
        this.recoverJobColumn.setGravity(Gravity.RIGHT);
        this.rejectJobColumn = rootView.findViewById(R.id.reject_job_column);
        this.rejectJobColumn.setGravity(Gravity.RIGHT);
        ObservableScrollView scrollView = rootView.findViewById(R.id.scroll_view);
        // Scrolling up by more than 10 pixels shows the date bar and scrolling down by more than
        // 10 hides it; smaller moves change nothing unless the view reaches the top. Example: oldY
        // 100 and y 85 is an upward move of 15, so the bar is shown.
        scrollView.setScrollViewListener(new ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY) {
                if (y < (oldY - 10)) {
                    controller.showDateLayout();
                } else if (oldY < y - 10) {
                    controller.hideDateLayout();
                } else if (y == 0) {
                    controller.showDateLayout();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers for replies before any request is made below.
        WebAPIConnection.attach(this);
        // Ids restored from saved state or left from before a pause get their loading indicators
        // back.
        if (uuidMissedJobHourHistory != null) controller.startLoading(uuidMissedJobHourHistory);
        if (uuidMissedJobDayHistory != null) controller.startLoading(uuidMissedJobDayHistory);
        // A new handler is made on every resume because onPause sets it to null. Posting at once
        // means each resume fetches fresh data for the current page.
        refresh = new Handler(Looper.getMainLooper());
        refresh.post(refreshMissedJobs);
    }

    @Override
    public void onPause() {
        super.onPause();
        WebAPIConnection.remove(this);
        // Cancels any pending refresh, and nulling the handler tells doAfter not to schedule new
        // ones while paused.
        refresh.removeCallbacks(refreshMissedJobs);
        refresh = null;
        // Indicators stop, but the ids are kept so onResume can start them again.
        if (uuidMissedJobHourHistory != null) controller.stopLoading(uuidMissedJobHourHistory);
        if (uuidMissedJobDayHistory != null) controller.stopLoading(uuidMissedJobDayHistory);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same keys as newInstance, so onCreateView restores either source the same way.
        outState.putInt("POSITION", position);
        outState.putBoolean("TODAY", today);
        outState.putSerializable("TIME_PERIOD", timePeriod);
        outState.putSerializable(UUID_MISSED_JOB_HOUR_HISTORY_KEY, uuidMissedJobHourHistory);
        outState.putSerializable(UUID_MISSED_JOB_DAY_HISTORY_KEY, uuidMissedJobDayHistory);
    }

    @Override
    public void setPosition(PickerController controller, Period timePeriod, int position, boolean today) {
        // Old values are kept before being overwritten so setData can tell whether the page
        // actually changed.
        this.prevPosition = this.position;
        this.position = position;
        this.prevTimePeriod = this.timePeriod;
        this.timePeriod = timePeriod;
        this.today = today;
        this.controller = controller;
        // The first and last selected days become the request bounds.
        SelectedDays<CalendarDay> days = controller.positionToSelectedDays(position, timePeriod);
        Calendar periodFrom = days.getFirst().getDateTime();
        Calendar periodTo = days.getLast().getDateTime();
        // Moves the shown data aside and clears the current data, so setData waits for the new
        // reply and then compares against what was shown.
        this.prevJobsHistory = this.jobsHistory;
        this.jobsHistory = null;
        // A day, or a range of at most 33 hours, is fetched hour by hour; week, month and longer
        // ranges are fetched day by day. The previous request of the same kind has its indicator
        // stopped before its id is replaced.
        if (Period.DAY == timePeriod || shouldShowRangeAsHours(days)) {
            controller.stopLoading(uuidMissedJobHourHistory);
            uuidMissedJobHourHistory = WebAPIConnection.getMissedJobHourHistory(periodFrom, periodTo);
            controller.startLoading(uuidMissedJobHourHistory);
        } else {
            controller.stopLoading(uuidMissedJobDayHistory);
            uuidMissedJobDayHistory = WebAPIConnection.getMissedJobDayHistory(periodFrom, periodTo);
            controller.startLoading(uuidMissedJobDayHistory);
        }
    }

    /**
     * Redraws the table, legend and chart from jobsHistory; within this class it is called only
     * from doAfter after a successful reply. It removes rows added by an earlier call, returns if
     * there is no data, and otherwise fills one of four layouts: hours, week days, month days or a
     * multi-day range.
     */
    private void setData() {
        /*Clear new rows*/
        for (TextView textView : textViewsAddedList) {
            ((LinearLayout) textView.getParent()).removeView(textView);
        }
        // Empties the list only after every added row has been detached from its column.
        textViewsAddedList.clear();
        SelectedDays<CalendarDay> days = controller.positionToSelectedDays(position, timePeriod);
        // Added rows have already been removed, so a pending request leaves only the layout's own
        // rows in place.
        if (jobsHistory == null) {
            return;
        }
        // Any difference triggers a redraw. days is compared by reference, so a new SelectedDays
        // object from positionToSelectedDays counts as a change even when it holds the same dates.
        boolean shouldDraw = !jobsHistory.equals(prevJobsHistory) ||
                prevPosition != position ||
                prevTimePeriod != timePeriod ||
                prevSelectedDays != days;

        if (shouldDraw) {
            // First minus last, with the absolute value taken after conversion, so the order of
            // the two days does not matter. toDays truncates, so 36 hours gives 1.
            long millisecondsDifference =
                    days.getFirst().getDateTime().getTimeInMillis()
                            - days.getLast().getDateTime().getTimeInMillis();
            int daysDifference = Math.abs((int) TimeUnit.MILLISECONDS.toDays(millisecondsDifference));
            boolean rangeWithinOneDay = timePeriod == Period.RANGE && daysDifference <= 0;
            boolean shouldShowRangeAsHours = shouldShowRangeAsHours(days);

            // Count sums feed the pie chart and centre text, and the three total sums feed the
            // table's total row; each row also keeps its own three totals.
            int jobCountSum = 0;
            int noJobCountSum = 0;
            int recoverJobCountSum = 0;
            int rejectJobCountSum = 0;
            int noJobTotalSum = 0;
            int recoverTotalSum = 0;
            int rejectTotalSum = 0;

            if (Period.DAY == timePeriod || shouldShowRangeAsHours) {
                Calendar dayCalendar = Calendar.getInstance();
                dayCalendar.set(Calendar.MINUTE, 0);
                ((TextView) dayColumn.getChildAt(0)).setText(R.string.table_hour);
                ((TextView) noJobColumn.getChildAt(0)).setText(R.string.table_no_job);
                ((TextView) recoverJobColumn.getChildAt(0)).setText(R.string.table_recover_job);
                ((TextView) rejectJobColumn.getChildAt(0)).setText(R.string.table_reject_job);
                ((TextView) missedJobCountColumn.getChildAt(0)).setText(R.string.table_total);

                // Sets the number of hour rows minus one, since rows run from index 2 to
                // hoursCount + 2. A range uses its whole-hour span, today stops at the current
                // hour and a past day shows all 24 hours. Example: today at 14:20 gives 14, so 15
                // rows cover hours 0 to 14.
                int hoursCount;
                if (shouldShowRangeAsHours) {
                    hoursCount = Math.abs((int) TimeUnit.MILLISECONDS.toHours(millisecondsDifference));
                } else {
                    if (today) {
                        hoursCount = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    } else {
                        hoursCount = 23;
                    }
                }

                for (int i = 2; i < hoursCount + 3; i++) {
                    // Rows past the fixed ones are inserted at index i so the total row stays last.
                    if (i > 32) {
                        // Copies the padding and layout params of the child currently at index i
                        // and inserts the copy there in all five columns, so every column gains a
                        // row at the same index.
                        TextView templateTextView = (TextView) dayColumn.getChildAt(i);
                        dayColumn.addView(makeNewTextView(templateTextView), i);
                        missedJobCountColumn.addView(makeNewTextView(templateTextView), i);
                        noJobColumn.addView(makeNewTextView(templateTextView), i);
                        recoverJobColumn.addView(makeNewTextView(templateTextView), i);
                        rejectJobColumn.addView(makeNewTextView(templateTextView), i);
                    }
                    // Rows hidden by an earlier, shorter redraw are made visible again here.
                    TextView hourView = (TextView) dayColumn.getChildAt(i);
                    hourView.setVisibility(View.VISIBLE);
                    TextView missedJobCountView = (TextView) missedJobCountColumn.getChildAt(i);
                    missedJobCountView.setVisibility(View.VISIBLE);
                    TextView noJobView = (TextView) noJobColumn.getChildAt(i);
                    noJobView.setVisibility(View.VISIBLE);
                    TextView recoverJobView = (TextView) recoverJobColumn.getChildAt(i);
                    recoverJobView.setVisibility(View.VISIBLE);
                    TextView rejectJobView = (TextView) rejectJobColumn.getChildAt(i);
                    rejectJobView.setVisibility(View.VISIBLE);

                    // Per-row totals; they start at zero, so a row with no matching record shows
                    // zero amounts.
                    int noJobTotal = 0;
                    int recoverTotal = 0;
                    int rejectTotal = 0;

                    int currentHour = i - 2;
                    if (rangeWithinOneDay) {
                        currentHour = i - 1;
                    }

                    // The label is the first selected day's hour moved forward by i - 2, with
                    // minutes zeroed; Calendar carries hours past 23 into the next day.
                    Calendar date = (Calendar) days.getFirst().getDateTime()
                            .clone();
                    date.set(Calendar.HOUR_OF_DAY, date.get(Calendar.HOUR_OF_DAY) + i - 2);
                    date.set(Calendar.MINUTE, 0);
                    String dateCorrespondingToColumn = TIME_FORMAT.format(date.getTime());

                    // Only the first record that matches a row is counted, because each match ends
                    // the inner loop with break.
                    for (MissedJobPeriod missedJobPeriod : jobsHistory) {
                        // For an hour range the row's clock hour is the start hour plus i - 2.
                        // Example: 22:00 to 03:00 gives hoursCount 5 and six rows, for hours 22,
                        // 23, 0, 1, 2 and 3.
                        if (shouldShowRangeAsHours) {
                            Calendar calendar = (Calendar) days.getFirst().getDateTime().clone();
                            calendar.add(Calendar.HOUR, i - 2);
                            if (missedJobPeriod.getHourOfDay() == calendar.get(Calendar.HOUR_OF_DAY)) {
                                jobCountSum += missedJobPeriod.getJobCount();
                                noJobCountSum += missedJobPeriod.getNoJobCount();
                                recoverJobCountSum += missedJobPeriod.getRecoverJobCount();
                                rejectJobCountSum += missedJobPeriod.getRejectJobCount();

                                noJobTotal += missedJobPeriod.getNoJobTotal();
                                recoverTotal += missedJobPeriod.getRecoverTotal();
                                rejectTotal += missedJobPeriod.getRejectTotal();
                                noJobTotalSum += missedJobPeriod.getNoJobTotal();
                                recoverTotalSum += missedJobPeriod.getRecoverTotal();
                                rejectTotalSum += missedJobPeriod.getRejectTotal();
                                break;
                            }
                        } else if (missedJobPeriod.getHourOfDay() == currentHour) {
                            jobCountSum += missedJobPeriod.getJobCount();
                            noJobCountSum += missedJobPeriod.getNoJobCount();
                            recoverJobCountSum += missedJobPeriod.getRecoverJobCount();
                            rejectJobCountSum += missedJobPeriod.getRejectJobCount();

                            noJobTotal += missedJobPeriod.getNoJobTotal();
                            recoverTotal += missedJobPeriod.getRecoverTotal();
                            rejectTotal += missedJobPeriod.getRejectTotal();
                            noJobTotalSum += missedJobPeriod.getNoJobTotal();
                            recoverTotalSum += missedJobPeriod.getRecoverTotal();
                            rejectTotalSum += missedJobPeriod.getRejectTotal();
                            break;
                        }
                    }


                    // The row's total column is the sum of its three category totals, formatted by
                    // DataStore as currency.
                    String missedJobInfoString = DataStore.getCurrencyString(noJobTotal + recoverTotal + rejectTotal);
                    String missedJobNoJobString = DataStore.getCurrencyString(noJobTotal);
                    String missedJobRecoverJobString = DataStore.getCurrencyString(recoverTotal);
                    String missedJobRejectJobString = DataStore.getCurrencyString(rejectTotal);

                    hourView.setText(dateCorrespondingToColumn);
                    missedJobCountView.setText(missedJobInfoString);
                    noJobView.setText(missedJobNoJobString);
                    recoverJobView.setText(missedJobRecoverJobString);
                    rejectJobView.setText(missedJobRejectJobString);
                }

                // Hides leftover rows up to index 32 from a longer earlier layout; rows added
                // beyond that were already removed at the top of setData.
                for (int j = hoursCount + 3; j < 33; j++) {
                    TextView hourView = (TextView) dayColumn.getChildAt(j);
                    hourView.setVisibility(View.GONE);
                    missedJobCountColumn.getChildAt(j).setVisibility(View.GONE);
                    noJobColumn.getChildAt(j).setVisibility(View.GONE);
                    recoverJobColumn.getChildAt(j).setVisibility(View.GONE);
                    rejectJobColumn.getChildAt(j).setVisibility(View.GONE);
                }
            } else if (Period.WEEK == timePeriod) {
                // Week rows cover day indexes prefixCount to prefixCount + suffixCount, counted
                // from the driver's start of week. By default all seven days are shown.
                int prefixCount = 0;
                int suffixCount = 6;
                ((TextView) dayColumn.getChildAt(0)).setText(R.string.table_day);
                ((TextView) missedJobCountColumn.getChildAt(0)).setText(R.string.table_total);
                ((TextView) noJobColumn.getChildAt(0)).setText(R.string.table_no_job);
                ((TextView) recoverJobColumn.getChildAt(0)).setText(R.string.table_recover_job);
                ((TextView) rejectJobColumn.getChildAt(0)).setText(R.string.table_reject_job);

                // A day's index is (DAY_OF_WEEK - (offset + 1)) mod 7, raised to the range 0 to 6
                // because Java's % can return a negative result. Example: offset 1 on a Wednesday
                // (4) gives (4 - 2) % 7 = 2, so this week shows three rows.
                if (today) {
                    prefixCount = 0;
                    suffixCount = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
                            - (ApiConfiguration.getDriverSettings().getStartOfWeekOffset() + 1)) % 7;

                    if (suffixCount < 0) {
                        suffixCount += 7;
                    }
                    // On page 0 the week begins at the first selected day, so that day's index
                    // becomes the prefix and the row count shrinks by the same amount.
                    if (position == 0) {
                        prefixCount = (days.getFirst().getDateTime().get(Calendar.DAY_OF_WEEK)
                                - (ApiConfiguration.getDriverSettings().getStartOfWeekOffset() + 1)) % 7;
                        if (prefixCount < 0) {
                            prefixCount += 7;
                        }
                        suffixCount = suffixCount - prefixCount;
                    }
                } else if (position == 0) {
                    // Example: offset 1 with a Thursday (5) as first day gives prefix 3 and suffix
                    // 3, so the rows show indexes 3 to 6.
                    prefixCount = (days.getFirst().getDateTime().get(Calendar.DAY_OF_WEEK)
                            - (ApiConfiguration.getDriverSettings().getStartOfWeekOffset() + 1)) % 7;
                    if (prefixCount < 0) {
                        prefixCount += 7;
                    }
                    suffixCount = 6 - prefixCount;
                }

                for (int i = 2; i < suffixCount + 3; i++) {
                    TextView dayTextView = (TextView) dayColumn.getChildAt(i);
                    dayTextView.setVisibility(View.VISIBLE);
                    TextView missedJobCountView = (TextView) missedJobCountColumn.getChildAt(i);
                    missedJobCountView.setVisibility(View.VISIBLE);
                    TextView noJobView = (TextView) noJobColumn.getChildAt(i);
                    noJobView.setVisibility(View.VISIBLE);
                    TextView recoverJobView = (TextView) recoverJobColumn.getChildAt(i);
                    recoverJobView.setVisibility(View.VISIBLE);
                    TextView rejectJobView = (TextView) rejectJobColumn.getChildAt(i);
                    rejectJobView.setVisibility(View.VISIBLE);

                    int noJobTotal = 0;
                    int recoverTotal = 0;
                    int rejectTotal = 0;

                    // Shifts the row number by the prefix so it lines up with the record's week
                    // index.
                    int currentDayPosition = i + prefixCount - 2;

                    for (MissedJobPeriod missedJobPeriod : jobsHistory) {
                        // The same index formula as above, since getDayOfWeek() - 1 - offset
                        // equals DAY_OF_WEEK - (offset + 1).
                        int dayOfTheWeek = (missedJobPeriod.getDayOfWeek() - 1
                                - ApiConfiguration.getDriverSettings().getStartOfWeekOffset()) % 7;
                        if (dayOfTheWeek < 0) {
                            dayOfTheWeek += 7;
                        }
                        if (dayOfTheWeek == currentDayPosition) {
                            jobCountSum += missedJobPeriod.getJobCount();
                            noJobCountSum += missedJobPeriod.getNoJobCount();
                            recoverJobCountSum += missedJobPeriod.getRecoverJobCount();
                            rejectJobCountSum += missedJobPeriod.getRejectJobCount();

                            noJobTotal += missedJobPeriod.getNoJobTotal();
                            recoverTotal += missedJobPeriod.getRecoverTotal();
                            rejectTotal += missedJobPeriod.getRejectTotal();
                            noJobTotalSum += missedJobPeriod.getNoJobTotal();
                            recoverTotalSum += missedJobPeriod.getRecoverTotal();
                            rejectTotalSum += missedJobPeriod.getRejectTotal();
                            break;
                        }
                    }

                    String missedJobInfoString =
                            DataStore.getCurrencyString(noJobTotal + recoverTotal + rejectTotal);
                    String missedJobNoJobString = DataStore.getCurrencyString(noJobTotal);
                    String missedJobRecoverJobString = DataStore.getCurrencyString(recoverTotal);
                    String missedJobRejectJobString = DataStore.getCurrencyString(rejectTotal);


                    // The row label is the first selected day moved forward by i - 2 days,
                    // formatted as "d MMM".
                    Calendar dayCalendar = days.getFirst().getDateTime();
                    dayCalendar.add(Calendar.DATE, i - 2);
                    String dateCorrespondingToColumn = TABLE_DAY_FORMAT.format(dayCalendar.getTime());

                    dayTextView.setText(dateCorrespondingToColumn);
                    missedJobCountView.setText(missedJobInfoString);
                    noJobView.setText(missedJobNoJobString);
                    recoverJobView.setText(missedJobRecoverJobString);
                    rejectJobView.setText(missedJobRejectJobString);
                }

                // Hides the remaining rows up to index 32 that this week does not use.
                for (int k = suffixCount + 3; k < 33; k++) {
                    TextView hourView = (TextView) dayColumn.getChildAt(k);
                    hourView.setVisibility(View.GONE);
                    missedJobCountColumn.getChildAt(k).setVisibility(View.GONE);
                    noJobColumn.getChildAt(k).setVisibility(View.GONE);
                    recoverJobColumn.getChildAt(k).setVisibility(View.GONE);
                    rejectJobColumn.getChildAt(k).setVisibility(View.GONE);
                }
            } else if (timePeriod == Period.MONTH) {
                int prefixCount = 0;
                int suffixCount = 0;
                ((TextView) dayColumn.getChildAt(0)).setText(R.string.table_day);
                ((TextView) missedJobCountColumn.getChildAt(0)).setText(R.string.table_total);
                ((TextView) noJobColumn.getChildAt(0)).setText(R.string.table_no_job);
                ((TextView) recoverJobColumn.getChildAt(0)).setText(R.string.table_recover_job);
                ((TextView) rejectJobColumn.getChildAt(0)).setText(R.string.table_reject_job);

                // Rows cover zero-based day-of-month indexes prefixCount to prefixCount +
                // suffixCount, ending at today or at the month's last day. Example: not today,
                // page 0, first day the 10th of a 30-day month gives prefix 9 and suffix 20, so 21
                // rows cover the 10th to the 30th.
                if (today) {
                    int currentDay;
                    if (position == 0) {
                        prefixCount = days.getFirst().getDateTime().get(Calendar.DAY_OF_MONTH) - 1;
                        currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                        suffixCount = currentDay - 1 - prefixCount;
                    } else {
                        prefixCount = 0;
                        currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                        suffixCount = currentDay - 1;
                    }
                } else {
                    if (position == 0) {
                        prefixCount = days.getFirst().getDateTime().get(Calendar.DAY_OF_MONTH) - 1;
                        suffixCount = days.getFirst().getDateTime().getActualMaximum(Calendar.DAY_OF_MONTH) - 1 - prefixCount;
                    } else {
                        prefixCount = 0;
                        suffixCount = days.getFirst().getDateTime().getActualMaximum(Calendar.DAY_OF_MONTH) - 1;
                    }
                }

                // A full 31-day month uses rows 2 to 32, exactly the rows the other branches treat
                // as fixed, so no rows are added here.
                for (int i = 2; i < suffixCount + 3; i++) {
                    TextView dayTextView = (TextView) dayColumn.getChildAt(i);
                    dayTextView.setVisibility(View.VISIBLE);
                    TextView missedJobCountView = (TextView) missedJobCountColumn.getChildAt(i);
                    missedJobCountView.setVisibility(View.VISIBLE);
                    TextView noJobView = (TextView) noJobColumn.getChildAt(i);
                    noJobView.setVisibility(View.VISIBLE);
                    TextView recoverJobView = (TextView) recoverJobColumn.getChildAt(i);
                    recoverJobView.setVisibility(View.VISIBLE);
                    TextView rejectJobView = (TextView) rejectJobColumn.getChildAt(i);
                    rejectJobView.setVisibility(View.VISIBLE);

                    int noJobTotal = 0;
                    int recoverTotal = 0;
                    int rejectTotal = 0;

                    int currentDayPosition = i + prefixCount - 2;

                    for (MissedJobPeriod missedJobPeriod : jobsHistory) {
                        // Record days are one-based, so subtracting 1 matches them to the
                        // zero-based row position.
                        if (missedJobPeriod.getDayOfMonth() - 1 == currentDayPosition) {
                            jobCountSum += missedJobPeriod.getJobCount();
                            noJobCountSum += missedJobPeriod.getNoJobCount();
                            recoverJobCountSum += missedJobPeriod.getRecoverJobCount();
                            rejectJobCountSum += missedJobPeriod.getRejectJobCount();

                            noJobTotal += missedJobPeriod.getNoJobTotal();
                            recoverTotal += missedJobPeriod.getRecoverTotal();
                            rejectTotal += missedJobPeriod.getRejectTotal();
                            noJobTotalSum += missedJobPeriod.getNoJobTotal();
                            recoverTotalSum += missedJobPeriod.getRecoverTotal();
                            rejectTotalSum += missedJobPeriod.getRejectTotal();
                            break;
                        }
                    }

                    // The row label is the first selected day plus i - 2 days.
                    Calendar dayCalendar = days.getFirst().getDateTime();
                    dayCalendar.add(Calendar.DATE, i - 2);
                    String dateCorrespondingToColumn = TABLE_DAY_FORMAT.format(dayCalendar.getTime());

                    String missedJobInfoString =
                            DataStore.getCurrencyString(noJobTotal + recoverTotal + rejectTotal);
                    String missedJobNoJobString = DataStore.getCurrencyString(noJobTotal);
                    String missedJobRecoverJobString = DataStore.getCurrencyString(recoverTotal);
                    String missedJobRejectJobString = DataStore.getCurrencyString(rejectTotal);

                    dayTextView.setText(dateCorrespondingToColumn);
                    missedJobCountView.setText(missedJobInfoString);
                    noJobView.setText(missedJobNoJobString);
                    recoverJobView.setText(missedJobRecoverJobString);
                    rejectJobView.setText(missedJobRejectJobString);
                }

                // Hides the rows after the last day shown for this month.
                for (int k = suffixCount + 3; k < 33; k++) {
                    TextView hourView = (TextView) dayColumn.getChildAt(k);
                    hourView.setVisibility(View.GONE);
                    missedJobCountColumn.getChildAt(k).setVisibility(View.GONE);
                    noJobColumn.getChildAt(k).setVisibility(View.GONE);
                    recoverJobColumn.getChildAt(k).setVisibility(View.GONE);
                    rejectJobColumn.getChildAt(k).setVisibility(View.GONE);
                }

            } else {
                ((TextView) dayColumn.getChildAt(0)).setText(R.string.table_day);
                ((TextView) missedJobCountColumn.getChildAt(0)).setText(R.string.table_total);
                ((TextView) noJobColumn.getChildAt(0)).setText(R.string.table_no_job);
                ((TextView) recoverJobColumn.getChildAt(0)).setText(R.string.table_recover_job);
                ((TextView) rejectJobColumn.getChildAt(0)).setText(R.string.table_reject_job);

                // 'Range' case. Need to count days difference (suffix).
                long diff =
                        days.getFirst().getDateTime().getTimeInMillis()
                                - days.getLast().getDateTime().getTimeInMillis();
                int daysDiff = Math.abs((int) TimeUnit.MILLISECONDS.toDays(diff));
                // The row count is the whole-day span plus one. Example: the 1st to the 5th gives
                // daysDiff 4 and rows 2 to 6, with row 2 for the 1st and row 6 for the 5th.
                int suffixCount = daysDiff;
                // Hiding all rows except the header rows and the 'total' row
                TextView dayTextView, missedJobCountView, noJobView, recoverJobView, rejectJobView;
                // The upper bound childCount - 1 leaves the total row visible.
                for (int l = 2; l < dayColumn.getChildCount() - 1; l++) {
                    dayTextView = (TextView) dayColumn.getChildAt(l);
                    dayTextView.setVisibility(View.GONE);
                    missedJobCountView = (TextView) missedJobCountColumn.getChildAt(l);
                    missedJobCountView.setVisibility(View.GONE);
                    noJobView = (TextView) noJobColumn.getChildAt(l);
                    noJobView.setVisibility(View.GONE);
                    recoverJobView = (TextView) recoverJobColumn.getChildAt(l);
                    recoverJobView.setVisibility(View.GONE);
                    rejectJobView = (TextView) rejectJobColumn.getChildAt(l);
                    rejectJobView.setVisibility(View.GONE);
                }
                // Spans longer than 30 days need rows past index 32, and those rows are created
                // here.
                for (int i = 2; i < suffixCount + 3; i++) {
                    if (i > 32) {
                        TextView templateTextView = (TextView) dayColumn.getChildAt(i);

                        TextView columnNewTextView = makeNewTextView(templateTextView);
                        dayColumn.addView(columnNewTextView, i);

                        TextView missedJobNewTextView = makeNewTextView(templateTextView);
                        missedJobCountColumn.addView(missedJobNewTextView, i);

                        TextView noJobNewTextView = makeNewTextView(templateTextView);
                        noJobColumn.addView(noJobNewTextView, i);

                        TextView recoverJobNewTextView = makeNewTextView(templateTextView);
                        recoverJobColumn.addView(recoverJobNewTextView, i);

                        TextView rejectJobNewTextView = makeNewTextView(templateTextView);
                        rejectJobColumn.addView(rejectJobNewTextView, i);
                    }

                    /*Show new row*/
                    dayTextView = (TextView) dayColumn.getChildAt(i);
                    dayTextView.setVisibility(View.VISIBLE);
                    missedJobCountView = (TextView) missedJobCountColumn.getChildAt(i);
                    missedJobCountView.setVisibility(View.VISIBLE);
                    noJobView = (TextView) noJobColumn.getChildAt(i);
                    noJobView.setVisibility(View.VISIBLE);
                    recoverJobView = (TextView) recoverJobColumn.getChildAt(i);
                    recoverJobView.setVisibility(View.VISIBLE);
                    rejectJobView = (TextView) rejectJobColumn.getChildAt(i);
                    rejectJobView.setVisibility(View.VISIBLE);

                    int noJobTotal = 0;
                    int recoverTotal = 0;
                    int rejectTotal = 0;

                    for (MissedJobPeriod missedJobPeriod : jobsHistory) {
                        long diffInDays = missedJobPeriod.getDate().getTimeInMillis() -
                                days.getLast().getDateTime().getTimeInMillis();
                        // A record belongs to row i when its whole-day distance from the last
                        // selected day equals that row's distance, suffixCount + 2 - i. There is
                        // no break here, so every matching record is added, unlike in the other
                        // branches.
                        if (Math.abs((int) TimeUnit.MILLISECONDS.toDays(diffInDays)) == suffixCount + 2 - i) {
                            jobCountSum += missedJobPeriod.getJobCount();
                            noJobCountSum += missedJobPeriod.getNoJobCount();
                            recoverJobCountSum += missedJobPeriod.getRecoverJobCount();
                            rejectJobCountSum += missedJobPeriod.getRejectJobCount();

                            noJobTotal += missedJobPeriod.getNoJobTotal();
                            recoverTotal += missedJobPeriod.getRecoverTotal();
                            rejectTotal += missedJobPeriod.getRejectTotal();
                            noJobTotalSum += missedJobPeriod.getNoJobTotal();
                            recoverTotalSum += missedJobPeriod.getRecoverTotal();
                            rejectTotalSum += missedJobPeriod.getRejectTotal();
                        }
                    }

                    // The row label is the first selected day plus i - 2 days, so the first row is
                    // the range's first day.
                    Calendar dayCalendar = days.getFirst().getDateTime();
                    dayCalendar.add(Calendar.DATE, i - 2);
                    String dateCorrespondingToColumn = TABLE_DAY_FORMAT.format(dayCalendar.getTime());

                    String missedJobInfoString =
                            DataStore.getCurrencyString(noJobTotal + recoverTotal + rejectTotal);
                    String missedJobNoJobString = DataStore.getCurrencyString(noJobTotal);
                    String missedJobRecoverJobString = DataStore.getCurrencyString(recoverTotal);
                    String missedJobRejectJobString = DataStore.getCurrencyString(rejectTotal);

                    dayTextView.setText(dateCorrespondingToColumn);
                    missedJobCountView.setText(missedJobInfoString);
                    noJobView.setText(missedJobNoJobString);
                    recoverJobView.setText(missedJobRecoverJobString);
                    rejectJobView.setText(missedJobRejectJobString);
                }
            }

            // The total row is always the last child of each column, which is why added rows are
            // inserted before it and never after.
            TextView countTextView = (TextView) dayColumn.getChildAt(dayColumn.getChildCount() - 1);
            TextView missedJobCountTextView =
                    (TextView) missedJobCountColumn.getChildAt(
                            missedJobCountColumn.getChildCount() - 1);
            TextView noJobTextView =
                    (TextView) noJobColumn.getChildAt(noJobColumn.getChildCount() - 1);
            TextView recoverJobTextView =
                    (TextView) recoverJobColumn.getChildAt(recoverJobColumn.getChildCount() - 1);
            TextView rejectJobTextView =
                    (TextView) rejectJobColumn.getChildAt(rejectJobColumn.getChildCount() - 1);

            // The grand total is the sum of the three category totals over every row drawn.
            String total = DataStore.getCurrencyString(noJobTotalSum + recoverTotalSum + rejectTotalSum);
            String noJobTotalString = DataStore.getCurrencyString(noJobTotalSum);
            String recoverJobTotalString = DataStore.getCurrencyString(recoverTotalSum);
            String rejectJobTotalString = DataStore.getCurrencyString(rejectTotalSum);

            countTextView.setText(R.string.table_total);
            missedJobCountTextView.setText(total);
            noJobTextView.setText(noJobTotalString);
            recoverJobTextView.setText(recoverJobTotalString);
            rejectJobTextView.setText(rejectJobTotalString);

            // Parallel lists with one entry, one empty label and one colour per missed-job type,
            // in enum order.
            ArrayList<Entry> missedJobs = new ArrayList<>();
            ArrayList<String> types = new ArrayList<>();
            ArrayList<Integer> colors = new ArrayList<>();

            // Old legend items are removed so each redraw shows exactly one item per type.
            legend.removeAllViews();
            // Any type other than these three gets a value of zero.
            for (MissedJobType missedJobType : MissedJobType.values()) {
                int value = 0;
                if (missedJobType == MissedJobType.NO_JOB) {
                    value = noJobCountSum;
                } else if (missedJobType == MissedJobType.RECOVER_JOB) {
                    value = recoverJobCountSum;
                } else if (missedJobType == MissedJobType.REJECT_JOB) {
                    value = rejectJobCountSum;
                }

                int color = ContextCompat.getColor(getContext(), missedJobType.getColor());
                colors.add(color);
                // A non-zero value is raised to at least 0.5 percent so a small slice stays
                // visible, and a zero value stays zero. Example: 1 rejected out of 400 jobs gives
                // 0.25, which is raised to 0.5. The entry's x index is the type's ordinal.
                missedJobs.add(new Entry(value == 0 ? 0 : Math.max(((value / (float) jobCountSum) * 100), 0.5f), missedJobType.ordinal()));
                types.add("");

                // Inflated with legend as the parent only for layout params; the item is attached
                // by addView below.
                RelativeLayout legendItem = (RelativeLayout) inflater.inflate(R.layout.job_types_legend_item, legend, false);
                View legendDot = legendItem.findViewById(R.id.legend_dot);
                // Multiplies the dot's background drawable by the type's colour.
                legendDot.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                TextView legendValue = legendItem.findViewById(R.id.legend_value);
                TextView legendTitle = legendItem.findViewById(R.id.legend_title);

                // The legend shows the raw count, while the slice uses the percentage.
                legendValue.setText(String.valueOf(value));
                legendTitle.setText(missedJobType.getTitle());
                legend.addView(legendItem);
            }
            // Slice spacing and selection shift are in chart pixels; the colours line up with the
            // entries by index.
            PieDataSet dataSet = new PieDataSet(missedJobs, "");
            dataSet.setSliceSpace(2f);
            dataSet.setSelectionShift(5f);
            dataSet.setColors(colors);

            PieData data = new PieData(types, dataSet);
            // Slices carry no value text, since the legend and centre text give the numbers.
            data.setDrawValues(false);

            mChart.setData(data);

            // The centre shows the total job count across all rows drawn.
            mChart.setCenterText(generateCenterSpannableText(jobCountSum));
            mChart.setCenterTextColor(ContextCompat.getColor(requireContext(), R.color.grey_text));

            // Clears any highlight before the 500 ms vertical animation.
            mChart.highlightValues(null);
            mChart.animateY(500, Easing.EasingOption.EaseInOutQuad);

            /* Fade in dashboard */
            rootView.setAlpha(0f);
            // Fades the page in from fully transparent over 250 ms after a redraw.
            rootView.setVisibility(View.VISIBLE);
            rootView.animate()
                    .alpha(1f)
                    .setDuration(250)
                    .setListener(null)
                    .start();
        } else if (rootView.getVisibility() == View.INVISIBLE) {
            // Unchanged data on a hidden page, for example after clear(), is faded back in without
            // redrawing.
            rootView.setAlpha(0f);
            rootView.setVisibility(View.VISIBLE);
            rootView.animate()
                    .alpha(1f)
                    .setDuration(250)
                    .setListener(null)
                    .start();
        } else {
            // Already visible and unchanged, so nothing is redrawn.
            rootView.setVisibility(View.VISIBLE);
        }

        // Stored even when nothing was redrawn, so the next call compares against these days.
        this.prevSelectedDays = days;
    }

    /**
     * True only for RANGE when the first and last days are at most 33 whole hours apart, in either
     * order. toHours truncates, so 33 hours 59 minutes still counts as 33 and returns true, while
     * 34 hours returns false.
     */
    private boolean shouldShowRangeAsHours(SelectedDays<CalendarDay> days) {
        long differenceMilliseconds = days.getFirst().getDateTime().getTimeInMillis() -
                days.getLast().getDateTime().getTimeInMillis();
        int hoursDifference = Math.abs((int) TimeUnit.MILLISECONDS.toHours(differenceMilliseconds));
        return timePeriod == Period.RANGE && hoursDifference <= 33;
    }


    /**
     * Builds the centre text as the count followed directly by the missed_jobs string, with no
     * separator added here. The count's characters are drawn 1.7 times larger and the rest uses a
     * normal style. Example: 12 enlarges the first two characters.
     */
    private SpannableString generateCenterSpannableText(int count) {
        String countString = String.format(Locale.getDefault(), "%d", count);
        String nameString = String.format("%s%s", countString, getString(R.string.missed_jobs));
        SpannableString s = new SpannableString(nameString);
        s.setSpan(new RelativeSizeSpan(1.7f), 0, String.valueOf(count).length(), 0);
        s.setSpan(new StyleSpan(Typeface.NORMAL), String.valueOf(count).length(),
                s.length(), 0);
        return s;
    }

    /**
     * Handles only replies to the two outstanding request ids and returns false for any other
     * reply.
     */
    @Override
    public boolean doAfter(WebAPIConnection.ResponseObject responseObject) {
        if (UtilMethods.isMessage(uuidMissedJobHourHistory, responseObject)) {
            /*Stop loading animation*/
            controller.stopLoading(uuidMissedJobHourHistory);
            // Clearing the id means only a retry's new id, assigned below, is tracked afterwards.
            uuidMissedJobHourHistory = null;
            // On success the data is replaced and drawn; on a retry the controller's dialog yields
            // a new request id. Any other failure leaves the previous drawing in place.
            if (responseObject.isSuccess()) {
                jobsHistory = (ArrayList<MissedJobPeriod>) responseObject.getResponse();
                setData();
            } else if (responseObject.isRetry()) {
                uuidMissedJobHourHistory = controller.retryDialog(responseObject);
                controller.startLoading(uuidMissedJobHourHistory);
            }
            if (refresh != null) {
                //Schedule the next refresh
                refresh.removeCallbacks(refreshMissedJobs);
                // Refreshes are scheduled only while the fragment is resumed, and removeCallbacks
                // keeps at most one pending. Each refresh calls setPosition, whose reply comes
                // back here, so the data is fetched again every 60 seconds, after failures as
                // well.
                refresh.postDelayed(refreshMissedJobs, 60000);
            }
            return true;
        }
        if (UtilMethods.isMessage(uuidMissedJobDayHistory, responseObject)) {
            /*Stop loading animation*/
            controller.stopLoading(uuidMissedJobDayHistory);
            // Same flow as the hour branch above, for day-level history.
            uuidMissedJobDayHistory = null;
            if (responseObject.isSuccess()) {
                jobsHistory = (ArrayList<MissedJobPeriod>) responseObject.getResponse();
                setData();
            } else if (responseObject.isRetry()) {
                uuidMissedJobDayHistory = controller.retryDialog(responseObject);
                controller.startLoading(uuidMissedJobDayHistory);
            }
            if (refresh != null) {
                //Schedule the next refresh
                refresh.removeCallbacks(refreshMissedJobs);
                // Schedules the next refresh in the same way as for hour history.
                refresh.postDelayed(refreshMissedJobs, 60000);
            }
            return true;
        }
        return false;
    }

    /**
     * Passes the template's LayoutParams object itself and sets 12 sp text in the bold font.
     * Adding the view to textViewsAddedList is what lets setData remove it on its next call.
     */
    public TextView makeNewTextView(TextView firstTextView) {
        TextView newTextView = new TextView(getContext());
        newTextView.setPadding(
                firstTextView.getPaddingLeft(),
                firstTextView.getPaddingTop(),
                firstTextView.getPaddingRight(),
                firstTextView.getPaddingBottom()
        );
        newTextView.setLayoutParams(
                firstTextView.getLayoutParams()
        );
        newTextView.setTextSize(12);
        Typeface typeface =
                ResourcesCompat.getFont(getContext(), R.font.zona_pro_bold);
        textViewsAddedList.add(newTextView);
        newTextView.setTypeface(typeface);
        return newTextView;
    }

    /**
     * Hides the page; the next setData fades it back in even when the data is unchanged.
     */
    @Override
    public void clear() {
        rootView.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean backPressed() {
        return false;
    }
}
