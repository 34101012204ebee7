// Stand-in for net.xpece.android:support-preference (XpPreferenceFragment), which no registry serves:
// an androidx PreferenceFragmentCompat whose subclasses build their screen in onCreatePreferences2.
package net.xpece.android.support.preference;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

public abstract class XpPreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferences2(savedInstanceState, rootKey);
    }

    public abstract void onCreatePreferences2(Bundle savedInstanceState, String rootKey);
}
