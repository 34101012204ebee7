/*
 * Declares what an expanded job-history screen must support: going back, and showing a given job
 * address.
 */
package com.ralvirex.driverapp.fragment.jobhistory;

import com.ralvirex.driverapp.businesslogic.jobhistory.models.JobAddress;
import com.ralvirex.driverapp.fragment.BaseFragment;

public abstract class ExpandedJobHistoryFragment extends BaseFragment {

    public abstract void onBack();

    public abstract void goToLocation(JobAddress jobAddress);
}
