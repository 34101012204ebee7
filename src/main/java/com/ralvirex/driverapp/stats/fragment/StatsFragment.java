/*
 * Base for stats pages driven by a PickerController: it fixes the shared argument and state keys
 * and requires each page to load a new selection, hide its content and answer back presses.
 */
package com.ralvirex.driverapp.stats.fragment;

import androidx.fragment.app.Fragment;

import com.ralvirex.driverapp.data.Period;
import com.ralvirex.driverapp.stats.dateSelector.PickerController;

abstract public class StatsFragment extends Fragment {
    protected static final String TODAY = "TODAY";
    protected static final String POSITION = "POSITION";
    protected static final String TIME_PERIOD = "TIME_PERIOD";

    abstract public void setPosition(PickerController controller, Period period, int position, boolean today);
    abstract public void clear();
    abstract public boolean backPressed();
}
