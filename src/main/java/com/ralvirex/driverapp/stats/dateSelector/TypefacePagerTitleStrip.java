/*
 * Shows pager titles in the bold asset font. Both constructors load the typeface from assets, and
 * after each layout pass every TextView child is switched to it.
 */
package com.ralvirex.driverapp.stats.dateSelector;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.PagerTitleStrip;

public class TypefacePagerTitleStrip extends PagerTitleStrip {

    private final Typeface zonaBold;

    public TypefacePagerTitleStrip(Context context) {
        super(context);
        zonaBold = Typeface.createFromAsset(context.getAssets(), "fonts/zona_pro_bold.ttf");
    }

    public TypefacePagerTitleStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        zonaBold = Typeface.createFromAsset(context.getAssets(), "fonts/zona_pro_bold.ttf");
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Runs the base layout first, so the font applies to whichever TextView children exist
        // afterwards; non-text children are left as they are.
        super.onLayout(changed, l, t, r, b);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) getChildAt(i)).setTypeface(zonaBold);
            }
        }

    }

}
