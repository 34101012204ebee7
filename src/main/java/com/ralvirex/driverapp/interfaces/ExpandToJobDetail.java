/*
 * Callback that asks the host to show a job in its expanded detail view.
 */
package com.ralvirex.driverapp.interfaces;

import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job;

public interface ExpandToJobDetail {
    void openExpandedView(Job job);
}
