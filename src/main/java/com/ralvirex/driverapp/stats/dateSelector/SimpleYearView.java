/*
 * Draws a year as a grid of twelve localized month names, three per row, and reports which month
 * the user taps. setMonthParams supplies the year, the selected month and year, an optional row
 * height and an optional first month. It also recomputes whether the current calendar month falls
 * in that year. onMeasure and onSizeChanged store the width that both drawMonthText and
 * getMonthFromLocation use to place columns, so drawing and hit testing share one geometry. Months
 * after the current month, and months up to and including the first month, are drawn in the future
 * color and ignore taps.
 */
package com.ralvirex.driverapp.stats.dateSelector;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ralvirex.driverapp.R;

import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class SimpleYearView extends View {

    /**
     * Keys read by setMonthParams. Only VIEW_PARAMS_YEAR is mandatory. VIEW_PARAMS_FIRST_MONTH is
     * cleared when absent, while the other keys keep their previous values.
     */
    public static final String VIEW_PARAMS_HEIGHT = "height";
    public static final String VIEW_PARAMS_SELECTED_MONTH = "selected_month";
    public static final String VIEW_PARAMS_SELECTED_YEAR = "selected_year";
    public static final String VIEW_PARAMS_FIRST_MONTH = "view_params_first_month";
    public static final String VIEW_PARAMS_YEAR = "year";

    /**
     * Standalone month-name pattern in the default locale, shared by every instance.
     */
    private static final SimpleDateFormat MONTH_DATE_FORMAT = new SimpleDateFormat("LLLL", Locale.getDefault());
    private static final int SELECTED_CIRCLE_ALPHA = 128;
    protected static int DEFAULT_HEIGHT = 32;
    protected static int DEFAULT_WIDTH = 32;
    /**
     * Static but reassigned from resources by each constructor, so all instances share the value
     * loaded last.
     */
    protected static int MINI_MONTH_TEXT_SIZE;
    protected static int MONTH_SELECTED_CIRCLE_SIZE;
    protected static int MONTH_SEPARATOR_WIDTH = 1;
    protected static int MIN_HEIGHT = 10;
    protected Paint mMonthTextPaint;
    protected Paint mSelectedCirclePaint;
    protected int mCurrentMonthTextColor;
    protected int mMonthTextColor;
    protected int mFutureMonthTextColor;
    protected int mSelectedMonthColor;
    protected int mMonthTitleBGColor;
    protected int mYear;
    protected int mPadding = 0;
    /**
     * True when the current calendar month lies in mYear; mToday then holds its 0-based index,
     * otherwise -1.
     */
    protected boolean mHasToday = false;
    protected int mSelectedMonth = -1;
    protected int mSelectedYear = -1;
    protected int mToday = -1;
    protected int mRowHeight = DEFAULT_HEIGHT;
    protected int mColWidth = DEFAULT_WIDTH;
    private final Typeface zonaBold;
    private final Typeface zonaLight;
    private OnMonthClickListener mOnMonthClickListener;
    private int mNumCols = 3;
    /**
     * Captured once at construction, so setMonthParams compares months against this instant rather
     * than the time of each call.
     */
    private final Calendar today;
    private boolean mHasFirst;
    /**
     * 0-based month index that only counts while mHasFirst is true. Months at or before it are
     * drawn as unavailable and rejected on touch.
     */
    private int firstMonth = -1;
    private final int MONTH_SELECTED_SIZE;
    protected Boolean mDrawRect;
    /**
     * Pixel width written by onMeasure and onSizeChanged, and read when laying out columns and
     * mapping touches.
     */
    private int mWidth;

    public SimpleYearView(Context mContext) {

        super(mContext);

        Resources res = mContext.getResources();

        int colorCurrent = ContextCompat.getColor(mContext, R.color.normal_day);
        int colorFutureMonth = ContextCompat.getColor(mContext, R.color.future_day);

        zonaBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/zona_pro_bold.ttf");
        zonaLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/zona_pro_light.ttf");
        today = Calendar.getInstance();
        mCurrentMonthTextColor = colorCurrent;
        mMonthTextColor = colorCurrent;
        mFutureMonthTextColor = colorFutureMonth;
        mSelectedMonthColor = ContextCompat.getColor(mContext, R.color.select);
        mMonthTitleBGColor = ContextCompat.getColor(mContext, R.color.selected_day_text);
        MONTH_SELECTED_SIZE = res.getDimensionPixelOffset(R.dimen.selected_day_radius);
        mDrawRect = true;

        // Set before initView, because the text paint built there takes its size from this value.
        MINI_MONTH_TEXT_SIZE = res.getDimensionPixelSize(R.dimen.text_size_day);
        MONTH_SELECTED_CIRCLE_SIZE = res.getDimensionPixelOffset(R.dimen.selected_day_radius);
        mRowHeight = res.getDimensionPixelOffset(R.dimen.calendar_month_row_height);
        initView();

    }

    private String getMonthString(int month) {
        final Calendar cal = Calendar.getInstance();
        // Avoid rolling over into the next month on days the target month lacks
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, month);
        return MONTH_DATE_FORMAT.format(cal.getTime());
    }

    private void onMonthClick(int month) {

        if (mOnMonthClickListener != null) {
            mOnMonthClickListener.onMonthClick(this, month);
        }
    }

    private boolean sameMonth(int month, Calendar today) {
        return (mYear == today.get(Calendar.YEAR) && month == today.get(Calendar.MONTH));
    }

    protected void drawMonthText(Canvas canvas) {

        // Baseline of the first row, which roughly centers the text vertically. With a 40 px row
        // and 14 px text it is (40 + 14) / 2 - 1 = 26.
        int y = (mRowHeight + MINI_MONTH_TEXT_SIZE) / 2 - MONTH_SEPARATOR_WIDTH;
        // Half a column's width, so (2 * j + 1) * dayWidthHalf is the center of column j. A 300 px
        // width with no padding gives 50, with centers at 50, 150 and 250.
        int dayWidthHalf = (mWidth - mPadding * 2) / (mNumCols * 2);
        int j = 0;

        for (int month = 0; month <= 11; month++) {
            int x = (2 * j + 1) * dayWidthHalf + mPadding;

            if (month == mSelectedMonth && mSelectedYear == mYear) {

                // The highlight is sized from the rendered month name, so it widens for longer
                // names.
                float textSizeHalf = mMonthTextPaint.measureText(getMonthString(month)) / 2;

                // The rectangle extends half the selected size beyond the text on each side, a
                // quarter of it above the text top and half of it below the baseline.
                RectF monthRect = new RectF(x - textSizeHalf - MONTH_SELECTED_SIZE / 2, y - MINI_MONTH_TEXT_SIZE - MONTH_SELECTED_SIZE / 4, x + textSizeHalf + MONTH_SELECTED_SIZE / 2, y + MONTH_SELECTED_SIZE / 2);

                canvas.drawRoundRect(monthRect, 10, 10, mSelectedCirclePaint);

            }
            // Branch order matters: the current month wins over the future and first-month checks,
            // and only the current month gets the bold face.
            if (mHasToday && mToday == month) {
                mMonthTextPaint.setColor(mCurrentMonthTextColor);
                mMonthTextPaint.setTypeface(zonaBold);
            } else if (mHasToday && mToday < month) {
                mMonthTextPaint.setColor(mFutureMonthTextColor);
                mMonthTextPaint.setTypeface(zonaLight);
            } else if (mHasFirst && firstMonth >= month) {
                mMonthTextPaint.setColor(mFutureMonthTextColor);
                mMonthTextPaint.setTypeface(zonaLight);
            } else {
                mMonthTextPaint.setColor(mMonthTextColor);
                mMonthTextPaint.setTypeface(zonaLight);
            }

            // Applied after the state colors, so a selected month always uses the selected text
            // color but keeps the typeface chosen above.
            if (month == mSelectedMonth && mSelectedYear == mYear) {
                mMonthTextPaint.setColor(mMonthTitleBGColor);
            }

            canvas.drawText(getMonthString(month), x, y, mMonthTextPaint);
            j++;
            // After mNumCols names the column index wraps and the baseline moves down one row
            // height.
            if (j == mNumCols) {
                j = 0;
                y += mRowHeight;
            }
        }
    }

    /**
     * Maps a touch point to a 0-based month. It returns null when the point lies in the horizontal
     * padding, falls beyond the twelfth cell, or lands on a month after the current one in this
     * year or at or before the first month.
     */
    public Integer getMonthFromLocation(float x, float y) {

        int padding = mPadding;
        if ((x < padding) || (x > mWidth - mPadding)) {
            return null;
        }

        // Example: with a 300 px width, 100 px rows and no padding, a touch at (250, 150) gives
        // row 1, column 2 and month 5, the sixth month.
        int row = (int) y / mRowHeight;
        int column = (int) (x - padding) / (mWidth / 3);
        int month = row * 3 + column;

        // Additionally check with future month selection
        if (month <= 11 && month >= 0) {
            if (mHasToday && mToday < month) {
                return null;
            }
            if (mHasFirst && firstMonth >= month) {
                return null;
            }
            return month;
        }
        return null;
    }

    /**
     * The highlight paint fills with the selected color at alpha 128 of 255. Text is
     * center-aligned so drawMonthText can pass column centers as x.
     */
    protected void initView() {

        mSelectedCirclePaint = new Paint();
        mSelectedCirclePaint.setTypeface(zonaBold);
        mSelectedCirclePaint.setAntiAlias(true);
        mSelectedCirclePaint.setColor(mSelectedMonthColor);
        mSelectedCirclePaint.setTextAlign(Paint.Align.CENTER);
        mSelectedCirclePaint.setStyle(Paint.Style.FILL);
        mSelectedCirclePaint.setAlpha(SELECTED_CIRCLE_ALPHA);

        mMonthTextPaint = new Paint();
        mMonthTextPaint.setAntiAlias(true);
        mMonthTextPaint.setTextSize(MINI_MONTH_TEXT_SIZE);
        mMonthTextPaint.setStyle(Paint.Style.FILL);
        mMonthTextPaint.setTextAlign(Paint.Align.CENTER);
        mMonthTextPaint.setFakeBoldText(false);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawMonthText(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Default column width times the column count, used unless the parent imposes an exact
        // width.
        int preferredWidth = mColWidth * mNumCols;
        int j = 0;
        int y = (mRowHeight + MINI_MONTH_TEXT_SIZE) / 2 - MONTH_SEPARATOR_WIDTH;

        // Replays the row advance from drawMonthText. Twelve months in three columns advance four
        // times, so y ends one row below the last baseline, e.g. 26 + 4 * 40 = 186, and
        // MONTH_SELECTED_SIZE is added for the highlight.
        for (int month = 0; month <= 11; month++) {
            j++;
            if (j == mNumCols) {
                j = 0;
                y += mRowHeight;
            }
        }

        int measuredHeight = y + MONTH_SELECTED_SIZE;
        int resolvedWidth;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // EXACTLY takes the parent's size, AT_MOST caps the preferred width by it, and anything
        // else takes the preferred width.
        if (widthMode == MeasureSpec.EXACTLY) {
            resolvedWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            resolvedWidth = Math.min(preferredWidth, widthSize);
        } else {
            resolvedWidth = preferredWidth;
        }

        mWidth = resolvedWidth;
        setMeasuredDimension(mWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Keeps the drawing and hit-testing width in step with the final layout size, which can
        // differ from the last measured width.
        mWidth = w;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        Integer month;

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                month = getMonthFromLocation(event.getX(), event.getY());

                if (month != null) {
                    onMonthClick(month);
                }

                break;
            default:
                break;
        }
        // Consuming every event, including ACTION_DOWN, keeps the rest of the gesture coming to
        // this view, so it receives the ACTION_UP that selects a month.
        return true;
    }

    /**
     * Throws InvalidParameterException when the year is missing, and stores the whole map as the
     * view's tag.
     */
    public void setMonthParams(HashMap<String, Integer> params) {

        if (!params.containsKey(VIEW_PARAMS_YEAR)) {
            throw new InvalidParameterException("You must specify year for this view");
        }

        setTag(params);

        // We keep the current value for any params not present
        if (params.containsKey(VIEW_PARAMS_HEIGHT)) {
            mRowHeight = params.get(VIEW_PARAMS_HEIGHT);

            // Heights below MIN_HEIGHT are raised to it, so a requested 4 becomes 10.
            if (mRowHeight < MIN_HEIGHT) {
                mRowHeight = MIN_HEIGHT;
            }

        }

        if (params.containsKey(VIEW_PARAMS_SELECTED_MONTH)) {
            mSelectedMonth = params.get(VIEW_PARAMS_SELECTED_MONTH);
        }

        if (params.containsKey(VIEW_PARAMS_SELECTED_YEAR)) {
            mSelectedYear = params.get(VIEW_PARAMS_SELECTED_YEAR);
        }


        if (params.containsKey(VIEW_PARAMS_FIRST_MONTH)) {
            firstMonth = params.get(VIEW_PARAMS_FIRST_MONTH);
            mHasFirst = true;
        } else {
            mHasFirst = false;
            firstMonth = -1;
        }

        mYear = params.get(VIEW_PARAMS_YEAR);
        // The current-month flags are reset on every call, so reusing the view for another year
        // clears a stale current-month marker.
        mHasToday = false;
        mToday = -1;

        // At most one index can match, since sameMonth requires both year and month to equal the
        // captured current date.
        for (int i = 0; i < 12; i++) {
            if (sameMonth(i, today)) {
                mHasToday = true;
                mToday = i;
            }
        }
    }

    public void setOnMonthClickListener(OnMonthClickListener mOnDayClickListener) {
        // Only one listener is kept; a new call replaces the old one, and null stops click
        // callbacks.
        this.mOnMonthClickListener = mOnDayClickListener;
    }

    public int getYear() {
        return mYear;
    }


    public interface OnMonthClickListener {
        void onMonthClick(SimpleYearView view, int month);
    }
}
