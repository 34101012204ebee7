/*
 * Shows a driver's earnings for one page of a date picker: a pie chart of job counts per payment
 * type, a legend with the shift total, and a column table with one row per hour or per day plus a
 * totals row. setPosition turns the page's position and period into a date span and sends two
 * WebAPIConnection requests, one for job periods (hourly or daily) and one for the shift total,
 * keeping their UUIDs so doAfter can match the replies. Each reply is stored, and setData redraws
 * only once both the job list and the shift total are present. While the fragment is resumed, a
 * main-thread Handler reruns setPosition one minute after each handled reply, and the parent
 * PickerController is told when each request starts and stops loading.
 */
package com.ralvirex.driverapp.stats.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import com.ralvirex.driverapp.data.JobPeriod;
import com.ralvirex.driverapp.data.PaymentType;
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
import com.github.mikephil.charting.components.Legend;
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
 * Implements CommandListener so WebAPIConnection can hand replies to doAfter; the listener is
 * attached in onResume and removed in onPause.
 */
public class EarningsStatsFragment extends StatsFragment implements WebAPIConnection.CommandListener
{
    /**
     * Formats the day label of weekly, monthly and long-range rows as day of month plus short
     * month name. The default locale is read once, when the class loads.
     */
    private static final SimpleDateFormat TABLE_DAY_FORMAT = new SimpleDateFormat("d MMM", Locale.getDefault());
    /**
     * Formats hour row labels in the default locale's short time style, so only the time part of a
     * calendar is shown.
     */
    private static final DateFormat TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
    /**
     * Bundle key for the pending job-history request ID. It lets a request that is still in flight
     * survive recreation, and lets onResume show its loading state again.
     */
    private static final String EARNINGS_UUID_KEY = "EARNINGS_UUID_KEY";
    /**
     * Bundle key for the pending shift-total request ID, saved and restored in the same way as the
     * earnings key.
     */
    private static final String SHIFT_UUID_KEY = "SHIFT_UUID_KEY";

    // day column
    private LinearLayout dayColumn;
    // jobs count column
    private LinearLayout jobCountColumn;
    // cash earnings column
    private LinearLayout cashColumn;
    // card earnings column
    private LinearLayout cardColumn;
    // account earnings column
    private LinearLayout accountColumn;
    // total earnings column
    private LinearLayout jobTotalColumn;
    // cash fare column
    private LinearLayout cashFareColumn;
    // card fare column
    private LinearLayout cardFareColumn;
    // account fare column
    private LinearLayout accountFareColumn;
    // area charge column
    private LinearLayout areaChargeColumn;

    /**
     * Root of the inflated page. Its visibility also acts as state: clear() sets it INVISIBLE, and
     * setData fades it in from that state.
     */
    private RelativeLayout rootView;

    /**
     * Text views made by makeNewTextView for rows beyond those the layout provides. setData
     * removes every one from its column and empties this list before each redraw.
     */
    private List<TextView> textViewsAddedList;

    /**
     * Pie chart with one slice per payment type. It is configured in onCreateView and filled at
     * the end of setData.
     */
    private PieChart mChart;
    /**
     * Container that setData empties and refills with the shift item, a divider and one item per
     * payment type.
     */
    private LinearLayout legend;

    /**
     * Inflater kept from onCreateView and reused by setData to inflate legend items.
     */
    private LayoutInflater inflater;

    /**
     * Main-looper handler created in onResume and set to null in onPause. doAfter only schedules a
     * refresh while it is non-null.
     */
    private Handler refresh;

    // earnings request ID
    private UUID uuidEarnings;
    // shift request ID
    private UUID uuidShift;

    // result of the job history request
    private ArrayList<JobPeriod> jobsHistory;
    // previous result of the job history request
    private ArrayList<JobPeriod> prevJobsHistory;

    // shift total result
    private long shiftTotalHistory = -1;
    // shift total previous result
    private long prevShiftTotalHistory;

    /**
     * Pager position of the shown page. prevPosition keeps the value from before the latest
     * setPosition call, so setData can tell whether the page changed.
     */
    private int position;
    private int prevPosition;
    /**
     * True when the page holds the current day, week or month. Hour and day rows then stop at the
     * current hour or date instead of at the end of the period.
     */
    private boolean today;

    /**
     * Period type of the page. prevTimePeriod keeps the one from before the latest setPosition
     * call, for the same no-change check in setData.
     */
    private Period timePeriod;
    private Period prevTimePeriod;

    /**
     * Parent fragment cast to PickerController in onCreateView, then replaced by the controller
     * passed to each setPosition call. It maps positions to days, shows loading, offers retry
     * dialogs and shows or hides the date bar.
     */
    private PickerController controller;

    /**
     * Requests both results again for the current page. It is posted at once in onResume and again
     * one minute after each handled reply, so the figures keep updating while the page is resumed.
     */
    private Runnable refreshEarningStats = new Runnable() {

        @Override
        public void run()
        {
            setPosition(controller, timePeriod, position, today);
        }
    };

    /**
     * Only creates the list of added rows. The page values arrive later, through newInstance
     * arguments or saved state read in onCreateView.
     */
    public EarningsStatsFragment()
    {
        this.textViewsAddedList = new ArrayList<>();
    }

    /**
     * Create new instance of earnings statistics fragment.
     *
     * @param timePeriod chart time period.
     * @param position   pager position.
     * @param today      if true open today position.
     * @return new instance of earnings statistics fragment.
     */
    public static EarningsStatsFragment newInstance(Period timePeriod, int position, boolean today)
    {
        // Arguments use the same keys that onSaveInstanceState writes, so onCreateView reads
        // either bundle the same way.
        EarningsStatsFragment fragment = new EarningsStatsFragment();

        Bundle args = new Bundle();
        args.putSerializable("TIME_PERIOD", timePeriod);
        args.putInt("POSITION", position);
        args.putBoolean("TODAY", today);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;

        // A fresh fragment reads its page from the arguments. A recreated one reads the saved
        // state, which also holds the pending request IDs so onResume can show them as loading
        // again.
        if (savedInstanceState == null) {
            this.position = getArguments().getInt("POSITION");
            this.today = getArguments().getBoolean("TODAY");
            this.timePeriod = (Period) getArguments().getSerializable("TIME_PERIOD");
        } else {
            this.position = savedInstanceState.getInt("POSITION");
            this.today = savedInstanceState.getBoolean("TODAY");
            this.timePeriod = (Period) savedInstanceState.getSerializable("TIME_PERIOD");
            this.uuidEarnings = (UUID) savedInstanceState.getSerializable(EARNINGS_UUID_KEY);
            this.uuidShift = (UUID) savedInstanceState.getSerializable(SHIFT_UUID_KEY);
        }

        // Stays invisible until setData has filled it and fades it in.
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_job_types_page, container, false);
        rootView.setVisibility(View.INVISIBLE);

        // The parent fragment must implement PickerController; any other parent fails on this
        // cast.
        controller = (PickerController) getParentFragment();

        mChart = rootView.findViewById(R.id.chart);
        legend = rootView.findViewById(R.id.legend_container);

        // Slices show shares out of 100, and setData supplies percentages rather than raw counts.
        mChart.setUsePercentValues(true);
        mChart.setDescription("");
        mChart.setExtraOffsets(5, 10, 5, 5);

        mChart.setDragDecelerationFrictionCoef(0.95f);

        mChart.setCenterTextTypeface(Typeface.DEFAULT);

        mChart.setDrawHoleEnabled(true);
        mChart.setHoleColor(Color.TRANSPARENT);

        // A hole radius of 80 leaves a thin ring around the center text, which setData sets to the
        // total job count.
        mChart.setHoleRadius(80);

        // Touch, rotation and clicks are all off, so the chart only displays data. The friction
        // setting above has no effect while touch is disabled.
        mChart.setTouchEnabled(false);
        // An empty no-data text keeps the chart blank until setData supplies data.
        mChart.setNoDataText("");

        mChart.setDrawCenterText(true);

        // Fixes the start angle at 0 degrees, so slices always begin at the same place.
        mChart.setRotationAngle(0);
        mChart.setRotationEnabled(false);
        mChart.setClickable(false);

        int textColor;
        // Text colour follows the app's default night mode setting, not the current configuration.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES)
            textColor = ContextCompat.getColor(requireContext(), R.color.app_dark_text_secondary);
        else
            textColor = ContextCompat.getColor(requireContext(), R.color.app_light_text_secondary);

        Legend l = mChart.getLegend();
        // The chart's own legend is disabled and setData builds a custom legend in the legend
        // container instead. The colour set here only matters if the built-in legend is enabled
        // again.
        l.setEnabled(false);
        l.setTextColor(textColor);

        mChart.setCenterTextColor(textColor);
        mChart.setCenterTextSize(16f);

        // Each column is a vertical LinearLayout. setData treats child 0 as the header, children
        // from index 2 as data rows and the last child as the totals row. The label column is left
        // aligned; every amount column is right aligned.
        dayColumn = rootView.findViewById(R.id.day_column);
        dayColumn.setGravity(Gravity.LEFT);
        jobCountColumn = rootView.findViewById(R.id.jobs_column);
        jobCountColumn.setGravity(Gravity.RIGHT);
        cashColumn = rootView.findViewById(R.id.cash_column);
        cashColumn.setGravity(Gravity.RIGHT);
        cardColumn = rootView.findViewById(R.id.prepay_column);
        cardColumn.setGravity(Gravity.RIGHT);
        accountColumn = rootView.findViewById(R.id.account_column);
        accountColumn.setGravity(Gravity.RIGHT);
        // setTotalColumnStyle may replace this reference, so that call must come after this
        // lookup.
        jobTotalColumn = rootView.findViewById(R.id.total_column_small);
        jobTotalColumn.setGravity(Gravity.RIGHT);

        // The fare and area charge columns are always filled by setData; setColumnsToBeDisplayed
        // only decides whether they are shown.
        cardFareColumn = rootView.findViewById(R.id.prepay_fare_column);
        cardFareColumn.setGravity(Gravity.RIGHT);
        accountFareColumn = rootView.findViewById(R.id.account_fare_column);
        accountFareColumn.setGravity(Gravity.RIGHT);
        cashFareColumn = rootView.findViewById(R.id.cash_fare_column);
        cashFareColumn.setGravity(Gravity.RIGHT);
        areaChargeColumn = rootView.findViewById(R.id.area_charges_column);
        areaChargeColumn.setGravity(Gravity.RIGHT);

        ObservableScrollView scrollView = rootView.findViewById(R.id.scroll_view);
        scrollView.setScrollViewListener(new ScrollViewListener()
        {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy)
            {
                // A scroll of more than 10 pixels toward the top shows the picker's date bar, a
                // scroll of more than 10 the other way hides it, and reaching the top shows it
                // again. For example, oldy 100 to y 85 shows the bar, while 100 to 105 changes
                // nothing.
                if (y < oldy - 10) {
                    controller.showDateLayout();
                } else if (oldy < y - 10) {
                    controller.hideDateLayout();
                } else if (y == 0) {
                    controller.showDateLayout();
                }
            }
        });

        // Picks the total column first; the fare and area column visibility below is read from the
        // same driver settings.
        setTotalColumnStyle();
        setColumnsToBeDisplayed();

        return rootView;
    }

    /**
     * Builds one table cell that copies the given template's padding and layout params, with 12 sp
     * bold text. It is recorded in textViewsAddedList so the next setData removes it. setData
     * inserts these cells when hour or range rows run past the rows the layout provides.
     */
    public TextView makeNewTextView(TextView textView) {
        TextView newTextView = new TextView(getContext());
        newTextView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(),
                textView.getPaddingRight(), textView.getPaddingBottom());
        newTextView.setLayoutParams(textView.getLayoutParams());
        newTextView.setTextSize(12);
        newTextView.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.zona_pro_bold));
        textViewsAddedList.add(newTextView);
        return newTextView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registers for replies; onPause removes the listener again.
        WebAPIConnection.attach(this);

        // After recreation, the restored request IDs are shown as loading again until their
        // replies or new requests arrive.
        if (uuidEarnings != null)
            controller.startLoading(uuidEarnings);

        if (uuidShift != null)
            controller.startLoading(uuidShift);

        // The refresh is posted at once, so every resume sends new requests for the current page
        // through setPosition.
        refresh = new Handler(Looper.getMainLooper());
        refresh.post(refreshEarningStats);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        WebAPIConnection.remove(this);

        // Cancels any pending refresh and drops the handler, so doAfter schedules no new refresh
        // until the next onResume.
        refresh.removeCallbacks(refreshEarningStats);
        refresh = null;

        // Only the loading indicators stop. The request IDs are kept, so onResume and saved state
        // can still use them.
        if (uuidEarnings != null)
            controller.stopLoading(uuidEarnings);

        if (uuidShift != null)
            controller.stopLoading(uuidShift);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Writes the current page, not the arguments, so a recreated fragment reopens the page
        // last shown.
        outState.putInt("POSITION", position);
        outState.putBoolean("TODAY", today);
        outState.putSerializable("TIME_PERIOD", timePeriod);
        outState.putSerializable(EARNINGS_UUID_KEY, uuidEarnings);
        outState.putSerializable(SHIFT_UUID_KEY, uuidShift);
    }

    /**
     * Moves to the given position and period and requests fresh data for it. The old position,
     * period, job list and shift total go into the prev fields, and the current results are reset
     * to null and -1. setData therefore waits for both new replies and can compare them with the
     * old ones. The loading state of each old request is stopped before its ID is replaced, so a
     * late reply to it no longer matches in doAfter.
     */
    @Override
    public void setPosition(PickerController controller, Period timePeriod, int position, boolean today)
    {
        prevPosition = this.position;
        this.position = position;
        prevTimePeriod = this.timePeriod;
        this.timePeriod = timePeriod;
        this.today = today;
        this.controller = controller;

        // The controller maps the pager position and period to the selected days. The first and
        // last of these bound both requests.
        SelectedDays<CalendarDay> selectedDays = controller.positionToSelectedDays(position, timePeriod);
        Calendar firstCalendar = selectedDays.getFirst().getDateTime();
        Calendar lastCalendar = selectedDays.getLast().getDateTime();

        prevJobsHistory = jobsHistory;
        jobsHistory = null;

        prevShiftTotalHistory = shiftTotalHistory;
        shiftTotalHistory = -1;

        // Day pages and ranges of at most 33 hours ask for hourly job periods, matching the hour
        // rows setData builds; every other page asks for daily periods.
        if (Period.DAY == timePeriod || shouldShowRangeAsHours(selectedDays)) {
            controller.stopLoading(uuidEarnings);
            uuidEarnings = WebAPIConnection.getJobHourHistory(firstCalendar, lastCalendar, WebAPIConnection.Subject.SELF);
            controller.startLoading(uuidEarnings);
        } else {
            controller.stopLoading(uuidEarnings);
            uuidEarnings = WebAPIConnection.getJobDayHistory(firstCalendar, lastCalendar, WebAPIConnection.Subject.SELF);
            controller.startLoading(uuidEarnings);
        }

        controller.stopLoading(uuidShift);
        // The shift total is requested for the same span whatever the period type.
        uuidShift = WebAPIConnection.getShiftDurationHistory(firstCalendar, lastCalendar);
        controller.startLoading(uuidShift);
    }

    /**
     * Checks whether selected days interval should be shown by hours.
     */
    private boolean shouldShowRangeAsHours(SelectedDays<CalendarDay> selectedDays) {
        // Time from the first to the last selected day in milliseconds. The order does not matter,
        // because the hour count is taken as an absolute value.
        long diff = selectedDays.getFirst().getDateTime().getTimeInMillis() -
                selectedDays.getLast().getDateTime().getTimeInMillis();

        // toHours truncates, so a span of 33 hours 59 minutes gives 33 and still counts, while 34
        // hours does not. The result is true only on RANGE pages.
        int hours = Math.abs((int) TimeUnit.MILLISECONDS.toHours(diff));

        return this.timePeriod == Period.RANGE && hours <= 33;
    }

    /**
     * Rebuilds the table, legend and chart from jobsHistory and shiftTotalHistory. Rows depend on
     * the period: hours for DAY or a short RANGE, week days for WEEK, month days for MONTH, and
     * one row per day for any other range. Every branch adds into grand totals written to each
     * column's last child, and the per-payment-type job counts size the pie slices. It ends by
     * fading rootView in over 250 ms.
     */
    private void setData()
    {
        // Cells added by the previous render are removed first, even when data is incomplete, so
        // the columns go back to the rows the layout defines.
        for (TextView textToRemove : textViewsAddedList) {
            ((LinearLayout) textToRemove.getParent()).removeView(textToRemove);
        }
        textViewsAddedList.clear();
        // Nothing is drawn until both replies have arrived. Either reply may come first, and
        // doAfter calls this method after each one.
        if (jobsHistory == null || shiftTotalHistory == -1)
            return;

        // Skips the rebuild when both results and the page equal the previous ones. RANGE pages
        // are excluded, so they always rebuild. The list comparison uses ArrayList.equals, which
        // compares elements pairwise with JobPeriod.equals.
        boolean noChange = jobsHistory.equals(prevJobsHistory) && prevShiftTotalHistory == shiftTotalHistory
                && prevPosition == position && prevTimePeriod == timePeriod && timePeriod != Period.RANGE;

        if (noChange) {
            // A page hidden by clear() fades in from transparent over 250 ms; a page that was
            // already visible is simply kept visible.
            if (rootView.getVisibility() == View.INVISIBLE) {
                rootView.setAlpha(0f);

                rootView.setVisibility(View.VISIBLE);

                rootView.animate().alpha(1f)
                        .setDuration(250)
                        .setListener(null)
                        .start();
            } else {
                rootView.setVisibility(View.VISIBLE);
            }
            return;
        }

        SelectedDays<CalendarDay> selectedDays = controller.positionToSelectedDays(position, timePeriod);

        // Grand totals over all rows. Amounts are ints handed to DataStore.getCurrencyString; the
        // cash, prepay and account job counts later size the pie slices.
        int totalJobs = 0;

        int totalCashJobs = 0;
        int totalCardJobs = 0;
        int totalAccountJobs = 0;

        int totalCash = 0;
        int totalCard = 0;
        int totalAccount = 0;

        int totalJobEarnings = 0;

        int totalCardFare = 0;
        int totalCashFare = 0;
        int totalAccountFare = 0;

        int totalAreaCharge = 0;

        // show hours for daily time period or a short range
        if (Period.DAY == timePeriod || shouldShowRangeAsHours(selectedDays)) {
            // Label calendar for DAY rows: the current date with minutes zeroed. Its hour is set
            // for each row below.
            Calendar labelTime = Calendar.getInstance();
            labelTime.set(Calendar.MINUTE, 0);

            ((TextView) dayColumn.getChildAt(0)).setText(R.string.table_hour);
            ((TextView) jobCountColumn.getChildAt(0)).setText(R.string.table_jobs);
            ((TextView) cashColumn.getChildAt(0)).setText(R.string.table_cash);
            ((TextView) cardColumn.getChildAt(0)).setText(R.string.table_prepay);
            ((TextView) accountColumn.getChildAt(0)).setText(R.string.table_account);
            ((TextView) jobTotalColumn.getChildAt(0)).setText(R.string.table_total);
            ((TextView) accountFareColumn.getChildAt(0)).setText(R.string.table_account_fare);
            ((TextView) cardFareColumn.getChildAt(0)).setText(R.string.table_prepay_fare);
            ((TextView) cashFareColumn.getChildAt(0)).setText(R.string.table_cash_fare);
            ((TextView) areaChargeColumn.getChildAt(0)).setText(R.string.table_area_charges);

            // Rows cover hour offsets 0 to hours inclusive. A short range uses its whole-hour
            // length, so 20:00 to 14:00 the next day gives 18 and 19 rows. Today's page stops at
            // the current hour, so 14:35 gives 14 and 15 rows from 0:00. Any other day gives 23
            // and 24 rows.
            int hours;
            if (shouldShowRangeAsHours(selectedDays)) {
                long dateDiff = (selectedDays.getFirst().getDateTime().getTimeInMillis() - selectedDays.getLast().getDateTime().getTimeInMillis());
                hours = Math.abs((int) TimeUnit.MILLISECONDS.toHours(dateDiff));
            }
            else if (today) {
                Calendar cal = Calendar.getInstance();
                hours = cal.get(Calendar.HOUR_OF_DAY);
            } else {
                hours = 23;
            }

            // Rows start at child 2, below the header children 0 and 1. The row offset is i - 2,
            // and the last row sits at child hours + 2.
            for (int i = 2; i < hours + 3; i++) {
                int jobCash = 0;
                int jobCard = 0;
                int jobAccount = 0;

                int jobCount = 0;
                int jobCashCount = 0;
                int jobCardCount = 0;
                int jobAccountCount = 0;

                int jobtotal = 0;

                int fCash = 0;
                int fCard = 0;
                int fAccount = 0;

                int areaCharge = 0;
                int rowOffset = (i - 2);

                // The layout's preset rows end at child 32. Beyond that, a cell patterned on the
                // child now at index i is inserted at i in every column, which pushes the totals
                // row down. A 33-hour range needs children 2 to 35, so three cells are added to
                // each column.
                if (i > 32) {
                    TextView hourText = (TextView) jobCountColumn.getChildAt(i);
                    dayColumn.addView(makeNewTextView(hourText), i);
                    jobCountColumn.addView(makeNewTextView(hourText), i);
                    cashColumn.addView(makeNewTextView(hourText), i);
                    cardColumn.addView(makeNewTextView(hourText), i);
                    accountColumn.addView(makeNewTextView(hourText), i);
                    jobTotalColumn.addView(makeNewTextView(hourText), i);
                    cashFareColumn.addView(makeNewTextView(hourText), i);
                    cardFareColumn.addView(makeNewTextView(hourText), i);
                    accountFareColumn.addView(makeNewTextView(hourText), i);
                    areaChargeColumn.addView(makeNewTextView(hourText), i);
                }

                // Rows that an earlier render hid are made visible again.
                TextView timeText = (TextView) dayColumn.getChildAt(i);
                timeText.setVisibility(View.VISIBLE);
                TextView countText = (TextView) jobCountColumn.getChildAt(i);
                countText.setVisibility(View.VISIBLE);
                TextView cashText = (TextView) cashColumn.getChildAt(i);
                cashText.setVisibility(View.VISIBLE);
                TextView cardText = (TextView) cardColumn.getChildAt(i);
                cardText.setVisibility(View.VISIBLE);
                TextView accountText = (TextView) accountColumn.getChildAt(i);
                accountText.setVisibility(View.VISIBLE);
                TextView jobTotalText = (TextView) jobTotalColumn.getChildAt(i);
                jobTotalText.setVisibility(View.VISIBLE);
                TextView cashFareText = (TextView) cashFareColumn.getChildAt(i);
                cashFareText.setVisibility(View.VISIBLE);
                TextView cardFareText = (TextView) cardFareColumn.getChildAt(i);
                cardFareText.setVisibility(View.VISIBLE);
                TextView accountFareText = (TextView) accountFareColumn.getChildAt(i);
                accountFareText.setVisibility(View.VISIBLE);
                TextView areaChargeText = (TextView) areaChargeColumn.getChildAt(i);
                areaChargeText.setVisibility(View.VISIBLE);

                // only the first period matching this hour is used
                for (JobPeriod jobPeriod : jobsHistory) {
                    // For a range, the row's hour is the first selected time plus rowOffset hours,
                    // and only the hour of day is compared, not the date. For a DAY page,
                    // rowOffset is the hour itself.
                    if (shouldShowRangeAsHours(selectedDays)) {
                        // Cloned so that adding hours leaves the selected day's calendar
                        // unchanged.
                        Calendar first = (Calendar) selectedDays.getFirst().getDateTime().clone();
                        first.add(Calendar.HOUR, rowOffset);
                        if (jobPeriod.getHourOfDay() != first.get(Calendar.HOUR_OF_DAY)) continue;
                    } else {
                        if (jobPeriod.getHourOfDay() != rowOffset) {
                            continue;
                        }
                    }
                    jobtotal += jobPeriod.getJobTotal();

                    jobAccount += jobPeriod.getAccountTotal();
                    jobCard += jobPeriod.getCardTotal();
                    jobCash += jobPeriod.getCashTotal();


                    jobCount = jobCount + jobPeriod.getJobCount();
                    jobCashCount = jobCashCount + jobPeriod.getCashCount();
                    jobCardCount = jobCardCount + jobPeriod.getCardCount();
                    jobAccountCount = jobAccountCount + jobPeriod.getAccountCount();

                    fCard += jobPeriod.getCardFare();
                    fCash += jobPeriod.getCashFare();
                    fAccount += jobPeriod.getAccountFare();
                    areaCharge += jobPeriod.getAreaCharge();
                    break;
                }

                // Totals are added on every row; a row with no matching period adds zero.
                totalCashJobs = totalCashJobs + jobCashCount;
                totalCardJobs = totalCardJobs + jobCardCount;
                totalAccountJobs = totalAccountJobs + jobAccountCount;

                totalCard += jobCard;
                totalAccount += jobAccount;
                totalJobEarnings = totalJobEarnings + jobtotal;
                totalCardFare += fCard;
                totalCashFare += fCash;
                totalAccountFare += fAccount;
                totalAreaCharge += areaCharge;
                totalJobs = totalJobs + jobCount;
                totalCash += jobCash;

                String cash = DataStore.getCurrencyString(jobCash);
                String card = DataStore.getCurrencyString(jobCard);
                String account = DataStore.getCurrencyString(jobAccount);
                String jobTotal = DataStore.getCurrencyString(jobtotal);
                String jobCardFare = DataStore.getCurrencyString(fCard);
                String jobCashFare = DataStore.getCurrencyString(fCash);
                String jobAccountFare = DataStore.getCurrencyString(fAccount);
                String jobAreaCharge = DataStore.getCurrencyString(areaCharge);
                String time = "";

                // Range labels take the first selected time plus rowOffset hours with minutes
                // zeroed. For example, a first time of 22:00 with rowOffset 3 gives 01:00 in the
                // short time format.
                if (shouldShowRangeAsHours(selectedDays)) {
                    Calendar first = (Calendar) selectedDays.getFirst().getDateTime().clone();
                    first.add(Calendar.HOUR, rowOffset);
                    first.set(Calendar.MINUTE, 0);
                    time = TIME_FORMAT.format(first.getTime());
                } else {
                    // In DAY mode, the label is today's date with hour rowOffset and minute 0. Only the
                    // time part is formatted.
                    labelTime.set(Calendar.HOUR_OF_DAY, rowOffset);
                    time = TIME_FORMAT.format(labelTime.getTime());
                }

                timeText.setText(time);
                // The job count is formatted with the simple_number_format resource; amounts use
                // the currency strings built above.
                countText.setText(getString(R.string.simple_number_format, jobCount));
                cashText.setText(cash);
                cardText.setText(card);
                accountText.setText(account);
                jobTotalText.setText(jobTotal);
                cashFareText.setText(jobCashFare);
                cardFareText.setText(jobCardFare);
                accountFareText.setText(jobAccountFare);
                areaChargeText.setText(jobAreaCharge);
            }

            // Hides preset rows past the last needed one, up to child 32. No cells beyond 32 exist
            // at this point, because added cells were removed at the start.
            for (int i = hours + 3; i < 33; i++) {
                TextView timeText = (TextView) dayColumn.getChildAt(i);
                timeText.setVisibility(View.GONE);
                TextView countText = (TextView) jobCountColumn.getChildAt(i);
                countText.setVisibility(View.GONE);
                TextView cashText = (TextView) cashColumn.getChildAt(i);
                cashText.setVisibility(View.GONE);
                TextView cardText = (TextView) cardColumn.getChildAt(i);
                cardText.setVisibility(View.GONE);
                TextView accountText = (TextView) accountColumn.getChildAt(i);
                accountText.setVisibility(View.GONE);
                TextView accountFareText = (TextView) accountFareColumn.getChildAt(i);
                accountFareText.setVisibility(View.GONE);
                TextView cashFareText = (TextView) cashFareColumn.getChildAt(i);
                cashFareText.setVisibility(View.GONE);
                TextView cardFareText = (TextView) cardFareColumn.getChildAt(i);
                cardFareText.setVisibility(View.GONE);
                TextView areaChargeText = (TextView) areaChargeColumn.getChildAt(i);
                areaChargeText.setVisibility(View.GONE);
                TextView jobTotalText = (TextView) jobTotalColumn.getChildAt(i);
                jobTotalText.setVisibility(View.GONE);
            }

        } else if (Period.WEEK == timePeriod) {
            ((TextView) dayColumn.getChildAt(0)).setText(R.string.table_day);
            ((TextView) jobCountColumn.getChildAt(0)).setText(R.string.table_jobs);
            ((TextView) cashColumn.getChildAt(0)).setText(R.string.table_cash);
            ((TextView) cardColumn.getChildAt(0)).setText(R.string.table_prepay);
            ((TextView) accountColumn.getChildAt(0)).setText(R.string.table_account);
            ((TextView) jobTotalColumn.getChildAt(0)).setText(R.string.table_total);

            ((TextView) accountFareColumn.getChildAt(0)).setText(R.string.table_account_fare);
            ((TextView) cardFareColumn.getChildAt(0)).setText(R.string.table_prepay_fare);
            ((TextView) cashFareColumn.getChildAt(0)).setText(R.string.table_cash_fare);
            ((TextView) areaChargeColumn.getChildAt(0)).setText(R.string.table_area_charges);

            // days is the last row offset, and startOfWeek is the week-day index of the first row.
            // Both count from the driver's start-of-week offset.
            int days;
            int startOfWeek;
            if (today) { // This week
                if (position != 0) {
                    Calendar cal = Calendar.getInstance();
                    // Week-day index is (DAY_OF_WEEK - (offset + 1)) mod 7, moved into 0 to 6
                    // because Java's % keeps the sign. With offset 1, a Wednesday (4) gives 2, so
                    // offsets 0 to 2 are shown. A Sunday (1) gives -1, which is corrected to 6.
                    days = ((cal.get(Calendar.DAY_OF_WEEK)
                            - (ApiConfiguration.getDriverSettings()
                            .getStartOfWeekOffset() + 1)) % 7);
                    days = days >= 0 ? days : 7 + days;
                    startOfWeek = 0;
                } else {
                    // Position 0 may begin mid-week, so rows run from the first selected day's
                    // index to today's. For example, a first index of 3 with today at 5 gives days
                    // 2 and keys 3 to 5.
                    Calendar cal = Calendar.getInstance();
                    int today = ((cal.get(Calendar.DAY_OF_WEEK)
                            - (ApiConfiguration.getDriverSettings()
                            .getStartOfWeekOffset() + 1)) % 7);
                    today = today >= 0 ? today : 7 + today;

                    Calendar firstSelected = selectedDays.getFirst().getDateTime();
                    int firstDay = ((firstSelected.get(Calendar.DAY_OF_WEEK)
                            - (ApiConfiguration.getDriverSettings()
                            .getStartOfWeekOffset() + 1)) % 7);
                    firstDay = firstDay >= 0 ? firstDay : 7 + firstDay;

                    days = today - firstDay;
                    startOfWeek = firstDay;
                }
            } else { // Not this week
                // A past week shows all seven days. At position 0 it starts at the first selected
                // day, so a first index of 4 gives days 2 and keys 4 to 6.
                if (position != 0) {
                    days = 6;
                    startOfWeek = 0;
                } else {
                    Calendar firstSelected = selectedDays.getFirst().getDateTime();
                    int firstDay = ((firstSelected.get(Calendar.DAY_OF_WEEK)
                            - (ApiConfiguration.getDriverSettings()
                            .getStartOfWeekOffset() + 1)) % 7);
                    firstDay = firstDay >= 0 ? firstDay : 7 + firstDay;

                    days = 6 - firstDay;
                    startOfWeek = firstDay;
                }
            }

            // One row per day offset from 0 to days, at children 2 to days + 2; the seven-day
            // maximum always fits the preset rows.
            for (int i = 2; i < days + 3; i++) {
                int weekDayCash = 0;
                int weekDayCard = 0;
                int weekDayAccount = 0;

                int jobCount = 0;
                int jobCashCount = 0;
                int jobCardCount = 0;
                int jobAccountCount = 0;

                int weekDayjobTotal = 0;
                int weekDayAccountFare = 0;
                int weekDayCardFare = 0;
                int weekDayCashFare = 0;
                int weekDayAreaCharge = 0;

                TextView dayText = (TextView) dayColumn.getChildAt(i);
                dayText.setVisibility(View.VISIBLE);
                TextView countText = (TextView) jobCountColumn.getChildAt(i);
                countText.setVisibility(View.VISIBLE);
                TextView cashText = (TextView) cashColumn.getChildAt(i);
                cashText.setVisibility(View.VISIBLE);
                TextView cardText = (TextView) cardColumn.getChildAt(i);
                cardText.setVisibility(View.VISIBLE);
                TextView accountText = (TextView) accountColumn.getChildAt(i);
                accountText.setVisibility(View.VISIBLE);
                TextView jobTotalText = (TextView) jobTotalColumn.getChildAt(i);
                jobTotalText.setVisibility(View.VISIBLE);
                TextView cashFareText = (TextView) cashFareColumn.getChildAt(i);
                cashFareText.setVisibility(View.VISIBLE);
                TextView cardFareText = (TextView) cardFareColumn.getChildAt(i);
                cardFareText.setVisibility(View.VISIBLE);
                TextView accountFareText = (TextView) accountFareColumn.getChildAt(i);
                accountFareText.setVisibility(View.VISIBLE);
                TextView areaChargeText = (TextView) areaChargeColumn.getChildAt(i);
                areaChargeText.setVisibility(View.VISIBLE);

                int rowOffset = i - 2;
                boolean found = false;
                // key is the week-day index this row stands for. With startOfWeek 3, row offset 0
                // looks for index 3.
                int key = rowOffset + startOfWeek;

                // only the first period matching this week day is used
                for (JobPeriod jobPeriod : jobsHistory) {
                    // The period's day of week is normalised in the same way as above, so both
                    // sides count from the driver's start of week.
                    int dayKey = (jobPeriod.getDayOfWeek() - 1
                            - ApiConfiguration.getDriverSettings()
                            .getStartOfWeekOffset()) % 7;
                    dayKey = dayKey >= 0 ? dayKey : 7 + dayKey;

                    if (dayKey == key) {
                        weekDayjobTotal += jobPeriod.getJobTotal();

                        weekDayAccount += jobPeriod.getAccountTotal();
                        weekDayCard += jobPeriod.getCardTotal();
                        weekDayCash += jobPeriod.getCashTotal();
                        jobCount = jobCount + jobPeriod.getJobCount();

                        jobCashCount = jobCashCount + jobPeriod.getCashCount();
                        jobCardCount = jobCardCount + jobPeriod.getCardCount();
                        jobAccountCount = jobAccountCount + jobPeriod.getAccountCount();
                        weekDayCardFare += jobPeriod.getCardFare();
                        weekDayCashFare += jobPeriod.getCashFare();
                        weekDayAccountFare += jobPeriod.getAccountFare();
                        weekDayAreaCharge += jobPeriod.getAreaCharge();
                        found = true;
                        break;
                    }
                }

                String cash;
                String card;
                String account;
                String jobTotal;
                String accountFare;
                String cardFare;
                String cashFare;
                String areaCharge;
                // A day with no matching period shows zero amounts and adds nothing to the totals.
                if (!found) {
                    cash = DataStore.getCurrencyString(0);
                    card = DataStore.getCurrencyString(0);
                    account = DataStore.getCurrencyString(0);
                    jobTotal = DataStore.getCurrencyString(0);
                    accountFare = DataStore.getCurrencyString(0);
                    cardFare = DataStore.getCurrencyString(0);
                    cashFare = DataStore.getCurrencyString(0);
                    areaCharge = DataStore.getCurrencyString(0);
                } else {
                    cash = DataStore.getCurrencyString(weekDayCash);
                    card = DataStore.getCurrencyString(weekDayCard);
                    account = DataStore.getCurrencyString(weekDayAccount);
                    jobTotal = DataStore.getCurrencyString(weekDayjobTotal);
                    accountFare = DataStore.getCurrencyString(weekDayAccountFare);
                    cardFare = DataStore.getCurrencyString(weekDayCardFare);
                    cashFare = DataStore.getCurrencyString(weekDayCashFare);
                    areaCharge = DataStore.getCurrencyString(weekDayAreaCharge);

                    totalCard += weekDayCard;
                    totalAccount += weekDayAccount;
                    totalJobs = totalJobs + jobCount;
                    totalCash = totalCash + weekDayCash;
                    totalJobEarnings = totalJobEarnings + weekDayjobTotal;
                    totalCardFare = totalCardFare + weekDayCardFare;
                    totalCashFare = totalCashFare + weekDayCashFare;
                    totalAccountFare = totalAccountFare + weekDayAccountFare;
                    totalAreaCharge = totalAreaCharge + weekDayAreaCharge;
                    totalCashJobs = totalCashJobs + jobCashCount;
                    totalCardJobs = totalCardJobs + jobCardCount;
                    totalAccountJobs = totalAccountJobs + jobAccountCount;
                }
                // The label adds rowOffset days to the calendar from the first selected day and
                // formats it as d MMM.
                Calendar rowDate = selectedDays.getFirst().getDateTime();
                rowDate.add(Calendar.DATE, rowOffset);
                String dateString = TABLE_DAY_FORMAT.format(rowDate.getTime());

                dayText.setText(dateString);
                countText.setText(getString(R.string.simple_number_format, jobCount));
                cashText.setText(cash);
                cardText.setText(card);
                accountText.setText(account);
                jobTotalText.setText(jobTotal);
                cashFareText.setText(cashFare);
                cardFareText.setText(cardFare);
                accountFareText.setText(accountFare);
                areaChargeText.setText(areaCharge);
            }
            // Hides the preset rows after the last shown day.
            for (int i = days + 3; i < 33; i++) {
                TextView dayText = (TextView) dayColumn.getChildAt(i);
                dayText.setVisibility(View.GONE);
                TextView countText = (TextView) jobCountColumn.getChildAt(i);
                countText.setVisibility(View.GONE);
                TextView cashText = (TextView) cashColumn.getChildAt(i);
                cashText.setVisibility(View.GONE);
                TextView cardText = (TextView) cardColumn.getChildAt(i);
                cardText.setVisibility(View.GONE);
                TextView accountText = (TextView) accountColumn.getChildAt(i);
                accountText.setVisibility(View.GONE);
                TextView accountFareText = (TextView) accountFareColumn.getChildAt(i);
                accountFareText.setVisibility(View.GONE);
                TextView cashFareText = (TextView) cashFareColumn.getChildAt(i);
                cashFareText.setVisibility(View.GONE);
                TextView cardFareText = (TextView) cardFareColumn.getChildAt(i);
                cardFareText.setVisibility(View.GONE);
                TextView areaChargeText = (TextView) areaChargeColumn.getChildAt(i);
                areaChargeText.setVisibility(View.GONE);
                TextView jobTotalText = (TextView) jobTotalColumn.getChildAt(i);
                jobTotalText.setVisibility(View.GONE);
            }
        } else if (Period.MONTH == timePeriod) {
            ((TextView) dayColumn.getChildAt(0)).setText(R.string.table_day);
            ((TextView) jobCountColumn.getChildAt(0)).setText(R.string.table_jobs);
            ((TextView) cashColumn.getChildAt(0)).setText(R.string.table_cash);
            ((TextView) cardColumn.getChildAt(0)).setText(R.string.table_prepay);
            ((TextView) accountColumn.getChildAt(0)).setText(R.string.table_account);
            ((TextView) jobTotalColumn.getChildAt(0)).setText(R.string.table_total);

            ((TextView) accountFareColumn.getChildAt(0)).setText(R.string.table_account_fare);
            ((TextView) cardFareColumn.getChildAt(0)).setText(R.string.table_prepay_fare);
            ((TextView) cashFareColumn.getChildAt(0)).setText(R.string.table_cash_fare);
            ((TextView) areaChargeColumn.getChildAt(0)).setText(R.string.table_area_charges);

            // rowMax is the last row offset, and startOfMonth is the zero-based day of month of
            // the first row.
            int days;
            int rowMax;
            int startOfMonth;
            if (today) { // This month
                // This month's page shows day 1 through today. On the 15th, days is 14, so 15 rows
                // are shown.
                if (position != 0) {
                    Calendar cal = Calendar.getInstance();
                    days = cal.get(Calendar.DAY_OF_MONTH) - 1;
                    rowMax = days;
                    startOfMonth = 0;
                } else {
                    // Position 0 starts at the first selected day. A first day of the 10th (index
                    // 9) with today the 15th (index 14) gives rowMax 5, so six rows cover days 10
                    // to 15.
                    Calendar firstSelected = selectedDays.getFirst().getDateTime();
                    int firstDay = firstSelected.get(Calendar.DAY_OF_MONTH) - 1;

                    Calendar cal = Calendar.getInstance();
                    int today = cal.get(Calendar.DAY_OF_MONTH) - 1;
                    days = today - firstDay;

                    rowMax = days;
                    startOfMonth = firstDay;
                }
            } else { // Not this month
                // A past month shows every day. A 31-day month gives rowMax 30, which fills
                // children 2 to 32 without added cells.
                if (position != 0) {
                    Calendar firstSelected = selectedDays.getFirst().getDateTime();
                    days = firstSelected.getActualMaximum(Calendar.DAY_OF_MONTH) - 1;
                    rowMax = days;
                    startOfMonth = 0;
                } else {
                    // Position 0 of a past month starts at the first selected day. Starting on the
                    // 20th of a 30-day month gives rowMax 29 - 19 = 10, so 11 rows cover days 20
                    // to 30.
                    Calendar firstSelected = selectedDays.getFirst().getDateTime();
                    int firstDay = firstSelected.get(Calendar.DAY_OF_MONTH) - 1;

                    Calendar cal = selectedDays.getFirst().getDateTime();
                    days = cal.getActualMaximum(Calendar.DAY_OF_MONTH) - 1;

                    rowMax = days - firstDay;
                    startOfMonth = firstDay;
                }
            }

            for (int i = 2; i < rowMax + 3; i++) {
                int monthdayJobCash = 0;
                int monthdayJobCard = 0;
                int monthdayJobAccount = 0;

                int jobCount = 0;
                int jobCashCount = 0;
                int jobCardCount = 0;
                int jobAccountCount = 0;

                int monthdayjobTotal = 0;
                int monthdayAccountFare = 0;
                int monthdayCardFare = 0;
                int monthdayCashFare = 0;
                int monthdayKeyAreaCharge = 0;

                TextView dayText = (TextView) dayColumn.getChildAt(i);
                dayText.setVisibility(View.VISIBLE);
                TextView countText = (TextView) jobCountColumn.getChildAt(i);
                countText.setVisibility(View.VISIBLE);
                TextView cashText = (TextView) cashColumn.getChildAt(i);
                cashText.setVisibility(View.VISIBLE);
                TextView cardText = (TextView) cardColumn.getChildAt(i);
                cardText.setVisibility(View.VISIBLE);
                TextView accountText = (TextView) accountColumn.getChildAt(i);
                accountText.setVisibility(View.VISIBLE);
                TextView jobTotalText = (TextView) jobTotalColumn.getChildAt(i);
                jobTotalText.setVisibility(View.VISIBLE);
                TextView cashFareText = (TextView) cashFareColumn.getChildAt(i);
                cashFareText.setVisibility(View.VISIBLE);
                TextView cardFareText = (TextView) cardFareColumn.getChildAt(i);
                cardFareText.setVisibility(View.VISIBLE);
                TextView accountFareText = (TextView) accountFareColumn.getChildAt(i);
                accountFareText.setVisibility(View.VISIBLE);
                TextView areaChargeText = (TextView) areaChargeColumn.getChildAt(i);
                areaChargeText.setVisibility(View.VISIBLE);

                boolean found = false;
                int rowOffset = i - 2;
                // key is the zero-based day of month this row stands for, compared with
                // getDayOfMonth() - 1 of each period.
                int key = rowOffset + startOfMonth;

                // only the first period matching this month day is used
                for (JobPeriod jobPeriod : jobsHistory) {

                    if (jobPeriod.getDayOfMonth() - 1 == key) {
                        monthdayjobTotal += jobPeriod.getJobTotal();

                        monthdayJobAccount += jobPeriod.getAccountTotal();
                        monthdayJobCard += jobPeriod.getCardTotal();
                        monthdayJobCash += jobPeriod.getCashTotal();
                        jobCount = jobCount + jobPeriod.getJobCount();

                        jobCashCount = jobCashCount + jobPeriod.getCashCount();
                        jobCardCount = jobCardCount + jobPeriod.getCardCount();
                        jobAccountCount = jobAccountCount + jobPeriod.getAccountCount();

                        monthdayCardFare += jobPeriod.getCardFare();
                        monthdayCashFare += jobPeriod.getCashFare();
                        monthdayAccountFare += jobPeriod.getAccountFare();
                        monthdayKeyAreaCharge += jobPeriod.getAreaCharge();

                        found = true;
                        break;
                    }
                }

                String cash;
                String card;
                String account;
                String jobTotal;
                String accountFare;
                String cardFare;
                String cashFare;
                String areaCharge;
                if (!found) {
                    cash = DataStore.getCurrencyString(0);
                    card = DataStore.getCurrencyString(0);
                    account = DataStore.getCurrencyString(0);
                    jobTotal = DataStore.getCurrencyString(0);
                    cashFare = DataStore.getCurrencyString(0);
                    cardFare = DataStore.getCurrencyString(0);
                    accountFare = DataStore.getCurrencyString(0);
                    areaCharge = DataStore.getCurrencyString(0);
                } else {
                    cash = DataStore.getCurrencyString(monthdayJobCash);
                    card = DataStore.getCurrencyString(monthdayJobCard);
                    account = DataStore.getCurrencyString(monthdayJobAccount);
                    jobTotal = DataStore.getCurrencyString(monthdayjobTotal);
                    cashFare = DataStore.getCurrencyString(monthdayCashFare);
                    cardFare = DataStore.getCurrencyString(monthdayCardFare);
                    accountFare = DataStore.getCurrencyString(monthdayAccountFare);
                    areaCharge = DataStore.getCurrencyString(monthdayKeyAreaCharge);

                    totalCard += monthdayJobCard;
                    totalAccount += monthdayJobAccount;
                    totalJobs = totalJobs + jobCount;
                    totalCash = totalCash + monthdayJobCash;
                    totalJobEarnings = totalJobEarnings + monthdayjobTotal;
                    totalCardFare = totalCardFare + monthdayCardFare;

                    totalCashFare = totalCashFare + monthdayCashFare;
                    totalAccountFare = totalAccountFare + monthdayAccountFare;
                    totalAreaCharge = totalAreaCharge + monthdayKeyAreaCharge;
                    totalCashJobs = totalCashJobs + jobCashCount;
                    totalCardJobs = totalCardJobs + jobCardCount;
                    totalAccountJobs = totalAccountJobs + jobAccountCount;
                }
                // The label adds rowOffset days to the calendar from the first selected day, like
                // the week rows.
                Calendar rowDate = selectedDays.getFirst().getDateTime();
                rowDate.add(Calendar.DATE, rowOffset);
                String dateString = TABLE_DAY_FORMAT.format(rowDate.getTime());

                dayText.setText(dateString);
                countText.setText(getString(R.string.simple_number_format, jobCount));
                cashText.setText(cash);
                cardText.setText(card);
                accountText.setText(account);
                jobTotalText.setText(jobTotal);
                cashFareText.setText(cashFare);
                cardFareText.setText(cardFare);
                accountFareText.setText(accountFare);
                areaChargeText.setText(areaCharge);
            }
            for (int i = rowMax + 3; i < 33; i++) {
                TextView dayText = (TextView) dayColumn.getChildAt(i);
                dayText.setVisibility(View.GONE);
                TextView countText = (TextView) jobCountColumn.getChildAt(i);
                countText.setVisibility(View.GONE);
                TextView cashText = (TextView) cashColumn.getChildAt(i);
                cashText.setVisibility(View.GONE);
                TextView cardText = (TextView) cardColumn.getChildAt(i);
                cardText.setVisibility(View.GONE);
                TextView accountText = (TextView) accountColumn.getChildAt(i);
                accountText.setVisibility(View.GONE);
                TextView accountFareText = (TextView) accountFareColumn.getChildAt(i);
                accountFareText.setVisibility(View.GONE);
                TextView cashFareText = (TextView) cashFareColumn.getChildAt(i);
                cashFareText.setVisibility(View.GONE);
                TextView cardFareText = (TextView) cardFareColumn.getChildAt(i);
                cardFareText.setVisibility(View.GONE);
                TextView areaChargeText = (TextView) areaChargeColumn.getChildAt(i);
                areaChargeText.setVisibility(View.GONE);
                TextView jobTotalText = (TextView) jobTotalColumn.getChildAt(i);
                jobTotalText.setVisibility(View.GONE);
            }
        } else {
            Calendar dummy = Calendar.getInstance();
            dummy.set(Calendar.MINUTE, 0);

            ((TextView) dayColumn.getChildAt(0)).setText(R.string.table_day);
            ((TextView) jobCountColumn.getChildAt(0)).setText(R.string.table_jobs);
            ((TextView) cashColumn.getChildAt(0)).setText(R.string.table_cash);
            ((TextView) cardColumn.getChildAt(0)).setText(R.string.table_prepay);
            ((TextView) accountColumn.getChildAt(0)).setText(R.string.table_account);
            ((TextView) jobTotalColumn.getChildAt(0)).setText(R.string.table_total);

            ((TextView) accountFareColumn.getChildAt(0)).setText(R.string.table_account_fare);
            ((TextView) cardFareColumn.getChildAt(0)).setText(R.string.table_prepay_fare);
            ((TextView) cashFareColumn.getChildAt(0)).setText(R.string.table_cash_fare);
            ((TextView) areaChargeColumn.getChildAt(0)).setText(R.string.table_area_charges);

            // Any other period, such as a longer range, gets one row per day. toDays truncates, so
            // the 1st at 00:00 to the 10th at 00:00 gives 9, which means 10 rows.
            long dateDiff = (selectedDays.getFirst().getDateTime().getTimeInMillis() - selectedDays.getLast().getDateTime().getTimeInMillis());

            int days = Math.abs((int) TimeUnit.MILLISECONDS.toDays(dateDiff));

            // Hides every preset row from child 2 up to childCount - 3 before the needed rows are
            // shown again. The last two children are left untouched.
            for (int i = 2; i < dayColumn.getChildCount() - 2; i++) {
                TextView dayText = (TextView) dayColumn.getChildAt(i);
                dayText.setVisibility(View.GONE);
                TextView countText = (TextView) jobCountColumn.getChildAt(i);
                countText.setVisibility(View.GONE);
                TextView cashText = (TextView) cashColumn.getChildAt(i);
                cashText.setVisibility(View.GONE);
                TextView cardText = (TextView) cardColumn.getChildAt(i);
                cardText.setVisibility(View.GONE);
                TextView accountText = (TextView) accountColumn.getChildAt(i);
                accountText.setVisibility(View.GONE);
                TextView cashFareText = (TextView) cashFareColumn.getChildAt(i);
                cashFareText.setVisibility(View.GONE);
                TextView cardFareText = (TextView) cardFareColumn.getChildAt(i);
                cardFareText.setVisibility(View.GONE);
                TextView areaChargeText = (TextView) areaChargeColumn.getChildAt(i);
                areaChargeText.setVisibility(View.GONE);
                TextView jobTotalText = (TextView) jobTotalColumn.getChildAt(i);
                jobTotalText.setVisibility(View.GONE);
                TextView accountFareText = (TextView) accountFareColumn.getChildAt(i);
                accountFareText.setVisibility(View.GONE);
            }

            for (int i = 2; i < days + 3; i++) {
                int jobCash = 0;
                int jobCard = 0;
                int jobAccount = 0;

                int jobCount = 0;
                int jobCashCount = 0;
                int jobCardCount = 0;
                int jobAccountCount = 0;
                int jobtotal = 0;
                int jobAccountFare = 0;
                int jobCardFare = 0;
                int jobCashFare = 0;
                int jobAreaCharge = 0;

                // As in the hour branch, extra cells are inserted once the preset rows run out, so
                // a range can show more than 31 days.
                if (i > 32) {
                    TextView hourText = (TextView) jobCountColumn.getChildAt(i);
                    dayColumn.addView(makeNewTextView(hourText), i);
                    jobCountColumn.addView(makeNewTextView(hourText), i);
                    cashColumn.addView(makeNewTextView(hourText), i);
                    cardColumn.addView(makeNewTextView(hourText), i);
                    accountColumn.addView(makeNewTextView(hourText), i);
                    jobTotalColumn.addView(makeNewTextView(hourText), i);
                    cashFareColumn.addView(makeNewTextView(hourText), i);
                    cardFareColumn.addView(makeNewTextView(hourText), i);
                    accountFareColumn.addView(makeNewTextView(hourText), i);
                    areaChargeColumn.addView(makeNewTextView(hourText), i);
                }

                TextView dayText = (TextView) dayColumn.getChildAt(i);
                dayText.setVisibility(View.VISIBLE);
                TextView countText = (TextView) jobCountColumn.getChildAt(i);
                countText.setVisibility(View.VISIBLE);
                TextView cashText = (TextView) cashColumn.getChildAt(i);
                cashText.setVisibility(View.VISIBLE);
                TextView cardText = (TextView) cardColumn.getChildAt(i);
                cardText.setVisibility(View.VISIBLE);
                TextView accountText = (TextView) accountColumn.getChildAt(i);
                accountText.setVisibility(View.VISIBLE);
                TextView jobTotalText = (TextView) jobTotalColumn.getChildAt(i);
                jobTotalText.setVisibility(View.VISIBLE);
                TextView cashFareText = (TextView) cashFareColumn.getChildAt(i);
                cashFareText.setVisibility(View.VISIBLE);
                TextView cardFareText = (TextView) cardFareColumn.getChildAt(i);
                cardFareText.setVisibility(View.VISIBLE);
                TextView accountFareText = (TextView) accountFareColumn.getChildAt(i);
                accountFareText.setVisibility(View.VISIBLE);
                TextView areaChargeText = (TextView) areaChargeColumn.getChildAt(i);
                areaChargeText.setVisibility(View.VISIBLE);

                for (JobPeriod jobPeriod : jobsHistory) {
                    // Cloned before adding i - 2 days. Only the day of month is compared, and this
                    // loop has no break, so every period with a matching day of month is summed
                    // into the row.
                    Calendar second = (Calendar) selectedDays.getFirst().getDateTime().clone();
                    second.add(Calendar.DATE, i - 2);
                    if (jobPeriod.getDayOfMonth() != second.get(Calendar.DAY_OF_MONTH))
                        continue;
                    jobtotal += jobPeriod.getJobTotal();

                    jobAccount += jobPeriod.getAccountTotal();
                    jobCard += jobPeriod.getCardTotal();
                    jobCash += jobPeriod.getCashTotal();
                    jobCount = jobCount + jobPeriod.getJobCount();

                    jobCashCount = jobCashCount + jobPeriod.getCashCount();
                    jobCardCount = jobCardCount + jobPeriod.getCardCount();
                    jobAccountCount = jobAccountCount + jobPeriod.getAccountCount();

                    jobCardFare += jobPeriod.getCardFare();
                    jobCashFare += jobPeriod.getCashFare();
                    jobAccountFare += jobPeriod.getAccountFare();
                    jobAreaCharge += jobPeriod.getAreaCharge();
                }

                totalJobs = totalJobs + jobCount;
                totalCashJobs = totalCashJobs + jobCashCount;
                totalCardJobs = totalCardJobs + jobCardCount;
                totalAccountJobs = totalAccountJobs + jobAccountCount;
                totalCash = totalCash + jobCash;
                totalCard += jobCard;
                totalAccount += jobAccount;
                totalJobEarnings = totalJobEarnings + jobtotal;
                totalCashFare += jobCashFare;
                totalAreaCharge += jobAreaCharge;

                String cash = DataStore.getCurrencyString(jobCash);
                totalAccountFare += jobAccountFare;

                String card = DataStore.getCurrencyString(jobCard);
                String account = DataStore.getCurrencyString(jobAccount);
                String jobTotal = DataStore.getCurrencyString(jobtotal);
                String cashFare = DataStore.getCurrencyString(jobCashFare);
                String cardFare = DataStore.getCurrencyString(jobCardFare);
                String accountFare = DataStore.getCurrencyString(jobAccountFare);
                String areaCharge = DataStore.getCurrencyString(jobAreaCharge);
                // The fare total is added after the strings are built; the order does not change
                // any value shown.
                totalCardFare += jobCardFare;

                Calendar rowDate = selectedDays.getFirst().getDateTime();
                rowDate.add(Calendar.DATE, i - 2);
                String dateString = TABLE_DAY_FORMAT.format(rowDate.getTime());


                dayText.setText(dateString);
                countText.setText(getString(R.string.simple_number_format, jobCount));
                cashText.setText(cash);
                cardText.setText(card);
                accountText.setText(account);
                jobTotalText.setText(jobTotal);
                cashFareText.setText(cashFare);
                cardFareText.setText(cardFare);
                accountFareText.setText(accountFare);
                areaChargeText.setText(areaCharge);
            }

        }

        // The last child of each column is the totals row. Cells inserted above it keep it at the
        // end.
        TextView dayText = (TextView) dayColumn.getChildAt(dayColumn.getChildCount() - 1);
        TextView countText = (TextView) jobCountColumn.getChildAt(jobCountColumn.getChildCount() - 1);
        TextView cashText = (TextView) cashColumn.getChildAt(cashColumn.getChildCount() - 1);
        TextView cardText = (TextView) cardColumn.getChildAt(cardColumn.getChildCount() - 1);
        TextView accountText = (TextView) accountColumn.getChildAt(accountColumn.getChildCount() - 1);
        TextView jobTotalText = (TextView) jobTotalColumn.getChildAt(jobTotalColumn.getChildCount() - 1);
        TextView accountFareText = (TextView) accountFareColumn.getChildAt(accountFareColumn.getChildCount() - 1);
        TextView cashFareText = (TextView) cashFareColumn.getChildAt(cashFareColumn.getChildCount() - 1);
        TextView cardFareText = (TextView) cardFareColumn.getChildAt(cardFareColumn.getChildCount() - 1);
        TextView areaChargeText = (TextView) areaChargeColumn.getChildAt(areaChargeColumn.getChildCount() - 1);

        String totalCashRow = DataStore.getCurrencyString(totalCash);
        String totalCardRow = DataStore.getCurrencyString(totalCard);
        String totalAccountRow = DataStore.getCurrencyString(totalAccount);
        String totalJobRow = DataStore.getCurrencyString(totalJobEarnings);
        String totalAccountFareRow = DataStore.getCurrencyString(totalAccountFare);
        String totalCashFareRow = DataStore.getCurrencyString(totalCashFare);
        String totalCardFareRow = DataStore.getCurrencyString(totalCardFare);
        String totalAreaChargeRow = DataStore.getCurrencyString(totalAreaCharge);

        // The totals row reuses the label column for its caption; every other column shows the
        // sums built by whichever branch ran.
        dayText.setText(R.string.table_total);
        countText.setText(getString(R.string.simple_number_format, totalJobs));
        cashText.setText(totalCashRow);
        cardText.setText(totalCardRow);
        accountText.setText(totalAccountRow);
        jobTotalText.setText(totalJobRow);
        accountFareText.setText(totalAccountFareRow);
        cashFareText.setText(totalCashFareRow);
        cardFareText.setText(totalCardFareRow);
        areaChargeText.setText(totalAreaChargeRow);

        ArrayList<Entry> entries = new ArrayList<>();
        ArrayList<String> xVals = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();

        // The legend is rebuilt from scratch on each full render.
        legend.removeAllViews();

        // shift hours legend item
        RelativeLayout legendItem = (RelativeLayout) inflater.inflate(R.layout.job_types_legend_item, legend, false);

        // Divider placed between the shift item and the payment type items.
        LinearLayout legendDivider = (LinearLayout) inflater.inflate(R.layout.div_legend_item, legend, false);

        // The shift item has no colour dot, which sets it apart from the payment type items below.
        View dot = legendItem.findViewById(R.id.legend_dot);
        dot.setVisibility(View.GONE);

        TextView value = legendItem.findViewById(R.id.legend_value);
        TextView description = legendItem.findViewById(R.id.legend_title);

        description.setText(R.string.hour_type);
        // The shift total is divided by 60 as a float before formatting, so 150 is passed as 2.5.
        value.setText(getString(R.string.hour_type_value, shiftTotalHistory / 60f));

        legend.addView(legendItem);
        legend.addView(legendDivider);

        // Adds one slice and one legend item per PaymentType value, in enum order. Any type other
        // than CASH, PREPAY and ACCOUNT gets a count of 0.
        for (PaymentType type : PaymentType.values()) {
            int temp = 0;

            if (type == PaymentType.CASH)
                temp = totalCashJobs;
            else if (type == PaymentType.PREPAY)
                temp = totalCardJobs;
            else if (type == PaymentType.ACCOUNT)
                temp = totalAccountJobs;

            // Colours are added in step with entries, so each slice gets its type's colour.
            int color = ContextCompat.getColor(getContext(), type.getColor());
            colors.add(color);

            // Share of all jobs in percent, raised to at least 0.5 so small counts stay visible.
            // For example, 1 of 300 jobs gives 0.33, drawn as 0.5. A zero count forces 0, which
            // also covers totalJobs 0, where 0/0 gives NaN.
            float percentage = temp / (float) totalJobs * 100;
            if (percentage < 0.5f) percentage = 0.5f;
            if (temp == 0)
                percentage = 0;

            // The second argument is the x index, taken from the type's ordinal. xVals gets one
            // empty label per entry, so slices carry no text.
            entries.add(new Entry(percentage, type.ordinal()));
            xVals.add("");

            // payment type legend item
            legendItem = (RelativeLayout) inflater.inflate(R.layout.job_types_legend_item, legend, false);

            dot = legendItem.findViewById(R.id.legend_dot);
            Drawable background = dot.getBackground();
            // Tints the dot background by multiplying it with the type's colour.
            background.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

            value = legendItem.findViewById(R.id.legend_value);
            description = legendItem.findViewById(R.id.legend_title);

            // The legend shows the raw job count for each type; the slice shows its percentage.
            value.setText(getString(R.string.job_type_value, temp));
            description.setText(type.getTitle());

            legend.addView(legendItem);
        }

        // Slices are drawn with 2 between them and no values, since the legend carries the counts.
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setSliceSpace(2f);
        dataSet.setSelectionShift(5f);
        dataSet.setColors(colors);

        PieData data = new PieData(xVals, dataSet);
        data.setDrawValues(false);

        mChart.setData(data);
        // The center shows the total job count. Its colour is then set to grey_text, replacing the
        // colour set in onCreateView.
        mChart.setCenterText(generateCenterSpannableText(totalJobs));
        mChart.setCenterTextColor(ContextCompat.getColor(requireContext(), R.color.grey_text));
        // Clears any highlighted slice before the entry animation.
        mChart.highlightValues(null);

        // Slices grow in over 500 ms with an ease-in-out curve.
        mChart.animateY(500, Easing.EasingOption.EaseInOutQuad);

        // A full render always fades in from transparent, unlike the no-change shortcut, which
        // fades only when the page was invisible.
        rootView.setAlpha(0f);

        rootView.setVisibility(View.VISIBLE);

        rootView.animate().alpha(1f)
                .setDuration(250)
                .setListener(null)
                .start();
    }

    /**
     * Chooses which total column is used. When both fares and area charges are hidden,
     * total_column is hidden and the column found earlier stays. Otherwise that column is hidden
     * and jobTotalColumn is pointed at total_column, so setData writes its totals there.
     */
    private void setTotalColumnStyle()
    {
        // if both cost and area charges should be hidden, hide total column too
        if (!ApiConfiguration.getDriverSettings().showEarningReportFares() &&
                !ApiConfiguration.getDriverSettings().showEarningReportAreaCharges()) {
            rootView.findViewById(R.id.total_column).setVisibility(View.GONE);
        } else {
            jobTotalColumn.setVisibility(View.GONE);
            jobTotalColumn = rootView.findViewById(R.id.total_column);
            jobTotalColumn.setGravity(Gravity.RIGHT);
            jobTotalColumn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows or hides the three fare columns and the area charge column from the driver settings.
     * setData still fills hidden columns, so turning a setting on needs only a visibility change.
     */
    private void setColumnsToBeDisplayed()
    {
        // if fares need to be displayed show cost columns
        if (ApiConfiguration.getDriverSettings().showEarningReportFares()) {
            cardFareColumn.setVisibility(View.VISIBLE);
            accountFareColumn.setVisibility(View.VISIBLE);
            cashFareColumn.setVisibility(View.VISIBLE);
        } else {
            // otherwise hide
            cardFareColumn.setVisibility(View.GONE);
            accountFareColumn.setVisibility(View.GONE);
            cashFareColumn.setVisibility(View.GONE);
        }

        // if area charges need to be displayed show area column
        if (ApiConfiguration.getDriverSettings().showEarningReportAreaCharges()) {
            areaChargeColumn.setVisibility(View.VISIBLE);
        } else {
            // otherwise hide
            areaChargeColumn.setVisibility(View.GONE);
        }
    }

    /**
     * Generates spannable string for the center text. Is total jobs count.
     */
    private SpannableString generateCenterSpannableText(int totalCount)
    {
        // The count is formatted in the default locale, and the earning_jobs string follows it
        // directly, with no separator added here.
        String countText = String.format(Locale.getDefault(), "%d", totalCount);
        String centerText = String.format("%s%s", countText, getString(R.string.earning_jobs));
        SpannableString spannableString = new SpannableString(centerText);

        // The number is drawn 1.7 times larger; for 42 the span covers characters 0 to 2. The rest
        // of the text gets normal style.
        spannableString.setSpan(new RelativeSizeSpan(1.7f), 0, countText.length(), 0);
        spannableString.setSpan(new StyleSpan(Typeface.NORMAL), countText.length(), spannableString.length(), 0);

        return spannableString;
    }

    /**
     * Matches each reply against the two pending request IDs. A matched reply stops its loading
     * state and clears its ID. On success the result is stored and setData runs. A retry reply
     * gets a new request ID from the controller's retry dialog. Any other failure leaves the
     * result unset, so setData keeps waiting. Replies to other requests return false.
     */
    @Override
    public boolean doAfter(WebAPIConnection.ResponseObject response)
    {
        if (UtilMethods.isMessage(uuidEarnings, response)) {
            controller.stopLoading(uuidEarnings);
            uuidEarnings = null;
            if (response.isSuccess()) {
                // The payload is cast to ArrayList<JobPeriod>; a payload of any other type throws
                // ClassCastException here.
                jobsHistory = (ArrayList<JobPeriod>) response.getResponse();
                setData();
            } else if (response.isRetry()) {
                // The ID returned by the retry dialog becomes the pending earnings request, so its
                // reply is matched in a later call.
                uuidEarnings = controller.retryDialog(response);
                controller.startLoading(uuidEarnings);
            }

            // Any matched reply, successful or not, moves the refresh to one minute ahead.
            // Removing the old callback first keeps at most one refresh queued.
            if (refresh != null) {
                refresh.removeCallbacks(refreshEarningStats);
                refresh.postDelayed(refreshEarningStats, 60000L);
            }
            return true;
        } else if (UtilMethods.isMessage(uuidShift, response)) {
            controller.stopLoading(uuidShift);
            uuidShift = null;
            if (response.isSuccess()) {
                // Any value other than -1 marks the shift total as received for setData.
                shiftTotalHistory = (Long) response.getResponse();
                setData();
            } else if (response.isRetry()) {
                // Same retry handling as for the earnings request.
                uuidShift = controller.retryDialog(response);
                controller.startLoading(uuidShift);
            }

            if (refresh != null) {
                refresh.removeCallbacks(refreshEarningStats);
                refresh.postDelayed(refreshEarningStats, 60000L);
            }
            return true;
        }
        // Neither pending request matched this reply.
        return false;
    }

    @Override
    public void clear()
    {
        // Hides the page. The next setData fades it back in, even on its no-change path.
        rootView.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean backPressed()
    {
        return false;
    }
}
