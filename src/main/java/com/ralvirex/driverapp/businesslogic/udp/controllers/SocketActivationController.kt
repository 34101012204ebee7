/*
 * Builds the activation request sent over the socket, tracks the activation state from the
 * server's one-byte reply, and re-queues the request when no reply comes. After a request is sent,
 * startTimeout arms a 5-second coroutine. handleResponse cancels that coroutine and maps the reply
 * code to a state. Both a timeout and a reply of 4 re-queue the request through SocketClient and
 * return the state to Pending. The state and the timeout job are shared object fields, written
 * from coroutines.
 */
package com.ralvirex.driverapp.businesslogic.udp.controllers

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.services.SocketClient
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.device.CoreDevice
import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import com.ralvirex.driverapp.businesslogic.utils.VersionUtility

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object SocketActivationController {
    private const val TAG = "SocketActivation"

    private const val AWAIT_RESPONSE_TIME: Long = 5 * 1000L // Time to wait before timing out the activation request (milliseconds)
    private const val FLAG_CLOUD_APP: Byte = 0x01.toByte() // Cloud app flag
    private const val FLAG_VERSION_INCLUDED: Byte = 0x02 // Flag to indicate that the version number is included in the message
    private const val FLAG_HARDWARE_ID_INCLUDED: Byte = 0x04 // Flag to indicate that the hardware ID is included in the message

    enum class ActivationState {
        Pending, Authorised, NotAuthorised, Unavailable, WrongCustomer
    }

    var state: ActivationState = ActivationState.Pending
        private set
    private var responseTimeoutJob: Job? = null

    fun isAuthorised(): Boolean { return state == ActivationState.Authorised }

    fun buildRequestMessage(): ByteArray {
        // Combining all three flags gives 0x01 | 0x02 | 0x04 = 0x07, so every request declares
        // that it carries both the version and the hardware ID.
        val flags = (FLAG_CLOUD_APP.toInt() or FLAG_VERSION_INCLUDED.toInt() or FLAG_HARDWARE_ID_INCLUDED.toInt()).toByte()

        // Add the hardware ID at the end of the message (truncated to 50 bytes)
        val hardwareId = CoreDevice.hardwareUniqueId.encodeToByteArray()
        val hardwareIdLength: Byte = hardwareId.size.coerceAtMost(50).toByte()

        val message = mutableListOf<Byte>()
        val version = VersionUtility.getVersionInt()
        AnalyticsController.log(TAG, "buildRequestMessage: terminalUniqueIdLength -> ${ApiConfiguration.terminalUniqueIdBytes.size} hardwareIdLength -> $hardwareIdLength")

        // Build the message
        message.addAll(ApiConfiguration.terminalUniqueIdBytes.toList())
        // The layout is the terminal ID bytes, the flags byte, a 4-byte version, the hardware ID
        // length byte, then the hardware ID bytes.
        message.add(flags)
        // The version is written little-endian, lowest byte first, so 0x00010203 is sent as 03 02
        // 01 00.
        message.add((version and 0xFF).toByte())
        message.add(((version shr 8) and 0xFF).toByte())
        message.add(((version shr 16) and 0xFF).toByte())
        message.add(((version shr 24) and 0xFF).toByte())
        message.add(hardwareIdLength)
        message.addAll(hardwareId.take(50))

        return message.toByteArray()
    }

    suspend fun handleResponse(response: Byte) {
        // Cancelling first stops a pending timeout from later overwriting the state set here with
        // Pending and queueing a duplicate request.
        responseTimeoutJob?.cancel()
        responseTimeoutJob = null

        // Codes 0, 1 and 3 map directly to a state. Code 4 asks to retry, so the request is queued
        // again. Any other code, including 2, becomes Unavailable.
        state = when (response) {
            0.toByte() -> ActivationState.Authorised
            1.toByte() -> ActivationState.NotAuthorised
            3.toByte() -> ActivationState.WrongCustomer
            4.toByte() -> {
                SocketClient.addActivationRequestToQueue()
                ActivationState.Pending
            }
            else -> ActivationState.Unavailable
        }
    }

    // Start waiting for a response
    suspend fun startTimeout() {
        // Any earlier timeout is cancelled, so only one runs at a time, and each call restarts the
        // full 5-second window.
        responseTimeoutJob?.cancel()
        responseTimeoutJob = CoroutinesUtility.IOScope().launch {
            delay(AWAIT_RESPONSE_TIME)
            responseTimeoutJob = null
            SocketClient.addActivationRequestToQueue()
            state = ActivationState.Pending
        }
    }

}
