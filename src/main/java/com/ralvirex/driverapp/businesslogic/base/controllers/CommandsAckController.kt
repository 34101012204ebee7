/*
 * Publishes the outcome of a sent command as a timestamped response on a state flow that other
 * code can collect. CommsResult lists the possible outcomes. fromActivationState turns a socket
 * activation state into one of them. onCommandSent wraps a result and its source with the current
 * time and emits it, replacing the previous response.
 */
package com.ralvirex.driverapp.businesslogic.base.controllers

import com.ralvirex.driverapp.businesslogic.SystemTime
import com.ralvirex.driverapp.businesslogic.udp.controllers.SocketActivationController
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages

import kotlinx.coroutines.flow.MutableStateFlow

object CommandsAckController {
    enum class CommsResult {
        ACK,
        NAK,
        MDT_NOT_AUTHORISED,
        REGISTRATION_UNAVAILABLE,
        WRONG_SYSTEM,
        CANCEL;

        companion object {
            /**
             * Only NotAuthorised, Unavailable and WrongCustomer get their own result; every other
             * activation state maps to NAK.
             */
            fun fromActivationState(state: SocketActivationController.ActivationState): CommsResult {
                return when (state) {
                    SocketActivationController.ActivationState.NotAuthorised -> MDT_NOT_AUTHORISED
                    SocketActivationController.ActivationState.Unavailable -> REGISTRATION_UNAVAILABLE
                    SocketActivationController.ActivationState.WrongCustomer -> WRONG_SYSTEM
                    else -> NAK
                }
            }
        }
    }

    /**
     * The defaults describe a cancelled command with no source and a zero timestamp.
     */
    data class CommandFinishedResponse(
        val result: CommsResult = CommsResult.CANCEL,
        val source: GlobalMessages.MessageSource = GlobalMessages.MessageSource.None,
        val timestamp: Long = 0
    )

    /**
     * The flow holds null until the first onCommandSent. Being a StateFlow, it keeps only the
     * latest response, and an equal response does not reach collectors again.
     */
    val commandFinishedStatusFlow: MutableStateFlow<CommandFinishedResponse?> = MutableStateFlow(null)

    @JvmStatic
    suspend fun onCommandSent(commsResult: CommsResult, source: GlobalMessages.MessageSource) {
        commandFinishedStatusFlow.emit(CommandFinishedResponse(commsResult, source, SystemTime.now))
    }

}
