/*
 * Handles the prebooking release dialog. The positive button starts a shift through the model's
 * prebooking bid controller. The negative button closes the bid details, with model.context cast
 * to MainActivity. Both buttons then dismiss the dialog.
 */
package com.ralvirex.driverapp.viewmodel

import com.afollestad.materialdialogs.MaterialDialog
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.interfaces.DialogClickHandling

internal class PrebookingReleaseDialogClickHandler(private val model: BidDetailsViewModel) :
    DialogClickHandling() {
    override fun onPositiveClick(dialog: MaterialDialog) {
        model.prebookingBidController.startShift()
        dialog.dismiss()
    }

    override fun onNegativeClick(dialog: MaterialDialog) {
        model.onCloseClicked(model.context as MainActivity)
        dialog.dismiss()
    }
}
