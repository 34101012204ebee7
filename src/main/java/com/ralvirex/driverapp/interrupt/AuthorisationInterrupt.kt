/*
 * Decides, from a requested mode and the global Configuration flags, whether to show an
 * activation-code or authorisation prompt, and sends the user's choice to splashActivity. The
 * fragment argument gives the requested mode. onCreateDialog compares it with Configuration and
 * builds one of three dialogs, or an empty one when the check fails. Each variant shows the
 * remaining grace days in its title and message, and close continues start-up of the main app.
 */
package com.ralvirex.driverapp.interrupt

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.util.Configuration

class AuthorisationInterrupt : BaseInterrupt() {
    private val usingAuthorisation: Boolean
        get() = requireArguments().getBoolean("using_authorisation")

    companion object {
        @JvmStatic
        fun newInstance(usingAuthorisation: Boolean): AuthorisationInterrupt =
            AuthorisationInterrupt().apply {
                arguments = bundleOf(
                    "using_authorisation" to usingAuthorisation
                )
            }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = MaterialDialog(requireActivity())

        // Nothing to prompt unless the requested mode matches the activation setting and differs from the authorisation setting
        if (usingAuthorisation != Configuration.activationCodeEnabled ||
            usingAuthorisation == Configuration.authorisationsEnabled
        ) {
            // With usingAuthorisation true, activationCodeEnabled true and authorisationsEnabled
            // true, the check fails, so a dialog with no title or buttons is stored and returned.
            materialDialog = dialog
            return dialog
        }

        // The requested authorisation mode offers switching to an activation code or ignoring the
        // prompt and starting the app.
        if (usingAuthorisation) {
            dialog.title(
                text = getString(
                    R.string.activation_code_title,
                    Configuration.graceDaysRemaining
                )
            )
                .message(
                    text = getString(
                        R.string.use_activation_code_message,
                        Configuration.graceDaysRemaining
                    )
                )
                .positiveButton(R.string.use_activation_code_option) {
                    splashActivity.promptActivation()
                }
                .negativeButton(R.string.ignore_option) {
                    splashActivity.continueStartMainApp(true)
                }
        } else if (!Configuration.driverHasAuthorisation) {
            dialog.title(
                text = getString(
                    R.string.authorisation_title,
                    Configuration.graceDaysRemaining
                )
            )
                .message(
                    text = getString(
                        R.string.create_authorisation_message,
                        Configuration.graceDaysRemaining
                    )
                )
                .positiveButton(R.string.create_option) {
                    splashActivity.openCreateAccountDialog()
                }
                .negativeButton(R.string.login_option) {
                    splashActivity.promptLogin()
                }
                .neutralButton(R.string.ignore_option) {
                    splashActivity.continueStartMainApp(true)
                }
        } else {
            dialog.title(
                text = getString(
                    R.string.authorisation_title,
                    Configuration.graceDaysRemaining
                )
            )
                .message(
                    text = getString(
                        R.string.use_authorisation_message,
                        Configuration.graceDaysRemaining
                    )
                )
                .listItemsSingleChoice(
                    R.array.use_change_account
                ) { _, index, _ ->
                    when (index) {
                        0 -> splashActivity.promptLogin()
                        1 -> splashActivity.openCreateAccountDialog()
                        2 -> splashActivity.openResetPasswordDialog()
                        3 -> splashActivity.continueStartMainApp(true)
                    }
                }
                .positiveButton(R.string.ok)
        }

        materialDialog = dialog
        return dialog
    }

    /**
     * Closing acts like the ignore choice and carries on into the main app.
     */
    override fun close() {
        splashActivity.continueStartMainApp(true)
    }

}
