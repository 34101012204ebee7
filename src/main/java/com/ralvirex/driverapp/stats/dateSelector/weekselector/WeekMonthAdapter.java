/*
 * Pages through months for picking a week, with one page per month from the controller's min date
 * through its max date. Each page is a SimpleMonthView inside a ScrollView, set up with a map
 * holding the page's month and year, the day, month and year of the first and last selected WEEK
 * days, and, on the min date's month, the min date's day. A day tap becomes a Calendar that the
 * controller turns into a week position and records. notifyDataSetChanged together with
 * POSITION_NONE then rebuilds the pages so the highlighted range follows the new selection.
 */
package com.ralvirex.driverapp.stats.dateSelector.weekselector;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ScrollView;

import androidx.viewpager.widget.PagerAdapter;

import com.ralvirex.driverapp.data.Period;
import com.ralvirex.driverapp.stats.dateSelector.CalendarDay;
import com.ralvirex.driverapp.stats.dateSelector.PickerController;
import com.ralvirex.driverapp.stats.dateSelector.SelectedDays;
import com.ralvirex.driverapp.stats.dateSelector.SimpleMonthView;
import com.ralvirex.driverapp.util.UtilMethods;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class WeekMonthAdapter extends PagerAdapter implements SimpleMonthView.OnDayClickListener {

    /**
     * Gives titles made of the standalone month name followed by the four-digit year.
     */
    private static final SimpleDateFormat MONTH_YEAR_DATE_FORMAT =
            new SimpleDateFormat("LLLL yyyy", Locale.getDefault());

    private final Context mContext;
    private final PickerController mController;
    /**
     * Number of month pages, fixed in the constructor.
     */
    private int count;

    public WeekMonthAdapter(Context context, PickerController pickerController) {
        mContext = context;
        mController = pickerController;

        // Adding one makes the month span inclusive, so a result of 0 from monthsBetween still
        // gives one page.
        count = UtilMethods.monthsBetween(pickerController.getMinDate(), pickerController.getMaxDate()) + 1;
    }


    @Override
    public void onDayClick(SimpleMonthView view, int day) {

        Calendar calendarClicked = Calendar.getInstance();
        // The tapped day lies in the page's own month, and the time of day is the moment of the
        // click.
        calendarClicked.set(view.getYear(), view.getMonth(), day);

        int position = mController.dateToPosition(calendarClicked, Period.WEEK);

        mController.onDateRangeSelected(position, Period.WEEK);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        ScrollView listScrollView = new ScrollView(mContext);
        listScrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        SimpleMonthView view = new SimpleMonthView(mContext);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));

        view.setClickable(true);
        view.setOnDayClickListener(this);

        HashMap<String, Integer> drawingParams = new HashMap<>();

        // Fetched separately from startCalendar; it is read only as the min date in the first_day
        // check below.
        Calendar firstMonthToDraw = mController.getMinDate();

        Calendar startCalendar = mController.getMinDate();
        // Position 0 is the min date's month; with a min date in March, position 2 gives May, and
        // Calendar.add carries past December into the next year.
        startCalendar.add(Calendar.MONTH, position);

        int month = startCalendar.get(Calendar.MONTH);
        int year = startCalendar.get(Calendar.YEAR);

        // -1 marks a range end that is not selected, so the view gets a value for each key either
        // way.
        int first_year = -1, last_year = -1;
        int first_month = -1, last_month = -1;
        int first_day = -1, last_day = -1;

        SelectedDays<CalendarDay> selectedDays = mController.getSelectedDays(Period.WEEK);

        if (selectedDays.getFirst() != null) {
            first_day = selectedDays.getFirst().getDay();
            first_month = selectedDays.getFirst().getMonth();
            first_year = selectedDays.getFirst().getYear();
        }
        if (selectedDays.getLast() != null) {
            Calendar lastCalendar = selectedDays.getLast().getDateTime();
            last_day = lastCalendar.get(Calendar.DAY_OF_MONTH);
            last_month = lastCalendar.get(Calendar.MONTH);
            last_year = lastCalendar.get(Calendar.YEAR);
        }


        drawingParams.put("selected_begin_year", first_year);
        drawingParams.put("selected_last_year", last_year);
        drawingParams.put("selected_begin_month", first_month);
        drawingParams.put("selected_last_month", last_month);
        drawingParams.put("selected_begin_day", first_day);
        drawingParams.put("selected_last_day", last_day);

        drawingParams.put("year", year);

        drawingParams.put("month", month);

        // Only the page showing the min date's own month and year gets first_day, set to the min
        // date's day of the month.
        if (firstMonthToDraw.get(Calendar.MONTH) == month &&
                firstMonthToDraw.get(Calendar.YEAR) == year) {
            drawingParams.put("first_day", firstMonthToDraw.get(Calendar.DAY_OF_MONTH));
        }

        view.setMonthParams(drawingParams);
        view.invalidate();
        listScrollView.addView(view);

        container.addView(listScrollView);

        return listScrollView;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Same month offset as instantiateItem, so each title names the month drawn on that page.
        final Calendar minMonthCalendar = mController.getMinDate();
        minMonthCalendar.add(Calendar.MONTH, position);

        return MONTH_YEAR_DATE_FORMAT.format(minMonthCalendar.getTime());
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
