/*
 * Builds a reply to a user enquiry and sends it off the calling thread. The content is the
 * enquiry's sequence number followed by one response byte. That content is wrapped in a
 * TransmitMessage and handed to SocketClient.
 */
package com.ralvirex.driverapp.businesslogic.userenquiry.controllers

import com.ralvirex.driverapp.businesslogic.base.controllers.XamarinController
import com.ralvirex.driverapp.businesslogic.base.services.SocketClient
import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.udp.models.TransmitMessage
import com.ralvirex.driverapp.businesslogic.userenquiry.models.EnquiryResponse
import com.ralvirex.driverapp.businesslogic.utils.reverseEndian
import com.ralvirex.driverapp.businesslogic.utils.toByteArray

import kotlinx.coroutines.launch

object UserEnquiryController{
    /**
     * Send a response to a user enquiry
     * @param sequenceNumber The sequence number of the enquiry message
     * @param response The user enquiry response
     */
    fun sendUserEnquiryResponse(sequenceNumber: Int, response: EnquiryResponse) {
        // Returns at once and the send runs on the IO scope, so any failure there is not thrown to
        // the caller.
        CoroutinesUtility.IOScope().launch {
            val contentByteList = mutableListOf<Byte>()
            // toByteArray is big-endian, so reversing it gives little-endian; for example, 258
            // becomes 02 01 00 00.
            contentByteList.addAll(sequenceNumber.toByteArray().reverseEndian().toList())
            // The content is always five bytes long.
            contentByteList.add(response.value)

            val message = TransmitMessage(
                GlobalMessages.MobileToBaseMessage.UserEnquiryResponse.byte,
                0,
                XamarinController.buildControlByte(true, false),
                contentByteList.toByteArray(),
                false,
                true,
                0L,
                false,
                GlobalMessages.MessageSource.Default)
            SocketClient.send(message)
        }
    }
}
