package com.ralvirex.driverapp.businesslogic.taxidatasource

import com.ralvirex.driverapp.businesslogic.autoplot.AutoPlotHandler
import com.ralvirex.driverapp.businesslogic.devicesecurity.controllers.DeviceSecurityController
import com.ralvirex.driverapp.businesslogic.gps.models.AutoPlotPosition
import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.utils.ExtendedSharedFlow

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Sends auto-plot positions as AutoPlot messages with 2 retry attempts, and publishes the
 * auto-plotting state to collectors of extendedSharedFlow.
 */
object AutoPlotController {

    /**
     * Starts false. A StateFlow ignores a value equal to its current one, so repeated start or
     * stop calls notify collectors only once.
     */
    private val autoPlotChangeFlow = MutableStateFlow(false)
    val extendedSharedFlow = ExtendedSharedFlow(autoPlotChangeFlow)

    fun ackOrNakReceived() {
        AutoPlotHandler.ackOrNakReceived()
    }

    fun sendAutoPlot(aPosition: AutoPlotPosition) {
        CoroutinesUtility.IOScope().launch {
            CommandEncoder.transmitCommand(
                GlobalMessages.MobileToBaseMessage.AutoPlot.byte, false, aPosition.createMessage(), 2,
                GlobalMessages.MessageSource.AutoPlot
            )
        }
    }

    fun sendAutoPlotInvalid(aPosition: AutoPlotPosition) {
        CoroutinesUtility.IOScope().launch {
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
        // With location updates enabled, start and stop both return early, so neither the handler
        // nor the flow changes.
        if (DeviceSecurityController.locationUpdateEnabled) {
            return
        }
        AutoPlotHandler.start()
        // The emit runs on the IO scope, so collectors may see the new state after this method
        // returns.
        CoroutinesUtility.IOScope().launch {
            autoPlotChangeFlow.emit(true)
        }
    }

    private fun stopAutoPlotting() {
        if (DeviceSecurityController.locationUpdateEnabled) {
            return
        }
        AutoPlotHandler.stop()
        CoroutinesUtility.IOScope().launch {
            autoPlotChangeFlow.emit(false)
        }
    }
}
