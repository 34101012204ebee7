package com.ralvirex.driverapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The main activity's root once its content and the meter are moved into it: a frame that keeps
 * its children clear of the system bars by taking the window insets as its padding.
 */
public class InsetLayout extends FrameLayout {
    public InsetLayout(Context context) {
        this(context, null);
    }

    public InsetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFitsSystemWindows(true);
    }
}
