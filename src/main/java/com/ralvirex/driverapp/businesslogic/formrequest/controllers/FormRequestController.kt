/*
 * Turns an incoming form request packet into one pending FormRequest held in a shared field, and
 * turns the same request back into a response once its values are filled in.
 * handleFormRequestMessage parses the packet, replaces the pending request and signals listeners
 * through a Unit shared flow. Listeners then read items and fill in each field's value.
 * sendFormResponse serializes those values, clears the pending request and hands the bytes to
 * AwaitResponseManager, so it only sends something after a request has been handled.
 */
package com.ralvirex.driverapp.businesslogic.formrequest.controllers

import com.ralvirex.driverapp.businesslogic.base.datastructures.ByteReader
import com.ralvirex.driverapp.businesslogic.base.datastructures.ByteWriter
import com.ralvirex.driverapp.businesslogic.base.services.AwaitResponseManager
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.formrequest.models.FormRequest
import com.ralvirex.driverapp.businesslogic.formrequest.models.FormRequestData
import com.ralvirex.driverapp.businesslogic.formrequest.models.SendFormResponse
import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import com.ralvirex.driverapp.businesslogic.locale.controllers.EncodingController
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.udp.packets.Packet
import com.ralvirex.driverapp.businesslogic.utils.ExtendedSharedFlow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

object FormRequestController {
    /**
     * Field id that parseRequest fills with the driver PIN and marks as preset.
     */
    private const val PIN_ID: Short = 1

    private var formRequest: FormRequest? = null

    /**
     * With the default settings there is no replay, so an emit made while nothing collects is
     * lost.
     */
    private val formRequestFlow: MutableSharedFlow<Unit> = MutableSharedFlow()

    @JvmStatic
    val extendedFormItemsFlow = ExtendedSharedFlow(formRequestFlow)

    @JvmStatic
    val items: List<FormRequestData>
        get() = formRequest?.requests ?: emptyList()

    fun handleFormRequestMessage(packet: Packet) {
        // A malformed packet stores null, which drops any earlier request, and the flow still
        // emits.
        formRequest = parseRequest(packet.data)
        // emit is a suspend function, so it runs in a launched coroutine instead of blocking the
        // caller.
        CoroutinesUtility.IOScope().launch {
            formRequestFlow.emit(Unit)
        }
    }

    @JvmStatic
    fun clear() {
        formRequest = null
    }

    /**
     * Returns false when no request is pending. Otherwise it returns the result from
     * AwaitResponseManager.
     */
    fun sendFormResponse(): Boolean {
        formRequest?.let { request ->
            val messageId = request.messageId
            val data = createResponseMessage(request)
            // The request is cleared before sending, so it is used up even if the send returns
            // false.
            clear()
            return AwaitResponseManager.sendCommandAwaitingResponse(
                SendFormResponse(
                    messageId.toByte(),
                    data
                ), GlobalMessages.MessageSource.Default
            )
        }

        return false
    }

    private fun parseRequest(data: ByteArray): FormRequest? {
        try {
            ByteReader(data).run {
                // The header is read in order: message id, version number, then sequence number.
                val newRequest = FormRequest(
                    readUByte(), readUByte(), readUByte()
                )

                // The count byte is read once, when the range is built, and fields follow it one
                // after another.
                for (i in 0 until readUByte().toInt()) {
                    val item = FormRequestData.readBytes(this)
                    when (item.id) {
                        PIN_ID -> {
                            item.isPreset = true
                            item.value = ApiConfiguration.driverPin.toString()
                        }
                    }

                    newRequest.requests.add(item)
                }

                return newRequest
            }
        } catch (e: Exception) {
            // A malformed packet leaves no form request
        }

        return null
    }

    /**
     * Output layout: version, field count, then for each field its id, its format byte and either
     * a 4-byte int or a length-prefixed encoded string.
     */
    private fun createResponseMessage(formRequest: FormRequest): ByteArray {
        val writer = ByteWriter().apply {
            writeByte(formRequest.versionNumber.toByte())
            writeByte(formRequest.requests.size.toByte())

            for (item in formRequest.requests) {
                writeByte(item.fieldId.toByte())
                writeByte(item.formatByte.toByte())
                if (!item.text) {
                    // An empty or non-numeric value such as "12a" is sent as 0.
                    val intValue = item.value.toIntOrNull() ?: 0
                    writeInt(intValue)
                } else {
                    val bytes = EncodingController.getBytes(item.value)
                    // The length must fit one unsigned byte, so a 300-byte value gets 255 here.
                    writeByte(bytes.size.coerceAtMost(255).toByte())
                    writeBytes(bytes)
                }
            }
        }

        return writer.closeAndRetrieve()
    }
}
