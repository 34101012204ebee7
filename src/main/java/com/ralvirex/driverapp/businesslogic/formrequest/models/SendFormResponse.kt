/*
 * Delegate that AwaitResponseManager calls to transmit a form response. For one message id it
 * attaches the device stamp, then it sends the bytes on a background coroutine.
 */
package com.ralvirex.driverapp.businesslogic.formrequest.models

import com.ralvirex.driverapp.businesslogic.base.services.AwaitResponseManager
import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import com.ralvirex.driverapp.businesslogic.taxidatasource.CommandEncoder
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import kotlinx.coroutines.launch

class SendFormResponse(
    private val messageId: Byte,
    private var data: ByteArray
) : AwaitResponseManager.SendMessageDelegate {

    override fun sendMessage(source: GlobalMessages.MessageSource): Boolean {
        if (messageId == GlobalMessages.BaseToMobileMessage.FormRequest_0x67.byte) {
            // The stamped bytes replace the data field, so later calls see the stamped array.
            data = CommandEncoder.attachDeviceStamp(data)
        }

        CoroutinesUtility.IOScope().launch {
            CommandEncoder.transmitCommand(
                messageId,
                false,
                data,
                3,
                source
            )
        }

        // Returns true at once, before the launched transmission has run, so a failure in
        // transmitCommand does not change this result.
        return true
    }
}
