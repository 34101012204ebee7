/*
 * Asks whether to use an activation code that is reported as already in use. The code travels in
 * the fragment arguments. Yes sends it to splashActivity with the second argument true, while No,
 * cancel and close all return to the activation prompt.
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

class ActivationInUseInterrupt : BaseInterrupt() {
    val code: String?
        get() = requireArguments().getString("activation_code")

    companion object {
        @JvmStatic
        fun newInstance(code: String?): ActivationInUseInterrupt =
            ActivationInUseInterrupt().apply {
                arguments = bundleOf(
                    "activation_code" to code
                )
            }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val messageView = LayoutInflater.from(context).inflate(
            R.layout.message_content,
            null,
            false
        )

        messageView.findViewById<TextView>(R.id.messageText)
            .setText(R.string.init_code_in_use_message)

        val dialog = MaterialDialog(requireActivity()).apply {
            title(R.string.init_code_in_use)
            customView(view = messageView)
            // The download-failure retry passes false here, while this call passes true for the
            // stored code.
            positiveButton(R.string.yes) { splashActivity.sendActivationCode(code, true) }
            negativeButton(R.string.no) { splashActivity.promptActivation() }
        }

        materialDialog = dialog
        return dialog
    }

    /**
     * Back press or an outside tap also returns the user to entering a code, so the splash flow
     * carries on after the dialog is dismissed.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        splashActivity.promptActivation()
    }

    override fun close() {
        splashActivity.promptActivation()
    }
}
