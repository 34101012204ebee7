// Stand-in for MPAndroidChart 2.2.x (com.github.PhilJay:MPAndroidChart, not served by Maven Central):
// one line of a line chart and how it is drawn.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private boolean drawCubic = false;
    private boolean drawHighlightIndicators = true;

    public LineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    public void setDrawCubic(boolean enabled) {
        drawCubic = enabled;
    }

    @Override
    public boolean isDrawCubicEnabled() {
        return drawCubic;
    }

    /**
     * Only stored here and nothing reads it, whereas the library then stops drawing this set's
     * highlight lines.
     */
    public void setDrawHighlightIndicators(boolean enabled) {
        drawHighlightIndicators = enabled;
    }
}
