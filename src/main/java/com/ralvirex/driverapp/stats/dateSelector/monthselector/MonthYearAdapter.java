/*
 * Pages through years for picking one month, with one page per calendar year from the controller's
 * min date year onward. Each page is a SimpleYearView inside a ScrollView, set up with a map of
 * drawing parameters: the page's year, the selected month and year, and, for the year that matches
 * the adjusted min date, a first month. A month tap is turned into a Calendar, mapped to a
 * position by the controller and reported as a MONTH selection. notifyDataSetChanged then rebuilds
 * every page because getItemPosition returns POSITION_NONE, so the new selection is drawn.
 */
package com.ralvirex.driverapp.stats.dateSelector.monthselector;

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
import com.ralvirex.driverapp.stats.dateSelector.SimpleYearView;
import com.ralvirex.driverapp.util.UtilMethods;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class MonthYearAdapter extends PagerAdapter implements SimpleYearView.OnMonthClickListener {

    /**
     * Shared by all instances and used only to render the four-digit year of a page title.
     */
    private static final SimpleDateFormat YEAR_DATE_FORMAT = new SimpleDateFormat("yyyy", Locale.getDefault());

    private final Context mContext;
    private final PickerController mController;
    /**
     * Number of year pages, computed once in the constructor; later changes to the controller's
     * dates do not change it.
     */
    private int count;

    public MonthYearAdapter(Context context, PickerController pickerController) {
        mContext = context;
        mController = pickerController;

        // Adding one makes the span inclusive, so a result of 0 from yearsBetween still gives one
        // page.
        count = UtilMethods.yearsBetween(pickerController.getMinDate(), pickerController.getMaxDate()) + 1;

    }

    @Override
    public void onMonthClick(SimpleYearView view, int month) {

        // Only year, month and day are set, so the hour, minute and second stay those of the
        // moment of the click.
        Calendar calendarClicked = Calendar.getInstance();
        calendarClicked.set(view.getYear(), month, 1);
        int position = mController.dateToPosition(calendarClicked, Period.MONTH);
        mController.onDateRangeSelected(position, Period.MONTH);
        // The selection has changed, so every page is rebuilt and redraws its highlighted month.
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

        SimpleYearView view = new SimpleYearView(mContext);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));

        view.setClickable(true);
        view.setOnMonthClickListener(this);

        HashMap<String, Integer> drawingParams = new HashMap<>();

        // Positions count years up from the min date's year: position 0 is that year and position
        // 2 is two years later.
        int year = mController.getMinDate().get(Calendar.YEAR) + position;
        // -1 means nothing is selected and stays in place when the controller has no first
        // selected day.
        int selectedMonth = -1;
        int selectedYear = -1;

        SelectedDays<CalendarDay> selectedDays = mController.getSelectedDays(Period.MONTH);

        if (selectedDays != null && selectedDays.getFirst() != null) {
            selectedMonth = selectedDays.getFirst().getMonth();
            selectedYear = selectedDays.getFirst().getYear();
        }

        drawingParams.put("selected_year", selectedYear);
        drawingParams.put("selected_month", selectedMonth);

        drawingParams.put("year", year);

        Calendar minDateCalendar = mController.getMinDate();

        //do not show the months that are before the min month
        minDateCalendar.add(Calendar.MONTH, -1);

        // Only the page whose year equals the adjusted calendar's year gets a first month entry;
        // other years are drawn without one.
        if (minDateCalendar.get(Calendar.YEAR) == year) {
            drawingParams.put("view_params_first_month",
                    minDateCalendar.get(Calendar.MONTH));
        }
        view.setMonthParams(drawingParams);
        view.invalidate();
        listScrollView.addView(view);

        container.addView(listScrollView);

        return listScrollView;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        // Same year arithmetic as instantiateItem, so a title matches the page at that position.
        final Calendar minYearCalendar = mController.getMinDate();
        minYearCalendar.set(Calendar.YEAR, minYearCalendar.get(Calendar.YEAR) + position);

        return YEAR_DATE_FORMAT.format(minYearCalendar.getTime());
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
        // The page object returned by instantiateItem is the ScrollView itself.
        return view == object;
    }

}
