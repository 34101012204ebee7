// Stand-in for MPAndroidChart 2.2.x (com.github.PhilJay:MPAndroidChart, not served by Maven Central):
// the base chart view: keeps its data, settings and highlighted values, draws the marker over the
// highlighted value, and tells its listener when a tap selects a value.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

    protected T mData;
    protected Highlight[] mIndicesToHighlight;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The legend's settings are kept, but this stub draws no legend, while MPAndroidChart draws
     * one for the data sets.
     */
    private final Legend legend = new Legend();
    /**
     * Kept but never drawn in this stub, whereas MPAndroidChart draws the description text on the
     * chart.
     */
    private String description = "Description";
    private String noDataText = "No chart data available.";
    /**
     * Kept but never drawn here; MPAndroidChart draws this text under the no-data text.
     */
    private String noDataTextDescription;
    private boolean touchEnabled = true;
    /**
     * This and the extra offsets are kept but unused in this stub, while MPAndroidChart uses them
     * for the fling after a drag and to pad the chart content.
     */
    private float dragDecelerationFrictionCoef = 0.9f;
    private final float[] extraOffsets = new float[4];
    private MarkerView markerView;
    private OnChartValueSelectedListener listener;
    private int animationMillis;
    private Easing.EasingOption animationEasing;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextDescription(String text) {
        noDataTextDescription = text;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        dragDecelerationFrictionCoef = coef;
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets[0] = left;
        extraOffsets[1] = top;
        extraOffsets[2] = right;
        extraOffsets[3] = bottom;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setMarkerView(MarkerView markerView) {
        this.markerView = markerView;
    }

    public MarkerView getMarkerView() {
        return markerView;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    /** Highlights these values (null clears the highlight) without calling the listener. */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs;
        invalidate();
    }

    public boolean valuesToHighlight() {
        return mIndicesToHighlight != null && mIndicesToHighlight.length > 0 && mIndicesToHighlight[0] != null;
    }

    /** Keeps the requested animation; the values are drawn at their end state. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        animationMillis = durationMillis;
        animationEasing = easing;
        invalidate();
    }

    /** Highlights the entry of the first data set at this x index and tells the listener. */
    protected void selectXIndex(int xIndex) {
        Highlight h = new Highlight(xIndex, 0);
        Entry e = mData == null ? null : mData.getEntryForHighlight(h);
        if (e == null) {
            highlightValues(null);
            if (listener != null) listener.onNothingSelected();
        } else {
            highlightValues(new Highlight[]{h});
            if (listener != null) listener.onValueSelected(e, 0, h);
        }
    }

    /** The x index under a tap, or -1 when the chart can't be tapped. */
    protected int xIndexAt(float x) {
        return -1;
    }

    /** Where the marker for this highlighted entry is drawn. */
    protected float[] markerPosition(Entry e, Highlight h) {
        return new float[]{getWidth() / 2f, getHeight() / 2f};
    }

    protected abstract void drawData(Canvas canvas);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || mData == null) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int xIndex = xIndexAt(event.getX());
            if (xIndex >= 0) selectXIndex(xIndex);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) {
            if (noDataText != null && !noDataText.isEmpty()) {
                mPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            }
            return;
        }
        drawData(canvas);
        if (markerView != null && valuesToHighlight()) {
            for (Highlight h : mIndicesToHighlight) {
                Entry e = mData.getEntryForHighlight(h);
                if (e == null) continue;
                markerView.refreshContent(e, h);
                markerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
                float[] pos = markerPosition(e, h);
                markerView.draw(canvas, pos[0], pos[1]);
            }
        }
    }
}
