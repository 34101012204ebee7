/*
 * Reports that the activation download failed and, when enough stored details exist, offers to
 * send them again. The arguments bundle carries the mode flag plus code, username and password,
 * and onCreateDialog reads them to choose a retry or no-retry layout. The button, cancel and close
 * handlers all lead to retry or skipRetry, which call back into splashActivity for the matching
 * mode.
 */
package com.ralvirex.driverapp.interrupt

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.core.os.bundleOf
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.ralvirex.driverapp.R

class ActivationDownloadFailedInterrupt : BaseInterrupt() {
    /**
     * Chooses between the activation-code path and the username/password path, for both retry and
     * fallback.
     */
    private val useActivationCode: Boolean
        get() = requireArguments().getBoolean("use_activation_code")

    fun getCode(): String? = requireArguments().getString("activation_code")

    fun getUsername(): String? = requireArguments().getString("username")

    fun getPassword(): String? = requireArguments().getString("password")

    companion object {
        @JvmStatic
        fun newInstance(
            useActivationCode: Boolean,
            code: String?,
            username: String?,
            password: String?
        ): ActivationDownloadFailedInterrupt =
            ActivationDownloadFailedInterrupt().apply {
                // The values go into the fragment arguments so they survive the fragment being
                // recreated; a null string is stored and read back as null.
                arguments = bundleOf(
                    "use_activation_code" to useActivationCode,
                    "activation_code" to code,
                    "username" to username,
                    "password" to password
                )
            }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val messageView = LayoutInflater.from(context).inflate(
            R.layout.message_content,
            null,
            false
        )
        val messageText = messageView.findViewById<TextView>(R.id.messageText)

        val dialog = MaterialDialog(requireActivity()).apply {
            customView(view = messageView)
        }

        // Retry is offered only when the chosen mode has its data. For example, useActivationCode
        // true with a null code gives no retry, and the login mode needs both username and
        // password to be non-null.
        val codeRetry = useActivationCode && getCode() != null
        val loginRetry = !useActivationCode && getUsername() != null && getPassword() != null
        if (!codeRetry && !loginRetry) {
            messageText.setText(R.string.init_activation_download_failed_message_no_retry)
            dialog.title(R.string.init_activation_download_failed)
                .positiveButton(R.string.ok) { skipRetry() }
        } else {
            messageText.setText(R.string.init_activation_download_failed_message)
            dialog.title(R.string.init_activation_download_failed)
                .positiveButton(R.string.yes) { retry(getCode(), getUsername(), getPassword()) }
                .negativeButton(R.string.no) { skipRetry() }
        }

        materialDialog = dialog
        return dialog
    }

    /**
     * Dismissing without a choice falls back to the prompt for the current mode, the same as
     * cancelling or pressing the negative button.
     */
    override fun close() {
        skipRetry()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        skipRetry()
    }

    private fun retry(code: String?, username: String?, password: String?) {
        if (useActivationCode) {
            splashActivity.sendActivationCode(code, false)
        } else {
            splashActivity.sendDriverLogin(username, password, false, false)
        }
    }

    private fun skipRetry() {
        if (useActivationCode) {
            splashActivity.promptActivation()
        } else {
            splashActivity.promptLogin()
        }
    }
}
