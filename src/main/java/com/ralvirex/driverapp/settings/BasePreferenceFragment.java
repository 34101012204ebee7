/*
 * Base for preference screens that gives typed access to the hosting activity; each getter casts
 * getActivity(), so a host of another type throws ClassCastException.
 */
package com.ralvirex.driverapp.settings;

import com.ralvirex.driverapp.BaseActivity;

import net.xpece.android.support.preference.XpPreferenceFragment;

public abstract class BasePreferenceFragment extends XpPreferenceFragment {

    protected BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    protected SettingsActivity getSettingsActivity() {
        return (SettingsActivity) getActivity();
    }
}
