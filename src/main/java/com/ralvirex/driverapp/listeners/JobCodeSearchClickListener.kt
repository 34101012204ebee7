/*
 * Handles the job-code-search dialog buttons. Yes starts the search on the owning MainActivity,
 * and no turns off rejection of non-code bookings.
 */
package com.ralvirex.driverapp.listeners

import com.afollestad.materialdialogs.MaterialDialog
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.interfaces.DialogClickHandling
import com.ralvirex.driverapp.util.Connection

class JobCodeSearchClickListener : DialogClickHandling() {
  override fun onPositiveClick(dialog: MaterialDialog) {
    // With no owner activity, the search is silently skipped.
    val mainActivity: MainActivity? = dialog.ownerActivity as MainActivity?
    mainActivity?.startJobCodeSearch(dialog)
  }

  override fun onNegativeClick(dialog: MaterialDialog) {
    Connection.setRejectNonCodeBookings(false)
  }
}
