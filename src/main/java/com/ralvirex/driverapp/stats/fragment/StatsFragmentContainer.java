/*
 * Hosts a statistics screen with a collapsible date selector and a child stats fragment underneath
 * it. Radio buttons choose day, week, month or a custom range, and a ViewPager pages through
 * periods of that kind. The pager adapters call back into this class through PickerController to
 * convert between pager positions and date spans. For a custom range, four dialogs fill
 * fromCalendar, toCalendar and four flags. A committed selection updates the title, collapses the
 * selector with circular animations, clears the current child and then posts setFragment, which
 * creates or repositions the child in job_types_frame.
 */
package com.ralvirex.driverapp.stats.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.data.Period;
import com.ralvirex.driverapp.fragment.BaseFragment;
import com.ralvirex.driverapp.interfaces.OnBackPressedListener;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.stats.dateSelector.CalendarDay;
import com.ralvirex.driverapp.stats.dateSelector.PickerController;
import com.ralvirex.driverapp.stats.dateSelector.SelectedDays;
import com.ralvirex.driverapp.stats.dateSelector.dayselector.DayMonthAdapter;
import com.ralvirex.driverapp.stats.dateSelector.monthselector.MonthYearAdapter;
import com.ralvirex.driverapp.stats.dateSelector.rangeselector.DateRangeSelector;
import com.ralvirex.driverapp.stats.dateSelector.rangeselector.RangeAdapter;
import com.ralvirex.driverapp.stats.dateSelector.weekselector.WeekMonthAdapter;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.date.DateRangeLimiter;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

/**
 * Serves as the PickerController for every pager adapter it creates, passing itself in. It is also
 * the back listener MainActivity calls while this fragment is resumed.
 */
public class StatsFragmentContainer extends BaseFragment implements PickerController, OnBackPressedListener {

    /**
     * Argument key whose value must be the name of a NavigationViewModel.FragmentDetail constant,
     * because onCreateView passes it to valueOf; a missing argument or unknown name throws there.
     */
    public final static String FRAGMENT_DETAIL = "FRAGMENT_DETAIL";

    /**
     * Keys used by onSaveInstanceState and read back in onCreateView.
     */
    private final static String TIME_PERIOD = "TIME_PERIOD";
    private final static String POSITION = "PAGER_POSITION";
    private final static String HAVE_POSITION = "HAVE_POSITION";

    private RelativeLayout rootView;
    private PagerAdapter calendarAdapter;
    private Calendar firstJobDate;
    private Period timePeriod;
    private MainActivity mainActivity;
    /**
     * Pager index for the current timePeriod, counted by dateToPosition in months, weeks or days
     * from getMinDate(); a range commit from checkDateRangeFilledOut stores -1.
     */
    private int position;
    /**
     * Set to false at the start of onCreateView and true once position has been computed; it is
     * saved so a restore reads POSITION only when this flag was saved as true.
     */
    private boolean havePosition;
    private RelativeLayout dateLayout;
    private View dateButton;
    /**
     * Lets hideDateLayout and showDateLayout animate only on a real change of state; it starts
     * true, matching the layout's initial on-screen position.
     */
    private boolean dateLayoutVisible;
    private View radioPeriodContainer;
    private View dayPickerContainer;
    private ViewPager dayPickerView;
    private View toolBarShiv;
    /**
     * True between openCalendar and closeCalendar; back presses and the close listeners check it.
     */
    private boolean calendarOpen;
    private TextView titleView;
    private NavigationViewModel.FragmentDetail fragmentDetail;

    /**
     * Endpoints of a custom range; each stays null until its first dialog callback and returns to
     * null in resetDateRangeFilledOutFlags.
     */
    protected Calendar fromCalendar;
    protected Calendar toCalendar;
    /**
     * One flag per range dialog; only when all four are true does checkDateRangeFilledOut commit
     * the range.
     */
    protected boolean hasSetToTime = false;
    protected boolean hasSetToDate = false;
    protected boolean hasSetFromDate = false;
    protected boolean hasSetFromTime = false;

    /**
     * Shown while the picker is revealed and hidden when it collapses; a click on it runs the same
     * close listener as the up icon.
     */
    private View pickerViewSheath;


    /**
     * The start-of-week and end-of-week formats use the same SHORT style; the month format gives
     * the standalone full month name followed by a four-digit year.
     */
    public static final DateFormat END_WEEK_DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
    public static final DateFormat MONTH_DATE_FORMAT = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
    public static final DateFormat DAY_DATE_FORMAT = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    public static final DateFormat START_WEEK_DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_stats_container, container, false);
        fragmentDetail = NavigationViewModel.FragmentDetail.valueOf(getArguments().getString(FRAGMENT_DETAIL));

        Calendar defaultCalendar = Calendar.getInstance();

        // Matches the layout's initial state, so the first showDateLayout call does not animate.
        dateLayoutVisible = true;

        mainActivity = (MainActivity) getActivity();
        // A restored period wins; a fresh start defaults to weeks.
        if (savedInstanceState != null) {
            timePeriod = (Period) savedInstanceState.getSerializable(TIME_PERIOD);
        } else {
            timePeriod = Period.WEEK;
        }

        havePosition = false;


        dayPickerContainer = rootView.findViewById(R.id.pickerContainerView);
        dayPickerView = rootView.findViewById(R.id.pickerView);
        toolBarShiv = rootView.findViewById(R.id.fToolBarShiv);
        radioPeriodContainer = rootView.findViewById(R.id.radioPeriod);
        RadioButton dayButton = rootView.findViewById(R.id.radioDay);
        // Each button is checked before its listener is attached, so this initial state does not
        // run the adapter-switching code.
        dayButton.setChecked(timePeriod == Period.DAY);

        // switch the picker adapter when a period radio button is checked
        dayButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // Switching to days keeps the user near the same month. Coming from the month adapter,
            // the pager index is a year offset: with a minimum date in March and index 1, cal
            // moves to March of the next year, then to December of that year, which is 21 calendar
            // months after March.
            if (isChecked) {
                // Leaving range mode discards any partly entered range.
                resetDateRangeFilledOutFlags();
                int currentlySelectedPosition;
                if (calendarAdapter instanceof MonthYearAdapter) {
                    int currentlySelectedYear = dayPickerView.getCurrentItem();
                    Calendar cal = getMinDate();
                    cal.add(Calendar.YEAR, currentlySelectedYear);
                    cal.set(Calendar.MONTH, cal.getActualMaximum(Calendar.MONTH));
                    currentlySelectedPosition = UtilMethods.monthsBetween(getMinDate(), cal);
                } else {
                    //currently on DayMonthAdapter or WeekMonthAdapter
                    currentlySelectedPosition = dayPickerView.getCurrentItem();
                }

                // The day and week adapters share the month index computed above, so the pager
                // lands on the same month in the new adapter.
                calendarAdapter = new DayMonthAdapter(getActivity(), StatsFragmentContainer.this);
                dayPickerView.setAdapter(calendarAdapter);
                dayPickerView.setCurrentItem(currentlySelectedPosition);
            }

        });

        RadioButton weekButton = rootView.findViewById(R.id.radioWeek);
        weekButton.setChecked(timePeriod == Period.WEEK);
        // Same conversion as the day listener, but it installs the week adapter.
        weekButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                resetDateRangeFilledOutFlags();
                int currentlySelectedPosition;
                if (calendarAdapter instanceof MonthYearAdapter) {
                    int currentlySelectedYear = dayPickerView.getCurrentItem();
                    Calendar cal = getMinDate();
                    cal.add(Calendar.YEAR, currentlySelectedYear);
                    cal.set(Calendar.MONTH, cal.getActualMaximum(Calendar.MONTH));
                    currentlySelectedPosition = UtilMethods.monthsBetween(getMinDate(), cal);
                } else {
                    //currently on DayMonthAdapter or WeekMonthAdapter
                    currentlySelectedPosition = dayPickerView.getCurrentItem();
                }

                calendarAdapter = new WeekMonthAdapter(getActivity(), StatsFragmentContainer.this);
                dayPickerView.setAdapter(calendarAdapter);
                dayPickerView.setCurrentItem(currentlySelectedPosition);


            }
        });

        RadioButton monthButton = rootView.findViewById(R.id.radioMonth);
        monthButton.setChecked(timePeriod == Period.MONTH);
        monthButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                resetDateRangeFilledOutFlags();
                int targetPosition;
                // Already on the month adapter: jump to the last page, which is the newest year.
                if (calendarAdapter instanceof MonthYearAdapter) {
                    targetPosition = calendarAdapter.getCount() - 1;
                } else {
                    // The day or week pager index is a month offset; it is turned into a calendar
                    // and then a year offset. With a minimum date in March and month index 10, cal
                    // lands in January of the next year, one calendar year later.
                    int currentlySelectedMonth = dayPickerView.getCurrentItem();
                    Calendar cal = getMinDate();
                    cal.add(Calendar.MONTH, currentlySelectedMonth);
                    targetPosition = UtilMethods.yearsBetween(getMinDate(), cal);
                }

                calendarAdapter = new MonthYearAdapter(getActivity(), StatsFragmentContainer.this);
                dayPickerView.setAdapter(calendarAdapter);
                dayPickerView.setCurrentItem(targetPosition);

            }
        });

        RadioButton rangeButton = rootView.findViewById(R.id.radioRange);
        rangeButton.setChecked(timePeriod == Period.RANGE);
        // Only the pager adapter changes here; timePeriod becomes RANGE when a range dialog opens,
        // and calendarAdapter is left as it was.
        rangeButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                dayPickerView.setAdapter(new RangeAdapter(StatsFragmentContainer.this));
            }
        });

        // In range mode a fresh RangeAdapter is installed before revealing, so its page is built
        // from the current fromCalendar and toCalendar.
        View.OnClickListener open = view -> {
            if (timePeriod == Period.RANGE) {
                dayPickerView.setAdapter(new RangeAdapter(StatsFragmentContainer.this));
            }
            openPicker();
            openCalendar();
        };

        // Runs the hide animations only when the calendar is open.
        View.OnClickListener close = view -> {
            if (isCalendarOpen()) {
                closePicker();
                closeCalendar();
            }
        };

        dateLayout = rootView.findViewById(R.id.date_layout);
        View upIcon = rootView.findViewById(R.id.up_icon);
        titleView = rootView.findViewById(R.id.title_view);
        dateButton = rootView.findViewById(R.id.date_button);
        pickerViewSheath = rootView.findViewById(R.id.pickerViewSheath);
        dateButton.setOnClickListener(open);
        upIcon.setOnClickListener(close);
        pickerViewSheath.setOnClickListener(close);

        // May be null, in which case getMinDate falls back to the current time.
        firstJobDate = DataStore.getFirstJobDate();

        // A restored position is used only if it was saved after being computed; otherwise today's
        // position for the period is used.
        if (savedInstanceState != null) {
            if(savedInstanceState.getBoolean(HAVE_POSITION))
                position = savedInstanceState.getInt(POSITION);
            else
                position = dateToPosition(defaultCalendar, timePeriod);
        }else {
           position = dateToPosition(defaultCalendar, timePeriod);
        }
        havePosition = true;

        // The adapter matches the restored or default period; with RANGE the pager shows the range
        // entry page.
        if (timePeriod == Period.DAY) {
            calendarAdapter = new DayMonthAdapter(getActivity(), this);
        } else if (timePeriod == Period.WEEK) {
            calendarAdapter = new WeekMonthAdapter(getActivity(), this);
        } else if (timePeriod == Period.MONTH) {
            calendarAdapter = new MonthYearAdapter(getActivity(), this);
        } else if (timePeriod == Period.RANGE) {
            calendarAdapter = new RangeAdapter(StatsFragmentContainer.this);
        }

        dayPickerView.setAdapter(calendarAdapter);
        // Must follow setAdapter, since the pager has no pages to select before that.
        dayPickerView.setCurrentItem(position);
        titleView.setText(getPageTitle(position));

        return rootView;
    }


    /**
     * Marks the period as RANGE as soon as a time dialog opens, before anything is chosen. The
     * callback fills the from or to calendar, starting from midnight today if it is still null,
     * and then re-checks whether the range is complete.
     */
    private void openTimeRangePicker(String title, DateRangeSelector dateRangeSelector) {
        timePeriod = Period.RANGE;
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance((dialog, hourOfDay, minute, second) -> {
                    if(dateRangeSelector == DateRangeSelector.FROM_TIME) {
                        if (fromCalendar == null) {
                            fromCalendar = getCalendarFromStartOfCurrentDay();
                        }
                        fromCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        fromCalendar.set(Calendar.MINUTE, minute);
                        hasSetFromTime = true;
                    }else {
                        if(toCalendar == null) {
                            toCalendar = getCalendarFromStartOfCurrentDay();
                        }
                        toCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        toCalendar.set(Calendar.MINUTE, minute);
                        hasSetToTime = true;
                    }
                    checkDateRangeFilledOut();
                    dialog.dismiss();
                },
                android.text.format.DateFormat.is24HourFormat(requireContext()));

        // In night mode the dialog uses the dark theme with the accent colour; otherwise it uses
        // the primary colour.
        boolean isNightMode = AppCompatDelegate.getDefaultNightMode()
                == AppCompatDelegate.MODE_NIGHT_YES;

        int primaryColor = getResources().getColor(R.color.primary, requireContext().getTheme());
        int themeColor = isNightMode ? getResources().getColor(R.color.accent, requireContext().getTheme()) : primaryColor;

        // Minute selection is disabled, so only the hour is meant to be picked here.
        timePickerDialog.enableMinutes(false);
        timePickerDialog.setTitle(title);
        timePickerDialog.setThemeDark(isNightMode);
        timePickerDialog.setAccentColor(themeColor);

        if (!timePickerDialog.isVisible()) {
            timePickerDialog.showNow(getFragmentManager(), "");
        }
    }

    /**
     * The FROM_DATE and TO_DATE branches differ in which calendar and flag the callback writes.
     * Only year, month and day are set, so an hour already chosen through the time dialog is kept.
     */
    private void openDateRangePicker(String title, DateRangeSelector dateRangeSelector) {
        timePeriod = Period.RANGE;
        if(dateRangeSelector == DateRangeSelector.FROM_DATE) {
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance((dialog, year, monthOfYear, dayOfMonth) -> {
                if (fromCalendar == null) {
                    fromCalendar = getCalendarFromStartOfCurrentDay();
                }
                fromCalendar.set(Calendar.YEAR, year);
                fromCalendar.set(Calendar.MONTH, monthOfYear);
                fromCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                dialog.dismiss();
                hasSetFromDate = true;
                checkDateRangeFilledOut();
            }
            );

            boolean isNightMode = AppCompatDelegate.getDefaultNightMode()
                    == AppCompatDelegate.MODE_NIGHT_YES;

            int primaryColor = getResources().getColor(R.color.primary, requireContext().getTheme());
            int themeColor = isNightMode ? getResources().getColor(R.color.accent, requireContext().getTheme()) : primaryColor;

            datePickerDialog.setTitle(title);
            datePickerDialog.setThemeDark(isNightMode);
            datePickerDialog.setAccentColor(themeColor);


            if (!datePickerDialog.isVisible()) {
                datePickerDialog.showNow(getFragmentManager(), "");
            }

        }else {
            // Besides writing toCalendar, the to-date dialog is limited and highlighted using
            // fromCalendar.
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance((dialog, year, monthOfYear, dayOfMonth) -> {
                if (toCalendar == null) {
                    toCalendar = getCalendarFromStartOfCurrentDay();
                }
                toCalendar.set(Calendar.YEAR, year);
                toCalendar.set(Calendar.MONTH, monthOfYear);
                toCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                dialog.dismiss();
                hasSetToDate = true;
                checkDateRangeFilledOut();
            }
            );

            boolean isNightMode = AppCompatDelegate.getDefaultNightMode()
                    == AppCompatDelegate.MODE_NIGHT_YES;

            int primaryColor = getResources().getColor(R.color.primary, requireContext().getTheme());
            int themeColor = isNightMode ? getResources().getColor(R.color.accent, requireContext().getTheme()) : primaryColor;

            datePickerDialog.setTitle(title);
            datePickerDialog.setAccentColor(themeColor);
            datePickerDialog.setThemeDark(isNightMode);

            // When a start day other than today is set, days before fromCalendar become
            // unselectable and today is the last day offered.
            if(fromCalendar != null && !isToday(fromCalendar)) {
                DateRangeLimiter dr = new DateRangeLimiter() {

                    @Override
                    public Calendar getStartDate() {
                        return fromCalendar;
                    }

                    @Override
                    public Calendar getEndDate() {
                        return Calendar.getInstance();
                    }

                    // newDate keeps the current clock time, so fromCalendar's own day is in range
                    // only when fromCalendar's time of day is not after the current time.
                    @Override
                    public boolean isOutOfRange(int year, int month, int day) {
                        Calendar newDate = Calendar.getInstance();
                        newDate.set(Calendar.YEAR, year);
                        newDate.set(Calendar.MONTH, month);
                        newDate.set(Calendar.DAY_OF_MONTH, day);
                        return fromCalendar.after(newDate);
                    }

                    // Returns the input unchanged, so this limiter never moves a date.
                    @Override
                    public Calendar setToNearestDate(Calendar calendar) {
                        return calendar;
                    }

                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    // Nothing is written, so a parcelled copy of this limiter carries no state.
                    @Override
                    public void writeToParcel(Parcel dest, int flags) {

                    }
                };
                datePickerDialog.setDateRangeLimiter(dr);
            }

            // Highlights the chosen start day while the end day is picked.
            if(fromCalendar != null) {
                datePickerDialog.setHighlightedDays(new Calendar[]{fromCalendar});
            }

            if (!datePickerDialog.isVisible()) {
                datePickerDialog.showNow(getFragmentManager(), "");
            }
        }
    }

    /**
     * Clears both endpoints and all four flags together, so a new range always starts empty.
     */
    private void resetDateRangeFilledOutFlags() {
        toCalendar = null;
        fromCalendar = null;
        hasSetToDate = false;
        hasSetFromTime = false;
        hasSetFromDate = false;
        hasSetToTime = false;
    }

    /**
     * With all four parts set, the range is committed with position -1.
     */
    private void checkDateRangeFilledOut() {
        if(hasSetFromDate && hasSetFromTime && hasSetToDate && hasSetToTime) {
            onDateRangeSelected(-1, timePeriod);
        }
        // Runs after every dialog, complete or not, so the range page redraws with the partial
        // values.
        dayPickerView.getAdapter().notifyDataSetChanged();
    }



    /**
     * Each resume reshows the date layout, registers under fragmentDetail for back presses, and
     * builds or refreshes the child for the current position.
     */
    @Override
    public void onResume() {
        super.onResume();
        MainActivity mainActivity = (MainActivity) getActivity();
        showDateLayout();
        mainActivity.addFragmentBackListener(fragmentDetail, this);
        setFragment(position);
    }

    /**
     * Unregisters the listener added in onResume, so back presses reach this fragment only while
     * it is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        mainActivity.removeFragmentBackListener(fragmentDetail);
    }

    /**
     * Back first collapses an open selector and consumes the press. Otherwise the child stats
     * fragment may handle it. Returning false leaves the press to the activity.
     */
    @Override
    public boolean onBackPressed() {
        if (isCalendarOpen()) {
            closePicker();
            closeCalendar();

            return true;
        }

        StatsFragment statsFragment = (StatsFragment) getChildFragmentManager().findFragmentById(R.id.job_types_frame);
        boolean handled = statsFragment != null && statsFragment.backPressed();
        // If no one handles the press, the toolbar spacer is shown again.
        if (!handled) toolBarShiv.setVisibility(View.VISIBLE);

        return handled;

    }

    /**
     * position and havePosition are saved together, so onCreateView can tell whether the saved
     * index is usable.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(TIME_PERIOD, timePeriod);
        outState.putInt(POSITION, position);
        outState.putBoolean(HAVE_POSITION, havePosition);
    }

    /**
     * A new instance each call, so callers may change it.
     */
    @Override
    public Calendar getMaxDate() {
        return Calendar.getInstance();
    }

    /**
     * Returns a copy, because the listeners and positionToSelectedDays add to the result; handing
     * out firstJobDate itself would shift the minimum date.
     */
    @Override
    public Calendar getMinDate() {
        Calendar newCalendar;
        if (firstJobDate == null) {
            newCalendar = Calendar.getInstance();
        } else {
            newCalendar = (Calendar) firstJobDate.clone();
        }
        return newCalendar;
    }

    /**
     * Skipped after state has been saved. If the frame holds no child, one is built for
     * fragmentDetail; otherwise the existing child is repositioned. The last argument is true only
     * when position equals today's position, for example week 12 when today is 12 weeks after the
     * minimum.
     */
    public void setFragment(int position) {
        if (!UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())) {
            StatsFragment statsFragment = (StatsFragment) getChildFragmentManager().findFragmentById(R.id.job_types_frame);

            if(statsFragment == null) {    //fragment needs creating
                Fragment newFragment = null;

                switch (fragmentDetail) {

                    case MISSED_JOB_DETAIL:
                        newFragment = MissedJobsStatsFragment.newInstance(
                                timePeriod,
                                position,
                                (position == dateToPosition(getMaxDate(), timePeriod)));
                        break;

                    case EARNINGS_DETAIL:
                        newFragment = EarningsStatsFragment.newInstance(
                                timePeriod,
                                position,
                                (position == dateToPosition(getMaxDate(), timePeriod)));
                        break;

                    case AVERAGE_DETAIL:
                        newFragment = AverageStatsFragment.newInstance(
                                timePeriod,
                                position,
                                (position == dateToPosition(getMaxDate(), timePeriod)));
                        break;

                    case BUSY_PERIOD_DETAIL:
                        newFragment = BusyPeriodFragment.newInstance(
                                timePeriod,
                                position,
                                (position == dateToPosition(getMaxDate(), timePeriod)));
                        break;

                }


               MainApplication.log("last_UI_action", String.format("show %s", fragmentDetail));
               // commitAllowingStateLoss lets the add proceed even if state saving happens before
               // the commit runs.
               getChildFragmentManager().beginTransaction().add(R.id.job_types_frame, newFragment).commitAllowingStateLoss();
            }else {
                // Reuses the existing child rather than replacing it, passing this container along
                // with the new period and position.
                statsFragment.setPosition(
                        this,
                        timePeriod,
                        position,
                        (position == dateToPosition(getMaxDate(), timePeriod)));
            }
        }
    }

    /**
     * Called on every accepted selection before the posted setFragment runs.
     */
    public void clearFragment() {
        StatsFragment statsFragment = (StatsFragment) getChildFragmentManager().findFragmentById(R.id.job_types_frame);
        if(statsFragment != null) statsFragment.clear();
    }

    /**
     * Loading indicators and retry dialogs are delegated to the hosting activity.
     */
    public void startLoading(UUID id) {        mainActivity.startLoading(id);    }
    public UUID retryDialog(RalvirexMessenger.ResponseObject response) {        return mainActivity.retryDialog(response);    }
    public UUID retryDialog(WebAPIConnection.ResponseObject response) {        return mainActivity.retryDialog(response);    }
    /**
     * Give read access to the range state that the dialogs fill in.
     */
    public Calendar getFromCalendar() { return fromCalendar; }
    public Calendar getToCalendar() { return toCalendar; }
    public boolean hasFromTime() { return hasSetFromTime; }
    public boolean hasToTime() { return hasSetToTime; }


    @Override
    public void stopLoading(UUID id) {        mainActivity.stopLoading(id);    }

    /**
     * For RANGE both endpoints must be set and each must fall strictly between getMinDate() and
     * now; otherwise it returns with the selector still open, though position and timePeriod are
     * already overwritten. Other periods always commit.
     */
    @Override
    public void onDateRangeSelected(int position, Period timePeriod) {

        this.position = position;
        this.timePeriod = timePeriod;

        if(timePeriod == Period.RANGE) {
            if(fromCalendar != null && toCalendar != null) {
                if(fromCalendar.before(getMaxDate()) && toCalendar.before(getMaxDate())) {
                    if(fromCalendar.after(getMinDate()) && toCalendar.after(getMinDate())) {
                        titleView.setText(getPageTitle(position));
                        closePicker();
                        closeCalendar();
                        clearFragment();
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        } else {
            // Non-range selections close the selector first and set the title last; the range
            // branch sets the title first.
            closePicker();
            closeCalendar();
            clearFragment();
            titleView.setText(getPageTitle(position));
        }


        // Posting defers the child update until the current click or dialog callback has returned.
        Handler handler = new Handler(getActivity().getMainLooper());
        handler.post(() -> setFragment(position));
    }

    /**
     * Sends each range field to the matching dialog, titled with the localized from or to label.
     */
    @Override
    public void onDateRangeSelected(DateRangeSelector dateRangeSelector) {
        String to = getResources().getString(R.string.range_adapter_to);
        String from = getResources().getString(R.string.range_adapter_from);

        switch (dateRangeSelector) {
            case TO_DATE:
                openDateRangePicker(to, dateRangeSelector);
                break;
            case TO_TIME:
                openTimeRangePicker(to, dateRangeSelector);
                break;
            case FROM_DATE:
                openDateRangePicker(from, dateRangeSelector);
                break;
            case FROM_TIME:
                openTimeRangePicker(from, dateRangeSelector);
                break;
        }
    }

    /**
     * Midnight today, used when a range dialog writes to an endpoint that is still null.
     */
    private Calendar getCalendarFromStartOfCurrentDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Counts whole units from getMinDate() to calendar using UtilMethods. For RANGE it counts days
     * from fromCalendar to toCalendar, ignoring the calendar argument. Any other period gives 0.
     */
    @Override
    public int dateToPosition(Calendar calendar, Period timePeriod) {
        if (timePeriod == Period.MONTH) {
            return UtilMethods.monthsBetween(getMinDate(), calendar);
        } else if (timePeriod == Period.WEEK) {
            return UtilMethods.weeksBetween(getMinDate(), calendar);
        } else if (timePeriod == Period.DAY) {
            return UtilMethods.daysBetween(getMinDate(), calendar);
        } else if (timePeriod == Period.RANGE) {
            return UtilMethods.daysBetween(fromCalendar, toCalendar);
        }
        return 0;
    }

    /**
     * Turns a pager position into a first and last moment. Each fixed period starts at the period
     * containing the minimum date, moves forward by position units, and ends one millisecond
     * before the next unit. The result is then clamped to the minimum date and to now.
     */
    @Override
    public SelectedDays<CalendarDay> positionToSelectedDays(final int position, final Period timePeriod) {
        Calendar firstDate = null;
        Calendar lastDate = null;
        SelectedDays<CalendarDay> days = new SelectedDays<>();

        if (timePeriod == Period.MONTH) {
            firstDate = UtilMethods.getMonthPart(getMinDate());
            firstDate.add(Calendar.MONTH, position);
            lastDate = (Calendar) firstDate.clone();
            lastDate.add(Calendar.MONTH, 1);
            lastDate.add(Calendar.MILLISECOND, -1);
        } else if (timePeriod == Period.WEEK) {
            firstDate = UtilMethods.getWeekPart(getMinDate());
            firstDate.add(Calendar.WEEK_OF_YEAR, position);
            lastDate = (Calendar) firstDate.clone();
            lastDate.add(Calendar.WEEK_OF_YEAR, 1);
            lastDate.add(Calendar.MILLISECOND, -1);
        } else if (timePeriod != Period.RANGE) {
            firstDate = UtilMethods.getDayPart(getMinDate());
            firstDate.add(Calendar.DAY_OF_MONTH, position);
            lastDate = (Calendar) firstDate.clone();
            lastDate.add(Calendar.DAY_OF_MONTH, 1);
            lastDate.add(Calendar.MILLISECOND, -1);
        } else {
            // Both endpoints are returned in time order whatever order they were entered. With
            // only one endpoint set, only that side of the result is filled, and no clamping is
            // applied.
            if(fromCalendar != null && toCalendar != null) {
                firstDate = fromCalendar;
                lastDate = toCalendar;
                if (firstDate.before(lastDate)) {
                    days.setFirst(new CalendarDay(firstDate));
                    days.setLast(new CalendarDay(lastDate));
                }else {
                    days.setFirst(new CalendarDay(lastDate));
                    days.setLast(new CalendarDay(firstDate));
                }
                return days;
            }else if (fromCalendar != null){
                days.setFirst(new CalendarDay(fromCalendar));
            }else if (toCalendar != null){
                days.setLast(new CalendarDay(toCalendar));
            }
            return days;
        }

        // The first period can start before the first job date, and the newest one can end after
        // now; both are clamped.
        if (firstDate != null && firstDate.before(getMinDate())) {
            firstDate = getMinDate();
        }

        if (lastDate != null && lastDate.after(getMaxDate())) {
            lastDate = getMaxDate();
        }

        days.setFirst(new CalendarDay(firstDate));
        days.setLast(new CalendarDay(lastDate));

        return days;
    }

    /**
     * An adapter asking about a period other than the active one gets an empty selection, so only
     * the active mode shows a selection.
     */
    @Override
    public SelectedDays<CalendarDay> getSelectedDays(final Period timePeriod) {
        if (this.timePeriod == timePeriod) {
            return positionToSelectedDays(position, timePeriod);
        }
        return new SelectedDays<>();
    }

    /**
     * Tracks only the calendar panel; the radio row's state follows the same open and close calls.
     */
    public boolean isCalendarOpen() {
        return this.calendarOpen;
    }

    /**
     * Hides the pager panel; paired with closePicker by every caller in this class.
     */
    public void closeCalendar() {
        circularHideView(dayPickerContainer);
        calendarOpen = false;
    }

    /**
     * Restores the date button and collapses the period radio row.
     */
    public void closePicker() {
        dateButton.setVisibility(View.VISIBLE);
        circularHideView(radioPeriodContainer);
    }

    /**
     * The date button is hidden while the radio row is shown.
     */
    public void openPicker() {
        dateButton.setVisibility(View.INVISIBLE);
        circularRevealView(radioPeriodContainer);
    }

    /**
     * Reveals the pager panel and records it as open for the back and close handlers.
     */
    public void openCalendar() {
        circularRevealView(dayPickerContainer);
        calendarOpen = true;
    }

    /**
     * Also shrinks the date button and shows the sheath. The circle grows from the view's
     * top-right corner to the far bottom-left corner; a 300 by 400 pixel view gets radius
     * hypot(300, 400) = 500.
     */
    private void circularRevealView(View view) {
        dateButton.animate().scaleX(0.0f).scaleY(0.0f).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator());

        int cx = view.getWidth();
        int cy = 0;

        pickerViewSheath.setVisibility(View.VISIBLE);

        Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, (float) Math.hypot(cx, view.getHeight()));

        // The view must be visible before the reveal starts, or nothing is drawn.
        view.setVisibility(View.VISIBLE);
        anim.start();
    }

    /**
     * Runs the reveal in reverse, from full radius down to 0 at the top-right corner, and restores
     * the date button's scale.
     */
    private void circularHideView(final View view) {
        dateButton.animate().scaleX(1.0f).scaleY(1.0f).setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator());

        pickerViewSheath.setVisibility(View.GONE);

        int cx = view.getWidth();
        int cy = 0;

        Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, (float) Math.hypot(cx, view.getHeight()), 0);

        // The view becomes invisible only after the shrink ends, so it stays drawn throughout.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.INVISIBLE);
            }
        });

        anim.start();
    }

    /**
     * Slides the date bar up by its own height while fading it out, and shrinks the date button.
     */
    public void hideDateLayout() {
        if (dateLayoutVisible) {
            dateLayout.animate().translationY(-dateLayout.getHeight()).alpha(0.0f).setDuration(300).setInterpolator(new DecelerateInterpolator());
            dateButton.animate().scaleX(0.0f).scaleY(0.0f).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator());
            dateLayoutVisible = false;
        }
        // The toolbar spacer is shown even when the layout was already hidden.
        toolBarShiv.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes hideDateLayout and hides the toolbar spacer.
     */
    public void showDateLayout() {
        if (!dateLayoutVisible) {
            dateLayout.animate().translationY(0.0f).alpha(1.0f).setDuration(300).setInterpolator(new DecelerateInterpolator());
            dateButton.animate().scaleX(1.0f).scaleY(1.0f).setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator());
            dateLayoutVisible = true;
        }
        toolBarShiv.setVisibility(View.GONE);
    }

    /**
     * Compares year, month and day of month in each calendar's own fields, ignoring the time of
     * day.
     */
    private boolean isToday(Calendar dateToBeCompared){

        Calendar now = Calendar.getInstance();

        return dateToBeCompared.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && dateToBeCompared.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                && dateToBeCompared.get(Calendar.DATE) == now.get(Calendar.DATE);
    }

    /**
     * Builds the title from positionToSelectedDays for the active period; a week becomes start -
     * end in the short format. A range shows its earlier endpoint first, and an incomplete range
     * yields an empty string.
     */
    public String getPageTitle(int position) {
        String dateString = "";
        SelectedDays<CalendarDay> selectedDays = positionToSelectedDays(position, timePeriod);
        if (timePeriod == Period.MONTH) {
             dateString = MONTH_DATE_FORMAT.format(selectedDays.getFirst().getDateTime().getTime());
        } else if (timePeriod == Period.WEEK) {
            dateString = START_WEEK_DATE_FORMAT.format(selectedDays.getFirst().getDateTime().getTime())
                    + " - " + END_WEEK_DATE_FORMAT.format(selectedDays.getLast().getDateTime().getTime());
        } else if (timePeriod == Period.DAY) {
             dateString = DAY_DATE_FORMAT.format(selectedDays.getFirst().getDateTime().getTime());
        } else if (timePeriod == Period.RANGE) {
            if(fromCalendar != null && toCalendar != null) {
                if(fromCalendar.before(toCalendar)) {
                    dateString = START_WEEK_DATE_FORMAT.format(fromCalendar.getTime())
                            + " - " + END_WEEK_DATE_FORMAT.format(toCalendar.getTime());
                }else {
                    dateString = START_WEEK_DATE_FORMAT.format(toCalendar.getTime())
                            + " - " + END_WEEK_DATE_FORMAT.format(fromCalendar.getTime());
                }
            }
        }
        return dateString;
    }

    /**
     * Shown again by a hide or show transaction, where onResume does not run, so the date layout
     * is restored here.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) showDateLayout();
    }

    /**
     * Null before onCreateView has run.
     */
    @Override
    public View getRootView() {
        return rootView;
    }
}
