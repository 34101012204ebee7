/*
 * Waits six seconds and then calls SocketClient.checkNak, logging the current message's hex id
 * before and after the wait.
 */
package com.ralvirex.driverapp.businesslogic.base.services

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.utils.toHex
import kotlinx.coroutines.delay

suspend fun SocketClient.runCheckNakJob() {
    // currentMessage may be null, in which case the log shows null. It is read again after the
    // delay, so the second log may name a different message.
    AnalyticsController.log("packetContent", "delaying for checkNak: ${SocketClient.currentMessage?.messageId?.toHex()}")
    delay(6000L)
    AnalyticsController.log("packetContent", "checkingNak: ${SocketClient.currentMessage?.messageId?.toHex()}")
    SocketClient.checkNak()
}
