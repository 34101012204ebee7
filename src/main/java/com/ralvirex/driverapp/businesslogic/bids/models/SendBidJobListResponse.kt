/*
 * Sends a stored payload as the bid job list response when the await-response manager asks for it.
 * The work runs on an IO coroutine, where the device stamp is attached and the encoder transmits
 * the result under the response code to the given source.
 */
package com.ralvirex.driverapp.businesslogic.bids.models

import com.ralvirex.driverapp.businesslogic.base.services.AwaitResponseManager
import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import com.ralvirex.driverapp.businesslogic.taxidatasource.CommandEncoder
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages

import kotlinx.coroutines.launch

class SendBidJobListResponse(private val data: ByteArray) : AwaitResponseManager.SendMessageDelegate {
    override fun sendMessage(source: GlobalMessages.MessageSource): Boolean {
        CoroutinesUtility.IOScope().launch {
            val code = GlobalMessages.MobileToBaseMessage.BidJobListResponse.byte
            val fullData = CommandEncoder.attachDeviceStamp(data)
            CommandEncoder.transmitCommand(code, false, fullData, 3, source)
        }
        // Returns true as soon as the coroutine is launched, so true does not mean the
        // transmission has finished or succeeded.
        return true
    }
}
