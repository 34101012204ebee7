/*
 * Sends auto-plot position reports and switches auto-plotting on or off, publishing the on/off
 * state to collectors through a state flow. Both sends launch on the IO scope, so callers return
 * before anything is transmitted. Start and stop do nothing while device location updates are
 * enabled, leaving the handler and the flow untouched.
 */
package com.ralvirex.driverapp.businesslogic.taxidatasource

import com.ralvirex.driverapp.businesslogic.autoplot.AutoPlotHandler
import com.ralvirex.driverapp.businesslogic.devicesecurity.controllers.DeviceSecurityController
import com.ralvirex.driverapp.businesslogic.gps.models.AutoPlotPosition
import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.utils.ExtendedSharedFlow

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

object AutoPlotController {

    /**
     * Starts false, and a StateFlow skips setting an equal value, so collectors only observe
     * actual changes.
     */
    private val autoPlotChangeFlow = MutableStateFlow(false)
    val extendedSharedFlow = ExtendedSharedFlow(autoPlotChangeFlow)

    fun ackOrNakReceived() {
        AutoPlotHandler.ackOrNakReceived()
    }

    fun sendAutoPlot(aPosition: AutoPlotPosition) {
        CoroutinesUtility.IOScope().launch {
            // Uses the encoder's raw overload: false leaves the GPS bit out of the control byte
            // and 2 is the retry count.
            CommandEncoder.transmitCommand(
                GlobalMessages.MobileToBaseMessage.AutoPlot.byte, false, aPosition.createMessage(), 2,
                GlobalMessages.MessageSource.AutoPlot
            )
        }
    }

    fun sendAutoPlotInvalid(aPosition: AutoPlotPosition) {
        CoroutinesUtility.IOScope().launch {
            // Same framing as a valid plot; only the payload comes from the invalid-message
            // builder.
            CommandEncoder.transmitCommand(
                GlobalMessages.MobileToBaseMessage.AutoPlot.byte, false, aPosition.createInvalidMessage(), 2,
                GlobalMessages.MessageSource.AutoPlot
            )
        }
    }

    fun updateAutoPlottingState(aState: Boolean) {
        // Auto-plot functionality is not required if the driver is running on a device that uses
        // the driver app location
        if (aState) {
            startAutoPlotting()
        } else {
            stopAutoPlotting()
        }
    }

    private fun startAutoPlotting() {
        if (DeviceSecurityController.locationUpdateEnabled) {
            return
        }
        // The handler is started before the flow flips, so a collector seeing true finds it
        // already running.
        AutoPlotHandler.start()
        // The value is set before this method returns; collectors may still see the new state
        // after it returns.
        autoPlotChangeFlow.value = true
    }

    private fun stopAutoPlotting() {
        if (DeviceSecurityController.locationUpdateEnabled) {
            return
        }
        AutoPlotHandler.stop()
        autoPlotChangeFlow.value = false
    }
}
