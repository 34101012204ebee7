/*
 * Lets the driver type a message and sends it to the passenger through the injected
 * PassengerChatController. The EditText is kept in a field set by onCreateDialog and read when
 * Send is pressed; empty text sends nothing, and both buttons dismiss the dialog.
 */
package com.ralvirex.driverapp.interrupt

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.controllers.PassengerChatController
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class PassengerChatInterrupt: BaseInterrupt(), KoinComponent {
    override fun close() {
    }

    /**
     * Koin resolves the controller lazily on first access, which happens only when non-empty text
     * is sent.
     */
    private val passengerChatController: PassengerChatController by inject()

    /**
     * Reassigned every time onCreateDialog inflates a new layout.
     */
    private var chatMessage: EditText? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val contentView = LayoutInflater.from(context).inflate(R.layout.simple_chat_content, null, false)
        chatMessage = contentView.findViewById(R.id.chat)

        val dialog = MaterialDialog(requireActivity())
        dialog.title(R.string.send_message_to_passenger, null)
        dialog.customView(
            view = contentView,
            scrollable = false,
            noVerticalPadding = false,
            horizontalPadding = false,
            dialogWrapContent = false
        )
        dialog.positiveButton(R.string.send, null) {
            // Only an empty or null text is skipped; text made only of spaces, such as "  ", is
            // still sent.
            if (chatMessage?.text.isNullOrEmpty().not()) chatMessage?.text.toString().also {
                passengerChatController.sendMessage(it)
            }
            // Runs whether or not a message was sent.
            dialog.dismiss()
        }
        dialog.negativeButton(R.string.cancel, null) {
            dialog.dismiss()
        }

        setMaterialDialog(dialog)

        return dialog
    }


    companion object {

        fun newInstance(): PassengerChatInterrupt {
            return PassengerChatInterrupt()
        }
    }
}
