/*
 * Shows a one-button dialog telling the user a username was created. It is built from the shared
 * message_content layout with the message text filled in. The dialog is stored in the inherited
 * materialDialog field before being returned.
 */
package com.ralvirex.driverapp.interrupt

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.ralvirex.driverapp.R

class AccountCreatedInterrupt : BaseInterrupt() {
    companion object {
        @JvmStatic
        fun newInstance() = AccountCreatedInterrupt()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val messageView = LayoutInflater.from(context).inflate(
            R.layout.message_content,
            null,
            false
        )
        messageView.findViewById<TextView>(R.id.messageText)
            .setText(R.string.username_created_message)

        val dialog = MaterialDialog(requireActivity()).apply {
            title(R.string.username_created)
            customView(view = messageView)
            positiveButton(R.string.ok)
        }
        materialDialog = dialog
        return dialog
    }

    /**
     * Closing needs no follow-up here, unlike the other interrupts, which move the splash flow on
     * to a prompt or start-up.
     */
    override fun close() {
    }
}
