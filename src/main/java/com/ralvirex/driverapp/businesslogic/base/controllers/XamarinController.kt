/*
 * Connects the Android app and an IKmpService implementation in both directions. The app calls
 * XamarinController, which forwards each call to the service stored by setUp. The service calls
 * back into XamarinObserver, which setUp registers and which hands each callback to an app
 * controller such as MdtStatusController, EndPointRequester, SocketClient or GpsController. setUp
 * must run before any forwarder that reads kmpService without first checking isServiceReady,
 * because that getter throws while no service is stored. Suspend forwarders switch to
 * Dispatchers.Main before calling the service, and observer callbacks that do I/O launch their
 * work on IO scopes and return at once.
 */
package com.ralvirex.driverapp.businesslogic.base.controllers

import com.ralvirex.driverapp.businesslogic.auth.controllers.AuthenticationController
import com.ralvirex.driverapp.businesslogic.auth.models.UpdateResult
import com.ralvirex.driverapp.businesslogic.autoplot.AutoPlotHandler
import com.ralvirex.driverapp.businesslogic.base.models.JobMessageRepeatedResponse
import com.ralvirex.driverapp.businesslogic.base.services.SocketClient
import com.ralvirex.driverapp.businesslogic.devicesecurity.controllers.DeviceSecurityController
import com.ralvirex.driverapp.businesslogic.emergency.EmergencyController
import com.ralvirex.driverapp.businesslogic.externalcardhandler.models.ExternalCardTransaction
import com.ralvirex.driverapp.businesslogic.gps.controllers.GpsController
import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import com.ralvirex.driverapp.businesslogic.locationupdates.controllers.LocationUpdatesController
import com.ralvirex.driverapp.businesslogic.mdtstatus.controllers.MdtStatusController
import com.ralvirex.driverapp.businesslogic.mdtstatus.models.MdtStatus
import com.ralvirex.driverapp.businesslogic.messages.controllers.DriverMessageController
import com.ralvirex.driverapp.businesslogic.ping.controllers.LocationCache
import com.ralvirex.driverapp.businesslogic.taxidatasource.AutoPlotController
import com.ralvirex.driverapp.businesslogic.taxidatasource.Commands
import com.ralvirex.driverapp.businesslogic.udp.controllers.StatusMessageController
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages
import com.ralvirex.driverapp.businesslogic.udp.models.TransmitMessage
import com.ralvirex.driverapp.businesslogic.utils.toHex
import com.ralvirex.driverservice.RalvirexDriverMessage
import com.ralvirex.driverservice.RalvirexInitState
import com.ralvirex.driverservice.DeviceSecurityHolder
import com.ralvirex.driverservice.ExternalCardTransactionHolder
import com.ralvirex.driverservice.IKmpService
import com.ralvirex.driverservice.IKmpServiceObserver
import com.ralvirex.driverservice.MdtStatusHolder
import com.ralvirex.driverservice.MessageRepeatedResponse
import com.ralvirex.driverservice.PlotPosition

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Being a singleton, one stored service and one observer are shared by every caller in the
 * process.
 */
object XamarinController {
    /**
     * This is the only readiness check that never throws. It is false both before setUp and while
     * a stored service reports serviceReady as false.
     */
    val isServiceReady: Boolean
        get() = _kmpService?.serviceReady == true

    /**
     * Stays null until setUp runs. Nothing in this object sets it back to null.
     */
    private var _kmpService: IKmpService? = null
    /**
     * Non-null view of the stored service. Any member that reads it before setUp throws
     * NullPointerException, including members that then check kmpService.serviceReady.
     */
    private val kmpService: IKmpService
        get() = _kmpService!!

    /**
     * Stores the service before anything else so that observer callbacks which call kmpService,
     * such as saveDeviceSecurity, can reach it. It then registers the observer and resets the app
     * controllers so they start from their initial state for this service.
     */
    @JvmStatic
    fun setUp(kmpService: IKmpService) {
        AnalyticsController.log("XamarinController", "setUp")
        this._kmpService = kmpService
        kmpService.setObserver(XamarinObserver)
        resetControllerState()
    }

    @JvmStatic
    fun resetControllerState() {
        AnalyticsController.log("XamarinController", "resetControllerState")
        MdtStatusController.initialise()
        LocationUpdatesController.initialise()
        EmergencyController.initialise()
        GpsController.initialise()
    }

    /**
     * Runs on the main dispatcher and drops the packet silently when the service is not ready. The
     * hex dump is logged only for packets that are actually forwarded.
     */
    suspend fun determineAutoplotState(packet: ByteArray) {
        withContext(Dispatchers.Main) {
            if (!isServiceReady) return@withContext
            AnalyticsController.log("XamarinController", "determineAutoplotState: " + packet.toHex())
            kmpService.determineAutoplotState(packet)
        }
    }

    /**
     * Uses the same main-thread hop and readiness guard as determineAutoplotState, but hands the
     * packet to onPacketsReceived.
     */
    suspend fun onReceiveXamarinUdpPacket(packet: ByteArray) {
        withContext(Dispatchers.Main) {
            if (!isServiceReady) return@withContext
            AnalyticsController.log("XamarinController", "onReceiveXamarinUdpPacket: " + packet.toHex())
            kmpService.onPacketsReceived(packet)
        }
    }

    /**
     * Uses the same guard as the packet forwarders but logs nothing, so dropped acks leave no
     * trace in analytics.
     */
    suspend fun onAckOrNak(messageSource: Int, ack: Boolean, retryCount: Int) {
        withContext(Dispatchers.Main) {
            if (!isServiceReady) return@withContext
            kmpService.onMessageAckOrNak(messageSource, ack, retryCount)
        }
    }

    /**
     * Has no readiness guard and reads kmpService directly, so it throws if setUp has not run.
     */
    fun sendSignature(): Boolean = kmpService.sendSignature()

    /**
     * By default the ack is treated as not being a ping ack. The call is dropped when the service
     * is not ready.
     */
    suspend fun ackReceived(isPingAck: Boolean = false) {
        withContext(Dispatchers.Main) {
            if (!isServiceReady) return@withContext
            kmpService.ackReceived(isPingAck)
        }
    }

    fun buildControlByte(expectsAck: Boolean, gpsAttached: Boolean): Byte {
        return kmpService.buildControlByte(expectsAck, gpsAttached)
    }

    /**
     * Runs on the main dispatcher with no readiness check. If the service returns null, a default
     * MessageRepeatedResponse is used instead, so the caller always receives a
     * JobMessageRepeatedResponse built from its ignoreJob and detailedAck.
     */
    suspend fun checkJobIsRepeated(
        packet: ByteArray,
        detailedAck: ByteArray?
    ): JobMessageRepeatedResponse {
        return withContext(Dispatchers.Main) {
            val message =
                kmpService.checkMessageIsRepeated(packet, detailedAck)
                    ?: MessageRepeatedResponse()
            return@withContext JobMessageRepeatedResponse(message.ignoreJob, message.detailedAck)
        }
    }

    fun setViewingZones(viewingZones: Boolean) {
        kmpService.setViewingZones(viewingZones)
    }

    /**
     * The catch also covers the NullPointerException thrown before setUp. Only the exception
     * message is logged, and nothing is rethrown to the caller.
     */
    fun onUpdateFinished(activation: Boolean, updateResult: UpdateResult) {
        try {
            kmpService.onUpdateFinished(activation, updateResult.value)
        } catch (ex: Exception) {
            AnalyticsController.log("XamarinController", "exception occurred: " + ex.message)
        }
    }

    fun updateDeviceSecurity(holder: DeviceSecurityHolder) =
        kmpService.updateDeviceSecurity(holder)

    /**
     * Skipped silently when the service is not ready.
     */
    fun setDeviceFingerprint(
        fingerprint1: String,
        fingerprint2: String,
        deviceGuid: ByteArray
    ) {
        if (!isServiceReady) return
        kmpService.setDeviceFingerprint(fingerprint1, fingerprint2, deviceGuid)
    }

    /**
     * Skipped silently when the service is not ready. The error is logged only when it is passed
     * on.
     */
    fun setActivationError(activationError: RalvirexInitState) {
        if (!isServiceReady) return
        AnalyticsController.log("XamarinController", "setActivationError: $activationError")
        kmpService.setActivationError(activationError)
    }

    fun saveMdtIdOnLogin(mdtId: Int) = kmpService.saveMdtIdOnLogin(mdtId)
    fun updateUISettings() = kmpService.updateUiSettingsFromParameters()
    fun saveSoftwareVersions(requiredVersion: Int, minimumVersion: Int, storeVersion: Int) {
        kmpService.saveSoftwareVersionsAfterLogin(requiredVersion, minimumVersion, storeVersion)
    }

    fun onNewPositionWithFix(latitude: Int, longitude: Int) {
        if (!isServiceReady) return
        kmpService.onNewPositionWithFix(latitude, longitude)
    }

    /**
     * Asks the service for the code page that belongs to the device-security country value,
     * converted to Int.
     */
    fun getCodePage(): Int =
        kmpService.getLocaleCodePage(DeviceSecurityController.deviceSecurity.country.value.toInt())

    /**
     * Returns Unit. It exits silently when the service is not ready.
     */
    fun onMessageReceived(message: ByteArray) {
        if (!isServiceReady) return
        return kmpService.onMessageReceived(message)
    }

    fun phoneCustomer(jobStage: Byte) = kmpService.phoneCustomer(jobStage)
    fun checkExternalMeter(): Boolean = kmpService.checkExternalMeter()
    fun beginFareCalculation() = kmpService.beginFareCalculation()
    fun updateCurrentJobStage(completedJobStages: ByteArray?): Boolean =
        kmpService.updateCurrentJobStage(completedJobStages)

    fun recoverJobState() = kmpService.recoverJobState()
    fun createRankJob() = kmpService.createRankJob()
    fun startJourneyWaiting() = kmpService.startJourneyWaiting()
    fun startJourneyDistance() = kmpService.startJourneyDistance()
    fun clearReceipt() = kmpService.clearReceipt()
    fun endJourney() = kmpService.endJourney()
    fun endHireMeter() = kmpService.endHireMeter()
    /**
     * Narrowing to Short keeps only the low 16 bits. For example, zone 70000 becomes 4464 (70000 −
     * 65536).
     */
    fun getZoneName(zone: Int): String = kmpService.getZoneName(zone.toShort())

    @JvmStatic
    fun setPayByLinkUrl(url: String?) = kmpService.setPayByLinkUrl(url)
    fun isMeterOn(): Boolean = kmpService.isMeterOn()
    fun getXamarinVersionString(): String = kmpService.versionString
    fun isJourneyWaitingStarted(): Boolean = kmpService.journeyWaitingStarted

    fun onMdtStatusChanged() = kmpService.onMdtStatusChanged()

    fun handleNotifications(
        userData: ByteArray,
        offset: Int,
        length: Int
    ) = kmpService.handleNotifications(userData, offset, length)

    fun getOdometerDistance(): ByteArray = kmpService.odometerDistance
    fun getOdometerWaitingTime(): ByteArray = kmpService.odometerWaitingTime
    fun updateConnectionList() = kmpService.updateConnectionList()
    fun remoteHostChanged() = kmpService.onRemoteHostChanged()
    /**
     * The && stops early, so the service is not queried when it is not ready and the result is
     * then false.
     */
    fun isChosenDestinationNull(): Boolean =
        kmpService.serviceReady && kmpService.isChosenDestinationNull()

    fun setMeterEmulation(enabled: Boolean? = null) = kmpService.setMeterEmulation(enabled)
    fun setDoingRingback(ringback: Boolean) = kmpService.setDoingRingback(ringback)
    fun reTransmit() = kmpService.reTransmit()
    /**
     * These guarded members check kmpService.serviceReady rather than isServiceReady. They skip
     * silently when a stored service is not ready, but still throw if setUp has not run.
     */
    fun clearChosenDestination() {
        if (!kmpService.serviceReady) return
        kmpService.clearChosenDestination()
    }

    fun sendNextSignature() {
        if (!kmpService.serviceReady) return
        kmpService.sendNextSignature()
    }

    fun setSelectedZone(zone: Short) {
        if (!kmpService.serviceReady) return
        kmpService.setSelectedZone(zone)
    }

    fun externalCreditCardChanged() {
        if (!kmpService.serviceReady) return
        kmpService.externalCreditCardDriverChanged()
    }

    fun hireMeter() {
        if (!kmpService.serviceReady) return
        kmpService.hireMeter()
    }

    /**
     * Both meter queries return false instead of asking the service while it is not ready.
     */
    fun isMeterActive(): Boolean = kmpService.serviceReady && kmpService.isMeterActive()
    fun isMeterDisabledByMessage(): Boolean =
        kmpService.serviceReady && kmpService.isMeterDisabledByMessage()

    fun setMeterDisableByMessage(disabled: Boolean) {
        if (!kmpService.serviceReady) return
        kmpService.setMeterDisabledByMessage(disabled)
    }

    /**
     * Returns false while the service is not ready.
     */
    fun getStartMeterWhenPickedUp(): Boolean =
        kmpService.serviceReady && kmpService.isMeterStartedWhenPickedUp()

    fun setStartMeterWhenPickedUp(start: Boolean) {
        if (!kmpService.serviceReady) return
        kmpService.setMeterStartedWhenPickedUp(start)
    }

    fun updateMeterSurge(statusBusy: Boolean) {
        if (!kmpService.serviceReady) return
        kmpService.updateMeterSurge(statusBusy)
    }

    fun initHardwarePanicButton(panicBounceTime: Int) =
        kmpService.initHardwarePanicButton(panicBounceTime)

    fun onUserMessage(message: String, type: Int, mode: Int) =
        kmpService.onUserMessage(message, type, mode)

    fun onBaseSystemDataReceived() = kmpService.onBaseSystemDataReceived()

    /**
     * Returns 0 while the service is not ready. The Short zone from the service is widened with
     * its sign kept, so −1 stays −1.
     */
    fun getSuggestedZone(
        latitudeMilliArcSeconds: Int,
        longitudeMilliArcSeconds: Int
    ): Int {
        if (!kmpService.serviceReady) return 0
        return kmpService.getZoneContainingPoint(latitudeMilliArcSeconds, longitudeMilliArcSeconds).toInt()
    }


    /**
     * Receives callbacks from the KMP service and forwards them to the app's controllers.
     */
    object XamarinObserver : IKmpServiceObserver {
        /**
         * Each call creates a new IO scope and returns before the endpoint request finishes.
         * Nothing in this object keeps or cancels that scope.
         */
        override fun setOnConnectionEstablished() {
            CoroutineScope(Dispatchers.IO).launch {
                EndPointRequester.getLatestEndpoints()
            }
        }

        /**
         * Uses the same fire-and-forget IO launch as setOnConnectionEstablished.
         */
        override fun setOnBaseContact() {
            CoroutineScope(Dispatchers.IO).launch {
                EndPointRequester.onBaseContact()
            }
        }

        override fun setBaseUnreachable() {
            CoroutineScope(Dispatchers.IO).launch {
                EndPointRequester.onBaseUnreachable()
            }
        }

        /**
         * Reads the flag synchronously on the caller's thread.
         */
        override fun onCanDisconnect(): Boolean = EndPointRequester.canDisconnect
        override fun setWebApiUnreachable(value: Boolean) {
            EndPointRequester.webApiUnreachable = value
        }

        /**
         * Driver details are cleared before the MDT status controller is told about the logoff.
         */
        override fun loggedOff() {
            StatusMessageController.clearDriverDetails()
            MdtStatusController.loggedOff()
        }

        /**
         * A null array is ignored. The file write happens on an IO scope, and only a successful
         * write is reported back to the service, on the main scope.
         */
        override fun saveDeviceSecurity(byteArray: ByteArray?, useUpdateDirectory: Boolean) {
            if (byteArray == null) return
            CoroutinesUtility.IOScope().launch {
                val success = DeviceSecurityController.writeToFile(byteArray)
                MainScope().launch {
                    if (success) kmpService.deviceSecurityFileUpdated()
                }
            }
        }

        /**
         * Logs on the caller's thread, then runs the authentication handling on a separate IO
         * coroutine.
         */
        override fun onConnectivityAvailable() {
            AnalyticsController.log("Xamarin", "onConnectivityAvailable")
            CoroutineScope(Dispatchers.IO).launch {
                AuthenticationController.onConnectivityAvailable()
            }
        }

        override fun applyDownloadedUpdates() {
            AuthenticationController.applyDownloadedUpdates()
        }

        /**
         * A null message is logged as the text "null" because of Kotlin's nullable toString.
         */
        override fun log(message: String?) = AnalyticsController.log("Xamarin", message.toString())

        override fun setRingbackDone() = MdtStatusController.setRingbackDone()
        override fun updateAutoPlottingState(state: Boolean) =
            AutoPlotController.updateAutoPlottingState(state)

        override fun updateMeterIndicator(enabled: Boolean) =
            MdtStatusController.updateMeterIndicator(enabled)

        override fun mdtUpdate(data: ByteArray, messageTypeInt: Int) =
            MdtStatusController.update(data, messageTypeInt)

        override fun makeBusy(hideDestination: Boolean?, pickedUp: Boolean, mobile: Boolean) {
            MdtStatusController.makeBusy(hideDestination, pickedUp, mobile)
        }

        /**
         * Copies the four payment fields from the service's holder into a new app-side
         * transaction.
         */
        override fun onExternalCardPaymentTaken(transactionHolder: ExternalCardTransactionHolder) {
            MdtStatusController.onExternalCardPaymentTaken(
                ExternalCardTransaction().apply {
                    fare = transactionHolder.fare
                    completed = transactionHolder.completed
                    privateCard = transactionHolder.privateCard
                    gratuity = transactionHolder.gratuity
                },
            )
        }

        override fun onPaymentRequired(fare: Long) = MdtStatusController.onPaymentRequired(fare)
        override fun scheduleStartWaiting(secondsToPickupDue: Int) =
            MdtStatusController.scheduleStartWaiting(secondsToPickupDue)

        override fun cancelStartWaiting() = MdtStatusController.cancelStartWaiting()

        /**
         * Builds a new snapshot on each call, so later changes to the status are not seen by the
         * returned holder. journeyStartTime goes into journeyStartTimeEpocMillis, and
         * remoteMeterDisconnected is taken from the controller rather than from status.
         */
        override fun getMdtStatus(): MdtStatusHolder = MdtStatusHolder().apply {
            initialised = MdtStatusController.status.initialised
            working = MdtStatusController.status.working
            busy = MdtStatusController.status.busy
            pickedUp = MdtStatusController.status.pickedUp
            bookedJob = MdtStatusController.status.bookedJob
            completedJobStages = MdtStatusController.status.completedJobStages
            journeyStartTimeEpocMillis = MdtStatusController.status.journeyStartTime
            externalCardPaymentTotalFare = MdtStatusController.status.externalCardPaymentTotalFare
            externalCardPaymentTotalGratuity =
                MdtStatusController.status.externalCardPaymentTotalGratuity
            externalCardPaymentTaken = MdtStatusController.status.externalCardPaymentTaken
            privateCard = MdtStatusController.status.privateCard
            paymentRequired = MdtStatusController.status.paymentRequired
            ringbackDone = MdtStatusController.status.ringbackDone
            awaitingSignature = MdtStatusController.status.awaitingSignature
            remoteMeterDisconnected = MdtStatusController.remoteMeterDisconnected
        }

        /**
         * Converts the raw byte through SelectDestinationMode.find before storing it on the shared
         * status.
         */
        override fun setSelectDestination(destinationMode: Byte) {
            MdtStatusController.status.selectDestinationMode =
                MdtStatus.SelectDestinationMode.find(destinationMode)
        }

        /**
         * Copies the current list into a new array, so the service's copy does not change when the
         * list changes.
         */
        override fun getDriverMessages(): Array<RalvirexDriverMessage> =
            DriverMessageController.driverMessages.toTypedArray()

        /**
         * Sends PickedUp as a CommandPlot message. (-1).toUByte() gives 255 as the second
         * argument.
         */
        override fun sendPickupCommand(): Boolean {
            return Commands.sendCommand(
                Commands.Command.PickedUp.value,
                (-1).toUByte(),
                GlobalMessages.MobileToBaseMessage.CommandPlot
            )
        }

        override fun sendCommand(aCommand: Int) = Commands.sendCommand(aCommand)

        /**
         * Both shorts are read as unsigned, so −1 becomes 65535 while 32767 stays 32767.
         */
        override fun statusReceived(aMessageMode: Short, aMessageZone: Short) =
            AutoPlotHandler.statusReceived(aMessageMode.toUShort().toInt(), aMessageZone.toUShort().toInt())

        /**
         * Builds a new PlotPosition from the current GPS position on each call, and this code
         * never returns null. Speed is widened to Double, state becomes its value, and
         * suggestedZone is narrowed to Short.
         */
        override fun getPlotPosition(): PlotPosition? {
            GpsController.getCurrentGpsPosition().let { currentGpsPosition ->
                val kmpPlotPosition = PlotPosition()
                kmpPlotPosition.utcTime = currentGpsPosition.utcTime
                kmpPlotPosition.latitudeDegrees = currentGpsPosition.latitudeDegrees
                kmpPlotPosition.longitudeDegrees = currentGpsPosition.longitudeDegrees
                kmpPlotPosition.latitudeMilliArcSeconds =
                    currentGpsPosition.latitudeMilliArcSeconds
                kmpPlotPosition.longitudeMilliArcSeconds =
                    currentGpsPosition.longitudeMilliArcSeconds
                kmpPlotPosition.headingDegrees = currentGpsPosition.headingDegrees
                kmpPlotPosition.speedInKnots = currentGpsPosition.speedInKnots.toDouble()
                kmpPlotPosition.state = currentGpsPosition.state.value
                kmpPlotPosition.suggestedZone = currentGpsPosition.suggestedZone.toShort()
                return kmpPlotPosition
            }
        }

        override fun isVehicleMoving() = GpsController.isVehicleMoving()

        override fun getDriverCallSign(): String = StatusMessageController.getDriverCallSignSync()
        override fun getVehicleCallSign(): String = StatusMessageController.getVehicleCallSignSync()
        override fun getPlateNumber(): String = StatusMessageController.getPlateNumberSync()
        override fun getVatNumber(): String = StatusMessageController.getVatNumberSync()

        override fun isFullStatusNeeded(): Boolean = StatusMessageController.isFullStatusNeededSync()

        override fun getLocationCacheEnabled(): Boolean = LocationCache.enabled

        /**
         * Writes straight to the shared LocationCache value that getPingInterval reads.
         */
        override fun setPingInterval(interval: Int) {
            LocationCache.pingInterval = interval
        }

        override fun getPingInterval(): Int = LocationCache.pingInterval

        /**
         * Asks the socket client to move on to its next address.
         */
        override fun recoverConnection() = SocketClient.tryNextAddress()

        /**
         * Logs and sends on an IO coroutine, so the callback returns before the ping goes out.
         */
        override fun sendPingPacket() {
            CoroutinesUtility.IOScope().launch {
                AnalyticsController.log("XamarinController", "Sending KMP: Ping")
                SocketClient.sendPingPacket()
            }
        }

        /**
         * A null packet is ignored. The source is mapped on the caller's thread, while parsing,
         * tagging with that source and sending all happen on the IO coroutine, so any parse
         * failure surfaces there and not in the caller.
         */
        override fun sendUdpPacket(packet: ByteArray?, source: Int) {
            if (packet == null) return
            val messageSource =
                GlobalMessages.MessageSource.fromValue(source)

            CoroutinesUtility.IOScope().launch {
                val message = TransmitMessage.parse(packet)
                message.source = messageSource
                SocketClient.send(message)
            }
        }

        override fun isStartupReceived() = StatusMessageController.receivedStartUpInfo

        override fun onPanicButtonPressed() = EmergencyController.onPanicButtonPressed()

        override fun isPingDisabled() = DeviceSecurityController.locationUpdateEnabled

        /**
         * Reads and writes payByLinkAtEnd on the shared MDT status object.
         */
        override fun getPayByLinkAtEnd() = MdtStatusController.status.payByLinkAtEnd
        override fun setPayByLinkAtEnd(payByLink: Boolean) {
            MdtStatusController.status.payByLinkAtEnd = payByLink
        }

        /**
         * The queue positions are narrowed to single bytes. For example, 300 becomes UByte 44 and
         * 200 becomes Byte −56. Non-empty data is passed whole, at offset 0, to the outer
         * handleNotifications, which hands it back to the service, and empty data is skipped.
         */
        override fun OnZoneNotificationData(
            queuePosition: Int,
            additionalQueuePosition: Int,
            notificationData: ByteArray
        ) {
            MdtStatusController.setPosition(
                queuePosition.toUByte(),
                additionalQueuePosition.toByte()
            )
            if (notificationData.isNotEmpty())
                handleNotifications(notificationData, 0, notificationData.size)
        }
    }
}
