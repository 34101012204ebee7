/*
 * Enumerates six navigation entries. Each entry pairs a string resource id for its label with a
 * NavigationViewModel fragment detail, so a chosen entry gives both its title and its detail
 * target.
 */
package com.ralvirex.driverapp.util;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;

public enum NavigationItem {
    Average(R.string.navigation_average, NavigationViewModel.FragmentDetail.AVERAGE_DETAIL),
    BusyPeriod(R.string.navigation_busy_period, NavigationViewModel.FragmentDetail.BUSY_PERIOD_DETAIL),
    HotSpots(R.string.navigation_hot_spots, NavigationViewModel.FragmentDetail.JOB_HOTSPOTS_DETAIL),
    Earnings(R.string.navigation_earnings, NavigationViewModel.FragmentDetail.EARNINGS_DETAIL),
    JobsMissed(R.string.navigation_job_missed, NavigationViewModel.FragmentDetail.MISSED_JOB_DETAIL),
    /**
     * Declaration order fixes ordinal() and the order of values().
     */
    Ratings(R.string.navigation_rating, NavigationViewModel.FragmentDetail.RATING_DETAIL);

    /**
     * Android string resource id for the entry's label text.
     */
    private final int stringId;
    /**
     * The detail screen this entry corresponds to; no two constants share the same FragmentDetail.
     */
    private final NavigationViewModel.FragmentDetail fragmentDetail;

    NavigationItem(int stringId, NavigationViewModel.FragmentDetail fragmentDetail) {
        this.stringId = stringId;
        this.fragmentDetail = fragmentDetail;
    }

    public int getStringId() {
        return stringId;
    }

    public NavigationViewModel.FragmentDetail getFragmentDetail() {
        return fragmentDetail;
    }
}
