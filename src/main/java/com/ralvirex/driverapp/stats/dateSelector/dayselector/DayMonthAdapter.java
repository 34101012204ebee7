/*
 * Supplies the pages of a month-by-month day picker, one page for each month from the controller's
 * minimum date through its maximum date. Each page is a ScrollView holding a SimpleMonthView. That
 * view is configured with the page's month, the first selected Period.DAY day, and, on the minimum
 * date's page, the starting day of month. A tapped day is converted to a position by the
 * controller and passed to onDateRangeSelected. notifyDataSetChanged together with POSITION_NONE
 * then rebuilds the pages so the new selection is drawn.
 */
package com.ralvirex.driverapp.stats.dateSelector.dayselector;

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

public class DayMonthAdapter extends PagerAdapter implements SimpleMonthView.OnDayClickListener {

    private final Context mContext;
    private final PickerController mController;
    private final static SimpleDateFormat MONTH_YEAR_DATE_FORMAT = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
    /**
     * Page count, computed once at construction from the controller's range.
     */
    private int count;

    public DayMonthAdapter(Context mContext, PickerController mController) {

        super();
        this.mContext = mContext;
        this.mController = mController;

        count = UtilMethods.monthsBetween(mController.getMinDate(), mController.getMaxDate());
        // Both end months count as pages, so a monthsBetween result of 3 gives 4 pages.
        count++;

    }

    @Override
    public void onDayClick(SimpleMonthView view, int day) {

        // Only year, month and day come from the view; the time of day stays at the current time.
        Calendar temp = Calendar.getInstance();
        temp.set(view.getYear(), view.getMonth(), day);
        int position = mController.dateToPosition(temp, Period.DAY);
        mController.onDateRangeSelected(position, Period.DAY);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Build a scrollable page holding one month
        ScrollView monthScroll = new ScrollView(mContext);
        monthScroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        SimpleMonthView view = new SimpleMonthView(mContext);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        view.setClickable(true);
        view.setOnDayClickListener(this);

        HashMap<String, Integer> drawingParams = new HashMap<>();
        Calendar min = mController.getMinDate();
        Calendar temp = mController.getMinDate();
        // The page month is the minimum date's month shifted by position, e.g. a minimum in March
        // at position 2 gives May; Calendar.add carries across year ends.
        temp.add(Calendar.MONTH, position);
        int currentMonth = temp.get(Calendar.MONTH);
        int currentYear = temp.get(Calendar.YEAR);


        int selectedDay = -1;
        int selectedMonth = -1;
        int selectedYear = -1;
        // Only the first selected day is passed, and the range-end keys are always -1, so each
        // page shows a single-day selection. All three begin keys stay -1 when nothing is
        // selected.
        SelectedDays<CalendarDay> selectedDates = mController.getSelectedDays(Period.DAY);
        if (selectedDates != null && selectedDates.getFirst() != null) {
            selectedDay = selectedDates.getFirst().getDay();
            selectedMonth = selectedDates.getFirst().getMonth();
            selectedYear = selectedDates.getFirst().getYear();
        }

        drawingParams.put("selected_begin_year", selectedYear);
        drawingParams.put("selected_begin_month", selectedMonth);
        drawingParams.put("selected_begin_day", selectedDay);

        drawingParams.put("selected_last_year", -1);
        drawingParams.put("selected_last_month", -1);
        drawingParams.put("selected_last_day", -1);

        drawingParams.put("year", currentYear);
        drawingParams.put("month", currentMonth);

        // Only the page containing the minimum date receives that date's day of month as
        // first_day.
        if (min.get(Calendar.MONTH) == currentMonth && min.get(Calendar.YEAR) == currentYear) {
            drawingParams.put("first_day", min.get(Calendar.DAY_OF_MONTH));
        }

        view.setMonthParams(drawingParams);

        view.invalidate();
        monthScroll.addView(view);
        container.addView(monthScroll);
        // The ScrollView is the page object that isViewFromObject matches and destroyItem removes
        // from the container.
        return monthScroll;

    }

    @Override
    public CharSequence getPageTitle(int position) {

        Calendar pageMonth = mController.getMinDate();
        pageMonth.add(Calendar.MONTH, position);

        // Formats the standalone month name followed by the year in the default locale.
        return MONTH_YEAR_DATE_FORMAT.format(pageMonth.getTime());
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is reported as changed, so after notifyDataSetChanged the pager destroys and
        // re-creates them all, which is how a new day selection reaches every visible page.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

}
