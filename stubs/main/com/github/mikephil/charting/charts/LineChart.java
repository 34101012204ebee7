// Stand-in for MPAndroidChart 2.2.x (com.github.PhilJay:MPAndroidChart, not served by Maven Central):
// a line chart view: draws each data set as a line over the x indices, with its axes' settings;
// a tap selects the value at the nearest x index.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

public class LineChart extends Chart<LineData> {

    /**
     * The axes only hold settings in this stub: no axis line, label or grid line is drawn, unlike
     * MPAndroidChart.
     */
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    /**
     * These grid background, drag, double-tap zoom, scaling and pinch zoom flags are kept but
     * ignored here, while MPAndroidChart draws the grid background and supports these gestures.
     */
    private boolean drawGridBackground = true;
    private boolean doubleTapToZoom = true;
    private boolean dragEnabled = true;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean pinchZoom;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoom = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        scaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    private float maxValue() {
        float max = 0f;
        for (LineDataSet set : mData.getDataSets()) {
            for (Entry e : set.getYVals()) max = Math.max(max, e.getVal());
        }
        return max;
    }

    private float xFor(int xIndex) {
        int count = mData.getXValCount();
        return count <= 1 ? getWidth() / 2f : getWidth() * xIndex / (float) (count - 1);
    }

    private float yFor(float val, float max) {
        return max <= 0 ? getHeight() : getHeight() - getHeight() * val / max;
    }

    @Override
    protected int xIndexAt(float x) {
        int count = mData.getXValCount();
        if (count == 0 || getWidth() == 0) return -1;
        return Math.max(0, Math.min(count - 1, Math.round(x / getWidth() * (count - 1))));
    }

    @Override
    protected float[] markerPosition(Entry e, Highlight h) {
        return new float[]{xFor(e.getXIndex()), yFor(e.getVal(), maxValue())};
    }

    @Override
    protected void drawData(Canvas canvas) {
        float max = maxValue();
        mPaint.setStyle(Paint.Style.STROKE);
        for (LineDataSet set : mData.getDataSets()) {
            Path path = new Path();
            boolean first = true;
            for (Entry e : set.getYVals()) {
                float x = xFor(e.getXIndex()), y = yFor(e.getVal(), max);
                if (first) path.moveTo(x, y); else path.lineTo(x, y);
                first = false;
            }
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
            canvas.drawPath(path, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
    }
}
