/*
 * Mirrors the ack dispatch for a negative acknowledgement, sending the same sources to the same
 * handlers. Handlers that take a success flag get false instead of true.
 */
package com.ralvirex.driverapp.businesslogic.base.services

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.messages.controllers.DriverMessageController
import com.ralvirex.driverapp.businesslogic.taxidatasource.AutoPlotController
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.udp.models.TransmitMessage
import com.ralvirex.driverapp.businesslogic.utils.toHex

suspend fun SocketClient.onNakOnMain(message: TransmitMessage, localRetryCount: Int) {
    try {
        when (message.source) {
            GlobalMessages.MessageSource.DriverMessage -> DriverMessageController.onMessageAck(false, localRetryCount)

            // This is the same argument-free call as on an ack, so AutoPlotController cannot tell
            // an ack from a Nak through it.
            GlobalMessages.MessageSource.AutoPlot -> AutoPlotController.ackOrNakReceived()

            GlobalMessages.MessageSource.Panic -> {} // Do nothing

            else -> {
                AnalyticsController.log("SocketClient", "onNak: unrecognised message id -> ${message.messageId.toHex()}")
                SocketClient.onAckOrNak(message.source.value, false, localRetryCount)
            }
        }
    } catch (e: Exception) {
        AnalyticsController.log("SocketClient", "onNak: exception occurred: ${e.message}")
    }
}
