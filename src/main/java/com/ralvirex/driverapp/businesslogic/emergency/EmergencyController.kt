/*
 * Handles the emergency (panic) feature for both sending and receiving. A hardware or UI panic
 * triggers sendEmergencyCommand, which transmits an emergency plot and retries every
 * panicRepeatTime until onAck, the MDT status turning to emergency, or an echo of this unit's own
 * MDT id cancels retryJob. Incoming emergency messages from other units go through handleResponse,
 * which parses them and holds their position for clearEmergencyDelay before clearing it.
 * initialise should run first, since it arms the hardware button and starts the status watcher
 * that stops retries.
 */
package com.ralvirex.driverapp.businesslogic.emergency

import com.ralvirex.driverapp.businesslogic.base.controllers.XamarinController
import com.ralvirex.driverapp.businesslogic.base.datastructures.ByteReader
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.devicesecurity.controllers.DeviceSecurityController
import com.ralvirex.driverapp.businesslogic.gps.models.MapPoint
import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import com.ralvirex.driverapp.businesslogic.locale.controllers.EncodingController
import com.ralvirex.driverapp.businesslogic.mdtstatus.controllers.MdtStatusController
import com.ralvirex.driverapp.businesslogic.taxidatasource.AutoPlotController
import com.ralvirex.driverapp.businesslogic.taxidatasource.CommandEncoder
import com.ralvirex.driverapp.businesslogic.taxidatasource.Commands
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

object EmergencyController {
    private const val panicBounceTime = 100

    private var statusJob: Job? = null
    private var retryJob: Job? = null
    private var clearEmergencyJob: Job? = null

    /**
     * Volatile because onAck may set it from another thread while the send coroutine reads it.
     */
    @Volatile
    private var ackReceived = false

    private var emergencyPosition: MapPoint? = null

    fun initialise(){
        cancelRetryEmergency()
        XamarinController.initHardwarePanicButton(panicBounceTime)
        statusJob?.cancel()
        // Any earlier collector is cancelled first, so calling initialise again leaves only one
        // watcher.
        statusJob = CoroutinesUtility.IOScope().launch {
            MdtStatusController.statusChangeFlow.collectLatest {
                if(MdtStatusController.emergency)
                    cancelRetryEmergency()
            }
        }
    }

    @JvmStatic
    fun onPanicButtonPressed() {
        // The panic button only acts when vehicle parameters are overridden, systemVersion is
        // above 2 and panicButton is enabled.
        if (DeviceSecurityController.overrideVehicleParameters && DeviceSecurityController.systemVersion > 2) {
            if(DeviceSecurityController.panicButton)
                sendEmergencyCommand()
        }
    }

    @JvmStatic
    fun sendEmergencyCommand(){
        //Nothing to send once the status is already emergency.
        if(MdtStatusController.emergency)
            return
        CoroutinesUtility.IOScope().launch {
            // Reset before transmitting, so an ack that arrives during transmitCommand is seen by
            // the check below and no retry is scheduled.
            ackReceived = false
            CommandEncoder.transmitCommand(GlobalMessages.MobileToBaseMessage.CommandPlot,
                Commands.Command.Emergency.value, 0xFF.toUByte().toByte(), GlobalMessages.MessageSource.Panic)
            AutoPlotController.updateAutoPlottingState(true)
            if(ackReceived)
                return@launch
            retryJob?.cancel()
            // Only one retry is pending at a time. After the delay the retry clears its own
            // reference and sends again, which first checks the emergency status and stops the
            // chain once it is set.
            retryJob = CoroutinesUtility.IOScope().launch {
                delay(panicRepeatTime)
                retryJob = null
                sendEmergencyCommand()
            }
        }
    }

    @JvmStatic
    fun hasEmergency() = emergencyPosition !=null

    @JvmStatic
    fun getEmergencyLocation() = emergencyPosition

    fun onAck(){
        ackReceived = true
        cancelRetryEmergency()
    }

    fun handleResponse(data:ByteArray){
        val emergency = parseMessage(data)?:return
        // A message carrying this unit's own MDT id is its own emergency reflected back, so it is
        // treated as confirmation and not shown as someone else's.
        if(emergency.controlFlags.hasMdtId&& emergency.mdtId.toInt()== ApiConfiguration.mdtId){
            cancelRetryEmergency()
            return
        }
        emergencyPosition = emergency.mapPoint
        emergency.userMessage.let {
            if(!it.isNullOrBlank())
                XamarinController.onUserMessage(it, 1, 6)
        }
        // Each new emergency restarts the clear timer, so the position stays for
        // clearEmergencyDelay after the most recent message.
        clearEmergencyJob?.cancel()
        clearEmergencyJob = CoroutinesUtility.IOScope().launch {
            delay(clearEmergencyDelay)
            clearEmergencyJob = null
            emergencyPosition = null
        }
    }

    fun cancelRetryEmergency(){
        retryJob?.cancel()
        retryJob = null
    }

    private fun parseMessage(data:ByteArray):Emergency?{
        if(data.isEmpty())
            return null
        val result = Emergency()
        val byteReader = ByteReader(data)
        // The fixed header takes 31 bytes: four single bytes, the ushort id, the two coordinate
        // ints, a short, two ints, two bytes and five bytes. Unused fields are read only to
        // advance the position.
        byteReader.readUByte()
        result.level = byteReader.readUByte()
        val flags = EmergencyControlByte(byteReader.readUByte())
        result.controlFlags = flags
        byteReader.readUByte()
        result.mdtId = byteReader.readUShort()
        val x =  byteReader.readInt()
        val y =  byteReader.readInt()
        result.mapPoint = if(flags.hasMapPosition) MapPoint(x,y) else MapPoint.Invalid
        byteReader.readShort()
        byteReader.readInt()
        byteReader.readInt()
        byteReader.readUByte()
        byteReader.readUByte()
        byteReader.readBytes(5)
        if(flags.hasUserTextMessage){
            val len = byteReader.readUByte().toInt()
            if(len>0){
                // The text is length-prefixed. Each two-character sequence backslash-zero becomes
                // a newline, and trailing newlines are trimmed.
                result.userMessage = EncodingController.getString(byteReader.readBytes(len)).replace("\\0","\n").trimEnd('\n')
            }
        }
        return result
    }

    class Emergency{
        lateinit var controlFlags: EmergencyControlByte
        var level: UByte = 0u
        var mdtId: UShort = 0u
        var userMessage:String?=null
        var mapPoint: MapPoint = MapPoint.Invalid
    }

    /**
     * The flags are independent bits: 0x01 id present, 0x08 position present, 0x40 text present.
     * For example, 0x49 sets all three.
     */
    data class EmergencyControlByte(val controlByte:UByte){
        val hasMapPosition
            get() = (controlByte.toInt() and  0x08)!=0

        val hasUserTextMessage
            get() = (controlByte.toInt() and  0x40)!=0

        val hasMdtId
            get() = (controlByte.toInt() and  0x01)!=0
    }

    private val panicRepeatTime:Long = 30000//30 seconds
    private val clearEmergencyDelay:Long = 600000//10 mins
}
