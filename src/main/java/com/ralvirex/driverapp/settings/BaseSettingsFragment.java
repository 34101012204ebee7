/*
 * Base for settings fragments that casts the host activity to BaseActivity on request; any other
 * host type throws ClassCastException.
 */
package com.ralvirex.driverapp.settings;

import androidx.fragment.app.Fragment;

import com.ralvirex.driverapp.BaseActivity;

public abstract class BaseSettingsFragment extends Fragment {

    protected BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }
}
