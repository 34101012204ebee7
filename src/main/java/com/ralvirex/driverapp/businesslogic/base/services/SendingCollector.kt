/*
 * Sends queued socket messages one at a time whenever the combined waiting-flag and queue flows
 * emit. The emitted pair is ignored, and all state lives in SocketClient. Each trigger pops one
 * message, marks it current and waiting, and sends it. It then either starts the NAK check or
 * clears the waiting state at once.
 */
package com.ralvirex.driverapp.businesslogic.base.services

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.udp.controllers.SocketActivationController
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.utils.toHex
import kotlinx.coroutines.flow.FlowCollector

object SendingCollector : FlowCollector<Pair<Boolean, Any?>> {
    override suspend fun emit(value: Pair<Boolean, Any?>) {
        AnalyticsController.log("packetContent", "collect triggered: waiting: ${SocketClient.awaitingAckFlow.value}, queue: ${SocketClient.messageQueueFlow.size()}")
        // While a sent message still awaits its ack, nothing else is sent, so at most one message
        // is in flight.
        if (SocketClient.awaitingAckFlow.value) return

        val poppedMessage = SocketClient.messageQueueFlow.popSilently()
        if (poppedMessage != null) {
            SocketClient.currentMessage = poppedMessage
            AnalyticsController.log("packetContent", "poppedMessage: ${poppedMessage.messageId.toHex()}")
            AnalyticsController.log("packetContent", "queue length: ${SocketClient.messageQueueFlow.size()}")
            // The flag is set before sending, so triggers that arrive meanwhile return at the
            // check above.
            SocketClient.awaitingAckFlow.emit(true)

            SocketClient.sendEncodedMessage(poppedMessage)
            SocketClient.retryCount = 0

            // an activation request also starts the activation timeout
            if(poppedMessage.messageId == GlobalMessages.MobileToBaseMessage.ActivationRequest.byte){
                SocketActivationController.startTimeout()
            }


            if (poppedMessage.expectAck) {
                SocketClient.startCheckNakJob()
            } else {
                // A message that expects no ack releases the waiting state here, so the next
                // trigger can send.
                SocketClient.currentMessage = null
                SocketClient.awaitingAckFlow.emit(false)
                SocketClient.checkNakJob?.cancel()
                SocketClient.checkNakJob = null
            }
        }
    }
}
