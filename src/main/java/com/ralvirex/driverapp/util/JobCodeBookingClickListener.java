/*
 * Handles the two buttons of the job-code booking dialog. It finds the booking detail fragment
 * shown in the dialog's owner activity and starts booking waiting on a positive click or cancels
 * it on a negative click. If neither fragment is present, the click does nothing.
 */
package com.ralvirex.driverapp.util;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.interfaces.DialogClickHandling;
import com.ralvirex.driverapp.interfaces.JobCodeBookingDetailInterface;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;

public class JobCodeBookingClickListener extends DialogClickHandling {

    @Override
    public void onPositiveClick(final MaterialDialog dialog) {
        if (getParent(dialog) != null) {
            getParent(dialog).startBookingWaiting();
        }
    }

    @Override
    public void onNegativeClick(final MaterialDialog dialog) {
        if (getParent(dialog) != null) {
            getParent(dialog).cancelBookingWaiting();
        }
    }

    /**
     * Uses the main detail fragment when its tag is found, and otherwise the plain detail
     * fragment. The dialog's owner activity must be a MainActivity and the fragment must implement
     * JobCodeBookingDetailInterface, or the casts throw. Both callers run this lookup twice, once
     * for the null check and once for the call.
     */
    private JobCodeBookingDetailInterface getParent(final MaterialDialog dialog) {
        JobCodeBookingDetailInterface main = (JobCodeBookingDetailInterface) ((MainActivity) dialog.getOwnerActivity()).getSupportFragmentManager().findFragmentByTag(NavigationViewModel.FragmentDetail.JOB_CODE_BOOKING_MAIN_DETAIL.getTag());
        if (main == null) {
            return (JobCodeBookingDetailInterface) ((MainActivity) dialog.getOwnerActivity()).getSupportFragmentManager().findFragmentByTag(NavigationViewModel.FragmentDetail.JOB_CODE_BOOKING_DETAIL.getTag());
        } else {
            return main;
        }
    }

}
