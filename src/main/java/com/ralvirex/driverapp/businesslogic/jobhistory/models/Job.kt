/*
 * Holds one job record, decoded by kotlinx.serialization, in which every field except bookingID is
 * optional. The accessor methods turn missing values into zero, empty lists or false. They also
 * parse the pickup and completion time strings through SystemTime and read bits from the flags
 * field through Flags. Four bid-state booleans sit outside the constructor, so they are not
 * serialized and are left out of equals and copy; clone carries them across by hand. Jobs are
 * ordered by scheduled pickup time.
 */
package com.ralvirex.driverapp.businesslogic.jobhistory.models

import com.ralvirex.driverapp.businesslogic.SystemTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Job(
    val bookingID: Long,
    @JvmField val cost: Long? = null,
    val price: Long? = null,
    val pickupDate: String? = null,
    val pickupZone: String? = "",
    val distance: Long? = null,
    val extras: Long? = null,
    val paymentMethod: String? = null,
    val passengers: List<Passenger>? = null,
    @JvmField val stages: List<JobStage>? = null,
    // Whether the discount is a percentage or a flat amount is given by isDiscountPercentage.
    val discount: Long? = null,
    val isDiscountPercentage: Boolean? = null,
    val passengerCount: Int? = null,
    val luggage: Int? = null,
    @JvmField val docketNumber: Long? = null,
    val completedTime: String? = null,
    @JvmField val flightNumber: String? = null,
    val passengerReliability: String? = null,
    val bookedForCompany: String? = null,
    val capabilities: String? = null,
    val incentiveAmount: Long? = null,
    val incentiveTotal: Int? = null,
    val incentiveProgress: Int? = null,
    val surgePercentage: Int? = null,
    val isIgoBooking: Boolean? = null,
    val archiveReason: Status? = null,
    val flags: Int? = null,
    val challengeName: String? = null,
    val challengeIconIds: List<Int>? = null
) : Comparable<Job> {
    // Bid state kept on the job; not serialized
    @Transient
    @JvmField
    var isCurrentBid: Boolean = false

    @Transient
    @JvmField
    var othersHaveBid: Boolean = false

    @Transient
    @JvmField
    var isBidWhileBusy: Boolean = false

    @Transient
    @JvmField
    var hasIncentive: Boolean = false


    fun getDistanceNotNull(): Long {
        return this.distance ?: 0
    }

    fun getPassengerCountNotNull(): Int {
        return this.passengerCount ?: 0
    }

    fun getDocketNumberNotNull(): Long {
        return this.docketNumber ?: 0
    }

    fun getPassengersNotNull(): List<Passenger> {
        return this.passengers ?: emptyList()
    }
    /**
     * Returns null when stages is null or empty. With a single stage, the start and end addresses
     * both come from that stage.
     */
    fun getStartAddress(): JobAddress? {
        return this.stages?.firstOrNull()?.jobAddress
    }

    fun getEndAddress(): JobAddress? {
        return this.stages?.lastOrNull()?.jobAddress
    }

    fun getPaymentType(): PaymentType {
        return PaymentType.getByType(this.paymentMethod)
    }

    fun getEarning(): Long {
        return this.cost ?: 0
    }

    /**
     * Every exception is caught, including the one from !! on a null completedTime. A missing or
     * unparseable time therefore gives null instead of throwing.
     */
    fun getCompletedInstant(): Long? {
        return try {
            SystemTime.parse(this.completedTime!!)
        } catch (_: Exception) {
            null
        }
    }
    /**
     * Behaves like getCompletedInstant: a null pickupDate or a parse failure gives null.
     */
    fun getScheduledPickupInstant(): Long? {
        return try {
            SystemTime.parse(this.pickupDate!!)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Takes the first stage that has a completion time and skips earlier stages that lack one.
     * Returns null when no stage has one or stages is null.
     */
    fun getActualPickupInstant(): Long? {
        return stages?.firstOrNull { it.completedInstant != null }?.completedInstant
    }

    fun getLuggageNotNull(): Int {
        return this.luggage ?: 0
    }

    /**
     * Needs an exact, case-sensitive match, so null or "high" gives false.
     */
    fun isPassengerReliability(): Boolean {
        return this.passengerReliability == "High"
    }

    fun getStagesNotNull(): List<JobStage> {
        return this.stages ?: emptyList()
    }

    fun getDiscountNotNull(): Long {
        return this.discount ?: 0
    }

    fun isDiscountPercentageNotNull(): Boolean {
        return this.isDiscountPercentage ?: false
    }

    fun getIncentiveAmountNotNull(): Long {
        return this.incentiveAmount ?: 0
    }

    fun getIncentiveTotalNotNull(): Int {
        return this.incentiveTotal ?: 0
    }

    fun getIncentiveProgressNotNull(): Int {
        return this.incentiveProgress ?: 0
    }

    fun getSurgePercentageNotNull(): Int {
        return this.surgePercentage ?: 0
    }

    fun isLoyaltyPrePay():Boolean {
        // When flags is null, every flag counts as off. isFixedPrice and isSuperJob follow the
        // same rule.
        return this.flags?.let { Flags.LoyaltyPrePay.isOn(it) } ?: false
    }

    fun isFixedPrice():Boolean {
        return this.flags?.let { Flags.IsFixedCost.isOn(it) } ?: false
    }

    fun isSuperJob(): Boolean {
        return this.flags?.let { Flags.isSuperJob.isOn(it) } ?: false
    }

    /**
     * compareValues ranks null below any value. Jobs with a missing or unparseable pickupDate
     * therefore sort ahead of every dated job, and two such jobs compare equal.
     */
    override fun compareTo(other: Job): Int {
        return compareValues(this.getScheduledPickupInstant(), other.getScheduledPickupInstant())
    }

    /**
     * copy() builds the clone from constructor parameters only, so the body vars would reset to
     * false without the assignments below. The copy is shallow, so lists such as stages and
     * passengers are shared with the original.
     */
    fun clone(): Job {
        val clone = this.copy()
        // Make sure to copy fields that aren't included as data class members
        clone.isBidWhileBusy = this.isBidWhileBusy
        clone.othersHaveBid = this.othersHaveBid
        clone.isCurrentBid = this.isCurrentBid
        clone.hasIncentive = this.hasIncentive

        return clone
    }
}
