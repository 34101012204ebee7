package com.ralvirex.driverapp.settings.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceViewHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * A seek bar preference whose stored value is its progress. The seek bar shown for each key is kept
 * so setProgress moves it at once; clearCache lets go of those views when the screen is destroyed.
 */
public class SeekBarPreference extends androidx.preference.SeekBarPreference {

    private static final Map<String, SeekBar> BOUND_BARS = new HashMap<>();

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        SeekBar seekBar = (SeekBar) holder.findViewById(androidx.preference.R.id.seekbar);
        if (seekBar != null && getKey() != null) {
            BOUND_BARS.put(getKey(), seekBar);
        }
    }

    public int getProgress() {
        return getValue();
    }

    public void setProgress(int progress) {
        setValue(progress);
        SeekBar seekBar = BOUND_BARS.get(getKey());
        if (seekBar != null) {
            seekBar.setProgress(getValue() - getMin());
        }
    }

    public static void clearCache() {
        BOUND_BARS.clear();
    }
}
