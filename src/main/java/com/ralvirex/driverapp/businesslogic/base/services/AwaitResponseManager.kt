/*
 * Tracks at most one outgoing command that waits for an acknowledgement.
 * sendCommandAwaitingResponse claims the slot and sends through the caller's delegate. The slot is
 * freed by an ACK, a NAK, a cancel, a dismiss with a matching mode, or a failed send. All state is
 * read and changed under this object's monitor. Each claim bumps commandId, and releases and
 * cancels carry the id they captured.
 */
package com.ralvirex.driverapp.businesslogic.base.services

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.controllers.CommandsAckController
import com.ralvirex.driverapp.businesslogic.base.controllers.XamarinController
import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import com.ralvirex.driverapp.businesslogic.udp.controllers.SocketActivationController
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import kotlinx.coroutines.launch

object AwaitResponseManager {
    @Volatile private var mode: AwaitDataMode? = null
    @Volatile private var sendMessageDelegate: SendMessageDelegate? = null
    @Volatile private var source: GlobalMessages.MessageSource = GlobalMessages.MessageSource.None
    @Volatile private var inUse = false
    /**
     * Generation counter for the slot. A cancel captured while command 3 was active sees commandId
     * 4 after a new claim and does nothing.
     */
    @Volatile private var commandId = 0

    interface SendMessageDelegate {
        fun sendMessage(source: GlobalMessages.MessageSource): Boolean
    }

    /**
     * Returns false without sending if another command still holds the slot. The first caller wins
     * and later callers must retry themselves.
     */
    fun sendCommandAwaitingResponse(
        sendMessageDelegate: SendMessageDelegate,
        source: GlobalMessages.MessageSource,
        mode: AwaitDataMode = AwaitDataMode.None
    ): Boolean {
        synchronized(this) {
            if (inUse)
                return false

            inUse = true
            commandId++
            this.sendMessageDelegate = sendMessageDelegate
            this.source = source
            this.mode = mode
        }

        showAwaitResponse(source)
        sendMessage()

        // Reads inUse again, so a delegate that reported failure makes this return false because
        // sendMessage has already released the slot.
        return inUse
    }

    fun cancel(): Boolean {
        val id = synchronized(this) {
            if (!inUse)
                return false
            commandId
        }

        // The cancel runs asynchronously, so true only means a cancel was scheduled. doCancel
        // drops it if the slot has since moved to a newer command.
        CoroutinesUtility.IOScope().launch { doCancel(id) }

        return true
    }

    fun dismissAwaitResponseScreen(mode: AwaitDataMode): Boolean {
        val id = synchronized(this) {
            // Only a waiting command started with the same mode is dismissed. For example,
            // AwaitTariff does not dismiss a pending AwaitTimetable command.
            if (!inUse || this.mode != mode)
                return false
            commandId
        }

        CoroutinesUtility.IOScope().launch { doCancel(id) }
        return true
    }

    suspend fun handleAckOrNak(ack: Boolean, source: GlobalMessages.MessageSource)
    {
        // ACKs and NAKs for a source other than the pending command's are ignored.
        val id = synchronized(this) {
            if (!inUse || this.source != source)
                return
            commandId
        }

        if (ack) {
            onSystemAck(source)
            releaseAwaitResponseScreen(id)
        } else {
            onSystemNak(source)
            // A NAK first reports the activation-state result, then doCancel reports CANCEL for
            // the same source, and only then is retransmission requested.
            doCancel(id)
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
        if (!delegate.sendMessage(source))
            releaseAwaitResponseScreen()
    }

    /**
     * Shares the object monitor with the synchronized blocks. The default id is read at call time,
     * so callers without an id always release the current command.
     */
    @Synchronized
    private fun releaseAwaitResponseScreen(id: Int = commandId) {
        if (id != commandId)
            return
        sendMessageDelegate = null
        inUse = false
    }

    /**
     * Reports CANCEL only while the captured command is still the active one, and takes the source
     * under the lock so it matches that command.
     */
    private suspend fun doCancel(id: Int = commandId) {
        val cancelledSource = synchronized(this) {
            if (inUse && id == commandId) source else null
        } ?: return
        CommandsAckController.onCommandSent(CommandsAckController.CommsResult.CANCEL, cancelledSource)
        releaseAwaitResponseScreen(id)
    }

    enum class AwaitDataMode {
        None,
        AwaitTimetable,
        AwaitTariff,
        AwaitChangeTariff,
        AwaitChipAndPin
    }
}
