package com.ralvirex.driverapp.businesslogic.base.services

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.controllers.CommandsAckController
import com.ralvirex.driverapp.businesslogic.base.controllers.XamarinController
import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import com.ralvirex.driverapp.businesslogic.udp.controllers.SocketActivationController
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import kotlinx.coroutines.launch

/**
 * Tracks at most one command awaiting an ack at a time; the inUse flag rejects a second send until
 * the first is acked, cancelled or fails to send.
 */
object AwaitResponseManager {
    private var mode: AwaitDataMode? = null
    private var sendMessageDelegate: SendMessageDelegate? = null
    private var source: GlobalMessages.MessageSource = GlobalMessages.MessageSource.None
    private var inUse = false

    interface SendMessageDelegate {
        fun sendMessage(source: GlobalMessages.MessageSource): Boolean
    }

    fun sendCommandAwaitingResponse(
        sendMessageDelegate: SendMessageDelegate,
        source: GlobalMessages.MessageSource,
        mode: AwaitDataMode = AwaitDataMode.None
    ): Boolean {
        if (inUse)
            return false

        showAwaitResponse(source)

        // Marked in use before sending, because a failed send clears the flag straight away.
        inUse = true
        this.sendMessageDelegate = sendMessageDelegate
        this.source = source
        this.mode = mode
        sendMessage()

        // False both when another command is pending and when the delegate reports that the send
        // failed.
        return inUse
    }

    fun cancel(): Boolean {
        if (!inUse)
            return false

        // Returns true as soon as the cancel is scheduled; the CANCEL result is reported later on
        // the IO scope.
        CoroutinesUtility.IOScope().launch { doCancel() }

        return true
    }

    fun dismissAwaitResponseScreen(mode: AwaitDataMode): Boolean {
        // Only closes the wait started with the same mode, so another flow cannot dismiss it.
        if (!inUse || this.mode != mode)
            return false

        CoroutinesUtility.IOScope().launch { doCancel() }
        return true
    }

    suspend fun handleAckOrNak(ack: Boolean, source: GlobalMessages.MessageSource)
    {
        // Acks for a different source, or with nothing pending, are ignored.
        if (!inUse || this.source != source)
            return

        if (ack) {
            onSystemAck(source)
            releaseAwaitResponseScreen()
        } else {
            onSystemNak(source)
            // Reports CANCEL and frees the slot before retransmitting.
            doCancel()
            XamarinController.reTransmit()
        }
    }

    private fun showAwaitResponse(source: GlobalMessages.MessageSource) {
        AnalyticsController.log("AwaitResponseManager", "Sending Command With Source: $source")
    }

    private suspend fun onSystemAck(source: GlobalMessages.MessageSource) {
        CommandsAckController.onCommandSent(CommandsAckController.CommsResult.ACK, source)
    }

    private suspend fun onSystemNak(source: GlobalMessages.MessageSource) {
        CommandsAckController.onCommandSent(CommandsAckController.CommsResult.fromActivationState(SocketActivationController.state), source)
    }

    private fun sendMessage() {
        val delegate = sendMessageDelegate ?: return
        // A failed send frees the slot without reporting any result.
        if (!delegate.sendMessage(source))
            releaseAwaitResponseScreen()
    }

    private fun releaseAwaitResponseScreen() {
        sendMessageDelegate = null
        inUse = false
    }

    private suspend fun doCancel() {
        CommandsAckController.onCommandSent(CommandsAckController.CommsResult.CANCEL, source)
        releaseAwaitResponseScreen()
    }

    enum class AwaitDataMode {
        None,
        AwaitTimetable,
        AwaitTariff,
        AwaitChangeTariff,
        AwaitChipAndPin
    }
}
