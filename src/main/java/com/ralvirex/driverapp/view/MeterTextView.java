/*
 * Draws a single line of text centred in the view at the largest size that fits inside the padded
 * area. Whenever the text, colour or view size changes, adjustTextSize records the available
 * space. superSetTextSize then gets a size from a binary search whose probes ask the size tester
 * whether the text's bounds fit, and stores the baseline position that onDraw uses. Found sizes
 * are cached by text length, and the cache is emptied when the view size changes.
 */
package com.ralvirex.driverapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;

public class MeterTextView extends View {
    /**
     * Interface for testing text size
     */
    private interface SizeTester {
        /**
         * Returns a negative value when the text at the given size fits in availableSpace and a
         * positive value when it does not; the binary search steers only by the sign.
         */
        int onTestSize(int textSize, RectF availableSpace);
    }

    private Paint testPaint;
    private final RectF _availableSpaceRect = new RectF();
    /**
     * Maps text length to a previously found size; a missing entry reads as 0, which
     * efficientTextSizeSearch treats as not cached.
     */
    private final SparseIntArray _textCachedSizes = new SparseIntArray();
    @SuppressWarnings("FieldCanBeLocal")
    private final float _minTextSize;
    @SuppressWarnings("FieldCanBeLocal")
    private final float _maxTextSize;
    private final SizeTester _sizeTester;
    // Paints for drawing
    private Paint textPaint;
    // Color code
    private int textColor;

    /**
     * Set only at the end of the three-argument constructor, so any sizing requested before the
     * tester exists returns early.
     */
    private boolean _initiallized = false;

    // Text to draw in view
    private String text = "";

    // The future ideal centre Y position for the view
    private float centreY = 0;
    private float centreX = 0;



    public MeterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
        // Bounds of the search in pixels, converted from 12sp and 500sp using the display metrics.
        _minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        _maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 500, getResources().getDisplayMetrics());

        _sizeTester = new SizeTester() {
            final RectF textRect = new RectF();

            @Override
            public int onTestSize(int suggestedSize, RectF availableSPace) {

                // Probes use their own paint, so trying sizes does not change the size textPaint
                // draws with.
                testPaint.setTextSize(suggestedSize);


                String text;
                // Text containing a hyphen is measured with an extra "1" appended;
                // superSetTextSize applies the same rule, so centring uses the same bounds as
                // fitting.
                if (getText().contains("-")) {
                    text = getText()+ "1";
                } else {
                    text = getText();
                }

                Rect bounds = new Rect();
                testPaint.getTextBounds(text, 0, text.length(), bounds);

                textRect.bottom = bounds.bottom;
                textRect.right = bounds.right;
                textRect.top = bounds.top;
                textRect.left = bounds.left;


                // Moves the bounds to the origin, because getTextBounds reports them relative to
                // the baseline with a negative top, while the available rectangle starts at 0,0.
                textRect.offsetTo(0, 0);
                if (availableSPace.contains(textRect))
                    // may be too small, don't worry we will find the best match

                    return -1;
                // too big
                return 1;

            }
        };
        _initiallized = true;
    }


    public MeterTextView(Context context) {
        this(context, null);
    }

    public MeterTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    protected void initView() {

        testPaint = new Paint();
        testPaint.setAntiAlias(true);
        testPaint.setStyle(Paint.Style.FILL);
        testPaint.setTextAlign(Paint.Align.CENTER);
        testPaint.setFakeBoldText(false);

        // Set-up default text paint
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(false);

    }


    @Override
    protected void onDraw(Canvas canvas) {


        drawText(canvas);

    }


    private void drawText(Canvas canvas) {
        canvas.drawText(text, centreX, centreY, textPaint);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cleared on every call, even when the size is unchanged, so sizes found for earlier
        // dimensions are not reused.
        _textCachedSizes.clear();
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh)
            adjustTextSize();
    }

    private void adjustTextSize() {
        if (!_initiallized) {
            return;
        }
        int startSize = (int) _minTextSize;
        int heightLimit = getMeasuredHeight() - getPaddingBottom()
                - getPaddingTop();
        int widthLimit = getMeasuredWidth() - getPaddingLeft()
                - getPaddingRight();
        // Without positive width nothing is measured, and size and colour stay as they were until
        // a later size change or setter call.
        if (widthLimit <= 0)
            return;
        _availableSpaceRect.right = widthLimit;
        _availableSpaceRect.bottom = heightLimit;
        superSetTextSize(startSize);
    }

    private void superSetTextSize(int startSize) {

        // The colour reaches textPaint only here, so a new colour shows only once sizing runs.
        textPaint.setColor(textColor);

        int textSize = efficientTextSizeSearch(startSize, (int) _maxTextSize,
                _sizeTester, _availableSpaceRect);


        textPaint.setTextSize(textSize);

        Rect bounds = new Rect();
        String text;
        if (getText().contains("-")) {
            text = getText()+ "1";
        } else {
            text = getText();
        }
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // The paint centres text horizontally on its x coordinate, so x is the middle of the
        // padded width.
        centreX = (_availableSpaceRect.width()/2)
                + getPaddingLeft();

        // Baseline that centres the glyph bounds vertically. For a height of 100 and bounds top
        // -40, bottom 10 (height 50), this gives 100 - 25 - 10 = 65, placing the glyphs from 25 to
        // 75.
        float tmp = _availableSpaceRect.height()
                - (_availableSpaceRect.height()-bounds.height())/2
                - bounds.bottom;
        centreY = tmp
                + getPaddingTop();

    }

    private int efficientTextSizeSearch(int start, int end, SizeTester sizeTester, RectF availableSpace) {
        int textLength = getText()
                .length();
        // Keyed only by length, so different strings of equal length reuse one size until the view
        // size changes.
        int key = _textCachedSizes.get(textLength);
        if (key != 0)
            return key;
        int size = binarySearch(start, end, sizeTester, availableSpace);
        _textCachedSizes.put(textLength, size);
        return size;
    }

    private int binarySearch(int start, int end, SizeTester sizeTester, RectF availableSpace) {
        int lastBest = start;
        int lo = start;
        int hi = end - 1;
        int mid = 0;
        while (lo <= hi) {
            // The unsigned shift applies to the sum, giving the midpoint (lo + hi) / 2 even if the
            // sum overflows; with lo 12 and hi 499, the first probe is 255.
            mid = lo + hi >>> 1;
            int midVal = sizeTester.onTestSize(mid, availableSpace);
            // A fitting probe moves the range upward; a failing one lowers hi and records it as
            // the current best.
            if (midVal < 0) {
                lastBest = lo;
                lo = mid + 1;
            } else if (midVal > 0) {
                hi = mid - 1;
                lastBest = hi;
            } else {
                return mid;
            }
        }
        // make sure to return last best
        // this is what should always be returned
        return lastBest;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // Each text change re-runs sizing before redraw, using the cache when a string of this
        // length was sized before.
        this.text = text;
        this.adjustTextSize();
        this.invalidate();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        this.adjustTextSize();
        this.invalidate();
    }


}
