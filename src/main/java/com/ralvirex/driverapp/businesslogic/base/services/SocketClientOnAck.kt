/*
 * Dispatches a positive acknowledgement to the controller that owns the message's source. Driver
 * messages, auto plot and panic each have their own handler. Any other source is logged by hex id
 * and passed to SocketClient.onAckOrNak with its raw source value.
 */
package com.ralvirex.driverapp.businesslogic.base.services

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.emergency.EmergencyController
import com.ralvirex.driverapp.businesslogic.messages.controllers.DriverMessageController
import com.ralvirex.driverapp.businesslogic.taxidatasource.AutoPlotController
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.udp.models.TransmitMessage
import com.ralvirex.driverapp.businesslogic.utils.toHex

suspend fun SocketClient.handleAckOnMain(txMessage: TransmitMessage, localRetryCount: Int) {
    try {
        when (txMessage.source) {
            // The true flag marks success; the Nak path calls this method with false, and
            // localRetryCount is passed through unchanged.
            GlobalMessages.MessageSource.DriverMessage -> DriverMessageController.onMessageAck(true, localRetryCount)

            GlobalMessages.MessageSource.AutoPlot -> AutoPlotController.ackOrNakReceived()

            // Only the ack path notifies EmergencyController, because a Nak for a panic message
            // triggers no handler.
            GlobalMessages.MessageSource.Panic -> EmergencyController.onAck()

            else -> {
                AnalyticsController.log("SocketClient", "onAck: unrecognised message id -> ${txMessage.messageId.toHex()}")
                SocketClient.onAckOrNak(txMessage.source.value, true, localRetryCount)
            }
        }
    } catch (e: Exception) {
        AnalyticsController.log("SocketClient", "onAck: exception occurred: ${e.message}")
    }
}
