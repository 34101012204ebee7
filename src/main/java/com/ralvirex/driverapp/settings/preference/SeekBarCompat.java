/*
 * Supplies a static helper that returns a seek bar's thumb drawable. When the class loads, it also
 * uses reflection to look up AbsSeekBar's private thumb field.
 */
package com.ralvirex.driverapp.settings.preference;

import android.graphics.drawable.Drawable;
import android.widget.AbsSeekBar;

import java.lang.reflect.Field;

public class SeekBarCompat {

    /**
     * The private constructor keeps this a static-only holder.
     */
    private SeekBarCompat() {

    }

    // Reflective handle to AbsSeekBar's private thumb drawable; null if the field is absent
    private static final Field FIELD_THUMB;

    static {
        Field field = null;
        try {
            field = AbsSeekBar.class.getDeclaredField("mThumb");
            field.setAccessible(true);
        } catch (NoSuchFieldException e) {
            // The failure is only logged, so class loading still completes.
            e.printStackTrace();
        }

        FIELD_THUMB = field;
    }

    public static Drawable getThumb(AbsSeekBar seekBar) {
        // Delegates to the public AbsSeekBar accessor.
        return seekBar.getThumb();
    }
}
