/*
 * Shows one month as a grid of seven columns. setMonthParams reads the year, month, optional first
 * day and selected range from a params map, and also stores the map as the view's tag. onMeasure
 * sizes the view to the rows the month needs, and onDraw walks the days left to right, wrapping
 * each week. Dates are compared as year*10000 + month*100 + day keys, so range and "after today"
 * checks are plain number comparisons. Taps map back to a day through the same column and row
 * math.
 */
package com.ralvirex.driverapp.stats.dateSelector;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ralvirex.driverapp.R;

import java.security.InvalidParameterException;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Draws the days of one month as a week grid. Days from the selected begin day to the selected last
 * day are marked; days after today and before first_day are muted and can't be tapped. A tap on an
 * allowed day reports its day of month to the listener.
 */
public class SimpleMonthView extends View {

    /**
     * Keys of the map passed to setMonthParams; year and month are required, the others optional.
     */
    public static final String VIEW_PARAMS_YEAR = "year";
    public static final String VIEW_PARAMS_MONTH = "month";
    public static final String VIEW_PARAMS_FIRST_DAY = "first_day";
    public static final String VIEW_PARAMS_SELECTED_BEGIN_YEAR = "selected_begin_year";
    public static final String VIEW_PARAMS_SELECTED_BEGIN_MONTH = "selected_begin_month";
    public static final String VIEW_PARAMS_SELECTED_BEGIN_DAY = "selected_begin_day";
    public static final String VIEW_PARAMS_SELECTED_LAST_YEAR = "selected_last_year";
    public static final String VIEW_PARAMS_SELECTED_LAST_MONTH = "selected_last_month";
    public static final String VIEW_PARAMS_SELECTED_LAST_DAY = "selected_last_day";

    private static final int NUM_DAYS = 7;

    private final Paint dayPaint = new Paint();
    private final Paint selectedPaint = new Paint();
    private final int normalColor;
    private final int mutedColor;
    private final int selectedTextColor;
    private final int selectedRadius;
    private final int textSize;
    private final int rowHeight;
    /**
     * Read once when the view is made, so the muted and bold days stay fixed for the life of the
     * view.
     */
    private final Calendar today = Calendar.getInstance();

    private int year;
    private int month;
    /**
     * -1 means unset: no lower limit on tappable days, and no selection bound.
     */
    private int firstDay = -1;
    private long selectedBegin = -1;
    private long selectedLast = -1;
    private int width;
    private OnDayClickListener onDayClickListener;

    public SimpleMonthView(Context context) {
        super(context);
        Resources res = context.getResources();
        normalColor = ContextCompat.getColor(context, R.color.normal_day);
        mutedColor = ContextCompat.getColor(context, R.color.future_day);
        selectedTextColor = ContextCompat.getColor(context, R.color.selected_day_text);
        selectedRadius = res.getDimensionPixelOffset(R.dimen.selected_day_radius);
        textSize = res.getDimensionPixelSize(R.dimen.text_size_day);
        rowHeight = res.getDimensionPixelOffset(R.dimen.calendar_month_row_height);

        dayPaint.setAntiAlias(true);
        dayPaint.setTextSize(textSize);
        dayPaint.setTextAlign(Paint.Align.CENTER);
        selectedPaint.setAntiAlias(true);
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(ContextCompat.getColor(context, R.color.select));
    }

    /**
     * Throws InvalidParameterException if month or year is missing; a missing or negative part of
     * a selected day turns that bound into -1. requestLayout is needed because a new month can
     * need a different number of rows.
     */
    public void setMonthParams(HashMap<String, Integer> params) {
        if (!params.containsKey(VIEW_PARAMS_MONTH) || !params.containsKey(VIEW_PARAMS_YEAR)) {
            throw new InvalidParameterException("You must specify month and year for this view");
        }
        setTag(params);
        year = params.get(VIEW_PARAMS_YEAR);
        month = params.get(VIEW_PARAMS_MONTH);
        firstDay = params.containsKey(VIEW_PARAMS_FIRST_DAY) ? params.get(VIEW_PARAMS_FIRST_DAY) : -1;
        selectedBegin = dayKey(params, VIEW_PARAMS_SELECTED_BEGIN_YEAR, VIEW_PARAMS_SELECTED_BEGIN_MONTH, VIEW_PARAMS_SELECTED_BEGIN_DAY);
        selectedLast = dayKey(params, VIEW_PARAMS_SELECTED_LAST_YEAR, VIEW_PARAMS_SELECTED_LAST_MONTH, VIEW_PARAMS_SELECTED_LAST_DAY);
        requestLayout();
    }

    public void setOnDayClickListener(OnDayClickListener listener) {
        this.onDayClickListener = listener;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    /** yyyymmdd as one number, -1 when any part is missing or -1. */
    private static long dayKey(HashMap<String, Integer> params, String y, String m, String d) {
        // Month is the 0-based Calendar month, as elsewhere in this view: year 2024, month 2, day
        // 5 gives 20240205. Keys sort like dates because month and day stay below 100.
        Integer year = params.get(y), month = params.get(m), day = params.get(d);
        if (year == null || month == null || day == null || year < 0 || month < 0 || day < 0) {
            return -1;
        }
        return year * 10000L + month * 100L + day;
    }

    private long key(int day) {
        return year * 10000L + month * 100L + day;
    }

    private int daysInMonth() {
        // clear() drops the current time so only year, month and day 1 are set; getActualMaximum
        // then gives 28 to 31.
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, 1);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** Column of the month's first day, counted from the locale's first day of the week. */
    private int firstColumn() {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, 1);
        // Adding NUM_DAYS keeps the result non-negative: a month starting on Wednesday (4) with
        // Sunday (1) first gives 3; a month starting on Sunday (1) with Monday (2) first gives
        // (1-2+7)%7 = 6.
        return (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + NUM_DAYS) % NUM_DAYS;
    }

    private int rows() {
        // Ceiling division of the cells used: first column 6 with 31 days gives (6+31+6)/7 = 6
        // rows.
        return (firstColumn() + daysInMonth() + NUM_DAYS - 1) / NUM_DAYS;
    }

    private boolean isEnabled(int day) {
        // Built the same way as key(), so any day later than today is disabled; firstDay is
        // compared only as a day of this month.
        long todayKey = today.get(Calendar.YEAR) * 10000L + today.get(Calendar.MONTH) * 100L + today.get(Calendar.DAY_OF_MONTH);
        if (key(day) > todayKey) return false;
        return firstDay < 0 || day >= firstDay;
    }

    private boolean isSelected(int day) {
        long k = key(day);
        if (selectedBegin < 0) return false;
        // With just a begin day only that day is marked; otherwise the range is inclusive at both
        // ends.
        if (selectedLast < 0) return k == selectedBegin;
        return k >= selectedBegin && k <= selectedLast;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float colWidth = width / (float) NUM_DAYS;
        int column = firstColumn();
        // Text baseline of the first row: rowHeight 60 and textSize 20 give 40; the selection
        // circle is drawn a third of the text size higher so it sits over the digits.
        int y = (rowHeight + textSize) / 2;
        for (int day = 1; day <= daysInMonth(); day++) {
            float x = colWidth * column + colWidth / 2;
            if (isSelected(day)) {
                canvas.drawCircle(x, y - textSize / 3f, selectedRadius, selectedPaint);
                dayPaint.setColor(selectedTextColor);
            } else {
                dayPaint.setColor(isEnabled(day) ? normalColor : mutedColor);
            }
            dayPaint.setTypeface(isToday(day) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            canvas.drawText(String.valueOf(day), x, y, dayPaint);
            // Past the seventh column, wrap to the next row.
            if (++column == NUM_DAYS) {
                column = 0;
                y += rowHeight;
            }
        }
    }

    private boolean isToday(int day) {
        return year == today.get(Calendar.YEAR) && month == today.get(Calendar.MONTH) && day == today.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is one rowHeight per week row plus selectedRadius below the last row.
        setMeasuredDimension(width, rowHeight * rows() + selectedRadius);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Keeps the width used by onDraw and getDayFromLocation in step with size changes outside
        // onMeasure.
        width = w;
    }

    /**
     * The day under the point, or null outside the month's days or on a day that can't be picked.
     */
    public Integer getDayFromLocation(float x, float y) {
        if (width <= 0 || x < 0 || x > width || y < 0) return null;
        // Example: width 700 gives 100-pixel columns, so x 250 is column 2; with rowHeight 60, y
        // 130 is row 2; if the month starts in column 3, the day is 2*7+2-3+1 = 14. Cells before
        // day 1 or after the last day fall outside 1..daysInMonth and give null.
        int column = (int) (x / (width / (float) NUM_DAYS));
        int row = (int) (y / rowHeight);
        int day = row * NUM_DAYS + column - firstColumn() + 1;
        if (day < 1 || day > daysInMonth() || !isEnabled(day)) return null;
        return day;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP picks a day; returning true for every event keeps the gesture coming to
        // this view so the UP arrives.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Integer day = getDayFromLocation(event.getX(), event.getY());
            if (day != null && onDayClickListener != null) {
                onDayClickListener.onDayClick(this, day);
            }
        }
        return true;
    }

    public interface OnDayClickListener {
        void onDayClick(SimpleMonthView view, int day);
    }
}
