/*
 * Keeps a single app-wide flag for whether the driver is viewing zones. Each assignment passes the
 * new value to XamarinController. When the flag is set to true while MdtStatusController reports
 * busy, it also sends a DriverViewingZones message with an empty payload through SocketClient on
 * an IO coroutine.
 */
package com.ralvirex.driverapp.businesslogic.zones.controllers

import com.ralvirex.driverapp.businesslogic.base.controllers.XamarinController
import com.ralvirex.driverapp.businesslogic.base.services.SocketClient
import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import com.ralvirex.driverapp.businesslogic.mdtstatus.controllers.MdtStatusController
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages.MessageSource
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages.MobileToBaseMessage
import com.ralvirex.driverapp.businesslogic.udp.models.TransmitMessage
import kotlinx.coroutines.launch

object BusinessLogicZonesController {
    /**
     * Allows XF code to mimic [MdtStatusController] in telling driver mdt if zones are opened or not!
     */
    var viewingZones = false
        /**
         * JvmStatic gives Java callers a static setter on the object.
         */
        @JvmStatic
        set(value) {
            field = value

            XamarinController.setViewingZones(value)

            // Only switching on while busy sends a message; switching off or being idle only
            // updates the flag.
            if (value && MdtStatusController.status.busy) {
                // The send runs on an IO coroutine, so the setter returns without waiting on the
                // socket.
                CoroutinesUtility.IOScope().launch {
                    val msg = TransmitMessage(
                        MobileToBaseMessage.DriverViewingZones.byte, data = byteArrayOf(), controlByte = XamarinController.buildControlByte(
                            true, false
                        ),
                        source = MessageSource.None
                    )
                    SocketClient.send(msg)
                }
            }
        }
}
