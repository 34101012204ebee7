/*
 * Shows a chart marker with a title and two values for the selected entry, taking all three texts
 * from the fragment passed in. refreshContent runs first for each selection. It stores an x offset
 * that shifts the marker left in proportion to the entry's index, and it records the marker height
 * for vertical placement. getXOffset and getYOffset then return those stored values.
 */
package com.ralvirex.driverapp.stats.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.stats.fragment.AverageStatsFragment;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public class JobEarningsMarkerView extends MarkerView {

    private final TextView youValue;
    private final TextView topEarnerValue;
    private final TextView title;
    /**
     * Number of x positions the marker width is spread over: with size 4 and a 200-pixel-wide
     * marker, index 2 gives an x offset of -200 / 4.0 * 2 = -100.
     */
    private final int size;
    private final AverageStatsFragment jobEarningsStatsFragment;
    private int xOffset;
    private int yOffset;

    public JobEarningsMarkerView(Context context, int layoutResource, int size, AverageStatsFragment jobEarningsStatsFragment) {
        super(context, layoutResource);
        youValue = findViewById(R.id.you_value);
        topEarnerValue = findViewById(R.id.top_earner_value);
        title = findViewById(R.id.title);
        int youColor = ContextCompat.getColor(context, R.color.you_color);
        int topEarnerColor = ContextCompat.getColor(context, R.color.average_earner_color);
        findViewById(R.id.top_earner_dot).getBackground().setColorFilter(topEarnerColor, PorterDuff.Mode.MULTIPLY);
        findViewById(R.id.you_dot).getBackground().setColorFilter(youColor, PorterDuff.Mode.MULTIPLY);
        this.size = size;
        this.jobEarningsStatsFragment = jobEarningsStatsFragment;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        xOffset = (int) ((-getWidth() / (float) size) * e.getXIndex());
        yOffset = getHeight();
        // The fragment is told the selected index before the three texts are read from it for that
        // same index.
        jobEarningsStatsFragment.selectValues(e.getXIndex());
        youValue.setText(jobEarningsStatsFragment.getYouValue(e.getXIndex()));
        topEarnerValue.setText(jobEarningsStatsFragment.getTopEarnerValue(e.getXIndex()));
        title.setText(jobEarningsStatsFragment.getMarkerTitle(e.getXIndex()));
    }

    @Override
    public int getXOffset(float xpos) {
        return xOffset;
    }

    @Override
    public int getYOffset(float ypos) {
        // Returns the stored height minus the touch y, so height 120 and ypos 300 give an offset
        // of -180.
        return (int) (yOffset - ypos);
    }

}
