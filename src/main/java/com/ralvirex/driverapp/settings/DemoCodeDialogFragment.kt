/*
 * Shows a numeric password-style input dialog that turns on developer mode. The typed text is
 * compared with a fixed code. On a match it sets SettingsController.devMode, shows a toast,
 * dismisses itself and recreates the host activity so the screen reflects the new mode. A wrong
 * code changes nothing and shows no message.
 */
package com.ralvirex.driverapp.settings

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.getInputField
import com.afollestad.materialdialogs.input.input
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController

class DemoCodeDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return MaterialDialog(requireActivity()).apply {
            this.title(text = "Enter Developer Code:")
            this.input(inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
            this.positiveButton(R.string.ok) { materialDialog ->
                val constraint = "3862"
                // The comparison is exact string equality, so spaces or extra digits fail.
                if (constraint == materialDialog.getInputField().text.toString()) {
                    SettingsController.devMode = true
                    Toast.makeText(this@DemoCodeDialogFragment.activity, "Developer mode: enabled", Toast.LENGTH_LONG).show()
                    // Dismissing with state loss allowed keeps this from throwing if the
                    // activity's state has already been saved.
                    this@DemoCodeDialogFragment.dismissAllowingStateLoss()
                    // Recreating the activity rebuilds its settings UI with developer mode on.
                    requireActivity().recreate()
                }
            }
            this.negativeButton(R.string.cancel)
        }
    }
}
