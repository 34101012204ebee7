package com.ralvirex.driverapp.view.floatingsearchview.util.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The text of one search suggestion.
 */
public class BodyTextView extends AppCompatTextView {

    public BodyTextView(Context context) {
        super(context);
    }

    public BodyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
