/*
 * Shows a single page with four read-only fields for the start and end of a custom range, plus an
 * error label. Tapping a field only tells the controller which DateRangeSelector value was chosen.
 * The field texts come from the controller's from and to calendars, and times are shown as whole
 * hours in 24-hour or 12-hour form depending on the device setting. The error label checks the
 * selected RANGE days against the controller's max and min dates. The page is rebuilt on notify
 * because getItemPosition returns POSITION_NONE.
 */
package com.ralvirex.driverapp.stats.dateSelector.rangeselector;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.data.Period;
import com.ralvirex.driverapp.stats.dateSelector.CalendarDay;
import com.ralvirex.driverapp.stats.dateSelector.PickerController;
import com.ralvirex.driverapp.stats.dateSelector.SelectedDays;
import com.ralvirex.driverapp.stats.fragment.StatsFragmentContainer;

import java.util.Calendar;

public class RangeAdapter extends PagerAdapter {

    /**
     * Suffix placed after the hour, so minutes always show as zero; in 24-hour mode hour 9 becomes
     * "09:00 ".
     */
    private final String minutes = ":00 ";

    private final PickerController mController;

    public RangeAdapter(PickerController pickerController) {
        mController = pickerController;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View view = LayoutInflater
                .from(container.getContext())
                .inflate(R.layout.range_adapter, container, false);

        SelectedDays<CalendarDay> selectedDays =
                mController.getSelectedDays(Period.RANGE);

        EditText dateFromEditText = view.findViewById(R.id.date_range_date_from);
        EditText timeFromEditText = view.findViewById(R.id.date_range_time_from);
        EditText dateToEditText = view.findViewById(R.id.date_range_date_to);
        EditText timeToEditText = view.findViewById(R.id.date_range_time_to);

        TextView dateInvalid = view.findViewById(R.id.date_range_time_error);

        // With focus and input type cleared the keyboard does not open, and a tap goes only to the
        // click listener below.
        dateFromEditText.setFocusable(false);
        dateFromEditText.setInputType(0);
        timeFromEditText.setFocusable(false);
        timeFromEditText.setInputType(0);
        dateToEditText.setFocusable(false);
        dateToEditText.setInputType(0);
        timeToEditText.setFocusable(false);
        timeToEditText.setInputType(0);

        dateFromEditText.setOnClickListener(v -> mController.onDateRangeSelected(DateRangeSelector.FROM_DATE));
        timeFromEditText.setOnClickListener(v -> mController.onDateRangeSelected(DateRangeSelector.FROM_TIME));
        dateToEditText.setOnClickListener(v -> mController.onDateRangeSelected(DateRangeSelector.TO_DATE));
        timeToEditText.setOnClickListener(v -> mController.onDateRangeSelected(DateRangeSelector.TO_TIME));

        // The date text needs only a from calendar, while the time text also needs hasFromTime;
        // otherwise the time field keeps its layout content.
        if (mController.getFromCalendar() != null) {
            dateFromEditText.setText(StatsFragmentContainer.START_WEEK_DATE_FORMAT.format(mController.getFromCalendar().getTime()));

            if (mController.hasFromTime()) {

                String fromTime;

                if (DateFormat.is24HourFormat(timeFromEditText.getContext())) {

                    // Zero-padded to two digits, then followed by the ":00 " suffix.
                    String formattedHour = formattedTime(mController.getFromCalendar().get(Calendar.HOUR_OF_DAY));
                    fromTime = String.format("%s", formattedHour + minutes);
                } else {
                    // In 12-hour mode, hours are shown from 1 to 12, and hours of 12 and above get the pm label.
                    // Hour 15 gives "3:00 " followed by the pm text.
                    int hour24h = mController.getFromCalendar().get(Calendar.HOUR_OF_DAY);

                    if (hour24h >= 12) {
                        fromTime = String.format("%s", ((hour24h + 11) % 12 + 1) + minutes + dateToEditText.getContext().getString(R.string.time_pm));
                    } else {
                        fromTime = String.format("%s", ((hour24h + 11) % 12 + 1) + minutes + dateToEditText.getContext().getString(R.string.time_am));
                    }
                }
                timeFromEditText.setText(fromTime);
            }
        }

        if (mController.getToCalendar() != null) {

            dateToEditText.setText(StatsFragmentContainer.END_WEEK_DATE_FORMAT.format(mController.getToCalendar().getTime()));

            if (mController.hasToTime()) {

                String toTime;
                if (DateFormat.is24HourFormat(dateToEditText.getContext())) {
                    String formattedHour = formattedTime(mController.getToCalendar().get(Calendar.HOUR_OF_DAY));
                    toTime = String.format("%s", formattedHour + minutes);
                } else {

                    // Uses the same 1 to 12 mapping as the start time: hour 0 gives (0 + 11) % 12
                    // + 1 = 12 with the am label, and hour 12 gives 12 with the pm label.
                    int hour24h = mController.getToCalendar().get(Calendar.HOUR_OF_DAY);

                    if (hour24h >= 12) {
                        toTime = String.format("%s", ((hour24h + 11) % 12 + 1) + minutes + dateToEditText.getContext().getString(R.string.time_pm));
                    } else {
                        toTime = String.format("%s", ((hour24h + 11) % 12 + 1) + minutes + dateToEditText.getContext().getString(R.string.time_am));
                    }

                }
                timeToEditText.setText(toTime);
            }
        }

        // The future check runs first, so a range with one end past the max date and the other
        // before the min date shows the future message.
        if (isDateInFuture(selectedDays.getFirst()) || isDateInFuture(selectedDays.getLast())) {
            dateInvalid.setVisibility(View.VISIBLE);
            dateInvalid.setText(R.string.range_adapter_error);
        } else if (isDateTooOld(selectedDays.getFirst()) || isDateTooOld(selectedDays.getLast())) {
            dateInvalid.setVisibility(View.VISIBLE);
            // The message is filled with the job history days from the driver settings, cast to
            // int.
            dateInvalid.setText(dateInvalid.getContext().getString(R.string.range_adapter_recent_error, (int) ApiConfiguration.getDriverSettings().getJobHistoryDays()));
        } else {
            dateInvalid.setVisibility(View.GONE);
        }

        container.addView(view);

        return view;
    }

    /**
     * A null end counts as not in the future, so a range with only one end chosen raises no error
     * for the missing end.
     */
    private boolean isDateInFuture(CalendarDay selectedDate) {

        if (selectedDate == null) {
            return false;
        }

        // Compares the full date-time with the max date; a value equal to the max date is not
        // after it.
        return selectedDate.getDateTime().after(mController.getMaxDate());
    }

    private boolean isDateTooOld(CalendarDay selectedDate) {

        if (selectedDate == null) {
            return false;
        }

        // A null end counts as not too old; otherwise the date-time must fall strictly before the
        // min date.
        return selectedDate.getDateTime().before(mController.getMinDate());
    }

    /**
     * Pads hours below 10 with a leading zero: 7 gives "07" and 13 gives "13".
     */
    private String formattedTime(int hour24h) {
        String formattedHour;

        if (hour24h < 10) {
            formattedHour = "0" + hour24h;
        } else {
            formattedHour = String.valueOf(hour24h);
        }

        return formattedHour;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        // There is only one page, so it gets an empty title.
        return "";
    }

    /**
     * Always returns POSITION_NONE so the pages are recreated
     * when the user changes the selected period.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
