/*
 * Holds one mutable, serializable set of flags, counters and timestamps, plus a three-level
 * destination-selection mode that has a byte code for each level.
 */
package com.ralvirex.driverapp.businesslogic.mdtstatus.models

import kotlinx.serialization.Serializable

@Serializable
class MdtStatus {
    @JvmField var initialised = false
    /**
     * Starts true, like bookedJob and fareRequired, while the other boolean flags start false.
     */
    @JvmField var working = true
    @JvmField var busy = false
    @JvmField var pickedUp = false
    @JvmField var bookedJob = true
    @JvmField var needDestination = false
    @JvmField var hideDestination = false
    @JvmField var zone = 0
    @JvmField var zoneName = ""
    @JvmField var position = 0
    /**
     * Stays null until assigned, as penalty and queuePositions do, so readers must handle null.
     */
    @JvmField var completedJobStages: ByteArray? = null
    @JvmField var penalty: Penalty? = null
    @JvmField var journeyStartTime = 0L
    @JvmField var queuePositions: List<QueuePosition>? = null
    @JvmField var selectDestinationMode: SelectDestinationMode = SelectDestinationMode.Off
    @JvmField var fareRequired = true
    @JvmField var externalCardPaymentTotalFare = 0L
    @JvmField var externalCardPaymentTotalGratuity = 0L
    @JvmField var externalCardPaymentTaken = false
    @JvmField var privateCard = false
    @JvmField var meterIndicator = false
    @JvmField var paymentRequired = 0L
    @JvmField var ringbackDone = false
    @JvmField var workingTimeEnd = 0L
    @JvmField var prebookModeEnd = 0L
    @JvmField var destinationModeEnd = 0L
    @JvmField var awaitingSignature = false
    @JvmField var eligibleForFOB = false
    @JvmField var noFareSelf = false
    @JvmField var noFareOther = false
    @JvmField var extraFlags: Byte = 0
    @JvmField var payByLinkAtEnd = false

    /**
     * Only Mandatory gives true, so Optional and Off both read false here.
     */
    val selectDestinationMandatory: Boolean
        get() = selectDestinationMode == SelectDestinationMode.Mandatory

    /**
     * Each constant carries the byte code that find matches against.
     */
    enum class SelectDestinationMode(val value: Byte) {
        Off(0),
        Optional(1),
        Mandatory(2);

        /**
         * find scans the three constants in order, so find(2) gives Mandatory and find(5) gives
         * Off.
         */
        companion object {
            // Unknown values fall back to Off
            fun find(value: Byte): SelectDestinationMode = values().firstOrNull {
                it.value == value
            } ?: Off
        }
    }

}
