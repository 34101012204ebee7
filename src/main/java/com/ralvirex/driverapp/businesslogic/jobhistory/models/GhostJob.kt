/*
 * Holds one job offer or booking as a serializable snapshot: pickup and destination points,
 * timing, pricing, meter, incentive and challenge data, plus a list of info pages. Every property
 * has a private setter, so code outside the class can read the values but cannot assign them. The
 * raw byte fields miscFlags and passengerFlags are decoded by derived boolean properties, each of
 * which tests one bit. Nested enums map wire codes to dispatch sources, info field kinds and
 * address groups.
 */
package com.ralvirex.driverapp.businesslogic.jobhistory.models

import com.ralvirex.driverapp.businesslogic.gps.models.RalvirexDestination
import com.ralvirex.driverapp.businesslogic.gps.models.MapPoint
import kotlinx.serialization.Serializable

@Serializable
class GhostJob {
    /**
     * Defaults to MapPoint.Invalid rather than null, so readers never need a null check on pickup
     * or destination.
     */
    var pickup: MapPoint = MapPoint.Invalid
        private set
    var destination: MapPoint = MapPoint.Invalid
        private set
    var time: String = ""
        private set
    var pickupDueDate: Long = 0L
        private set
    var jobNumber: Long = 0L
        private set
    var dispatchType: Byte = 0
        private set
    var signatureMode: Boolean = false
        private set
    /**
     * isCash and isEmpty both read this list, and isCash looks only at the first page.
     */
    var pages: MutableList<JobInfoItems> = mutableListOf()
        private set
    var priceInfo: JobPriceInfo = JobPriceInfo()
        private set
    var gratuity: Byte = 0
        private set
    var fixedPrice: Byte = 0
        private set
    var forcedTariff: Byte = 0
        private set
    var meterInfo: JobMeterInfo? = null
        private set
    var favouriteAddresses: MutableList<RalvirexDestination>? = null
        private set
    var incentive: DriverIncentive? = null
        private set
    var challengeProgressInfo: ChallengeProgressInfo? = null
        private set
    var surgePercentage: Int = 0
        private set
    var miscFlags: Byte = 0
        private set
    var passengerFlags: Byte = 0
        private set
    var recoverPenaltyTime: Int = 0
        private set
    var rejectPenaltyTime: Int = 0
        private set
    var extendOfferTimeBy: Int = 0
        private set
    var offerTimeout: Int = 0
        private set
    var fareRecalculation: Boolean = false
        private set
    var rankJob: Boolean = false
        private set
    var pagesToModify: JobInfoItems? = null
        private set
    /**
     * With the default of 0, isMultiPickup reports true; only a negative stage makes it false.
     */
    var currentStage: Int = 0
        private set

    companion object {
        // price info flags
        const val KBinaryPriceFlagFixed: Byte = 1
        /**
         * Each price flag is a distinct power of two, so several can be combined in one byte.
         */
        const val KBinaryPriceFlagPrice: Byte = 2
        const val KBinaryPriceFlagCost: Byte = 4
        const val KBinaryPriceFlagDiscountAmount: Byte = 8
        const val KBinaryPriceFlagDiscountPercentage: Byte = 16
        /**
         * -0x80 is the top bit (0x80) of a signed Byte, because 128 does not fit in Byte's range.
         */
        const val KBinaryPriceFlagExtended: Byte = -0x80

        // misc flags
        private const val KMiscFlagHideDestination: Byte = 1
        private const val KMiscFlagRequestFare: Byte = 2
        private const val KMiscFlagAppBooking: Byte = 4
        private const val KMiscFlagReleasedByCode: Byte = 8
        private const val KMiscFlagIGoBooking: Byte = 0x10
        private const val KMiscFlagFollowOnBooking: Byte = 0x20
        private const val KMiscFlagSuperJob: Byte = 0x40

        // passenger flags
        const val KPassengerFlagValid: Byte = 1
        const val KPassengerFlagSignature: Byte = 2
    }

    /**
     * True when there are no pages, or when the first page's getItemIndex returns a non-negative
     * index for CashJob.
     */
    val isCash: Boolean
        get() = pages.isEmpty() || pages.first().getItemIndex(
            JobInfoField.CashJob
        ) >= 0

    val isMultiPickup: Boolean
        get() = currentStage >= 0

    /**
     * Masks a single bit. For example, miscFlags = 0x05 gives 5 and 1 = 1, so this is true, and 5
     * and 4 = 4, so appBooking is true, while 5 and 2 = 0, so requestFare is false.
     */
    val hideDestination: Boolean
        get() = (miscFlags.toInt() and KMiscFlagHideDestination.toInt()) != 0

    val requestFare: Boolean
        get() = (miscFlags.toInt() and KMiscFlagRequestFare.toInt()) != 0

    val appBooking: Boolean
        get() = (miscFlags.toInt() and KMiscFlagAppBooking.toInt()) != 0

    val releasedByCode: Boolean
        get() = (miscFlags.toInt() and KMiscFlagReleasedByCode.toInt()) != 0

    val iGoBooking: Boolean
        get() = (miscFlags.toInt() and KMiscFlagIGoBooking.toInt()) != 0

    val followOnBooking: Boolean
        get() = (miscFlags.toInt() and KMiscFlagFollowOnBooking.toInt()) != 0

    val isSuperJob: Boolean
        get() = (miscFlags.toInt() and KMiscFlagSuperJob.toInt()) != 0

    val hasValidPassenger: Boolean
        get() = (passengerFlags.toInt() and KPassengerFlagValid.toInt()) != 0

    val hasPassengerSignature: Boolean
        get() = (passengerFlags.toInt() and KPassengerFlagSignature.toInt()) != 0

    /**
     * Emptiness depends only on pages, so a job with a pickup set but no pages still counts as
     * empty.
     */
    val isEmpty: Boolean
        get() = pages.isEmpty()

    @Suppress("unused")
    enum class DispatchSource(val value: Short) {
        None(0),
        RequestedVehicle(3),
        RequestedDriver(4),
        InstantDispatch(5),
        Bid(7),
        ActiveBid(8),
        AutoBid(9),
        DestinationMode(10),
        NearestVehicle(11),
        LongestWaiting(12),
        ShortestWaiting(13),
        NoFare(14),
        FollowOnBooking(16),
        BidWhileBusyManual(17),
        BidWhileBusyOffer(18),
        SuperJob(19),
        BidForPrebooking(20),
        SoonestVehicle(21);

        companion object {
            /**
             * A null value gives None. A code with no entry, such as 1, 2 or 6, makes first throw
             * NoSuchElementException instead of returning a default.
             */
            fun fromShort(value: Short?): DispatchSource {
                return if (value == null) {
                    None
                } else {
                    values().first { it.value == value }
                }
            }
        }
    }

    @Suppress("unused")
    enum class JobInfoField(val value: Byte) {
        None(0),
        Time(1),
        Pickup(2),
        Destination(3),
        Note(4),
        Customer(5),
        Via(6),
        AndVia(7),
        CashJob(8),
        AccountJob(9),
        PaymentMethod(10),
        CustomerName(11),
        CustomerPhone(12),
        JobNumber(13),
        MultiJobRef(14),
        AccountInfo(15),
        JourneyJobCode(16),
        SignatureMode(17),
        Price(18),
        Cost(19),
        Fare(20),
        PickupZone(21),
        JobTypes(22),
        CustomerCode(23),
        BookedForCompany(24),
        FlightNumber(25),
        ExtBookingRef(26),
        YourReference(27),
        Passengers(28),
        DropOffTime(29),
        DocketNumber(30),
        Extras(31),
        Luggage(32),
        House(33),
        CardJob(34),
        OurReference(35),
        PostcodeAndZone(36),
        PickupWithCoordinates(64),
        DestinationWithCoordinates(65),
        ViaWithCoordinates(66),
        MeterTariff(67),
        FavouriteDestinations(68),
        MeterTariff2(69),
        BinaryPrice(70),
        GratuityAmount(71),
        DispatchType(72),
        FareRecalculation(73),
        Coordinate(74),
        PassengerIndex(75),
        MiscFlags(76),
        BinaryBookingID(77),
        PassengerFlags(78),
        PenaltyTimes(79),
        JobOfferExtended(80),
        PassengerReliability(81),
        DriverIncentive(82),
        SurgePercentage(83),
        DispatchSource(84),
        Challenges(85),
        ChallengeProgress(86),
        BookingOfferTimeout(87),
        Distance(88),
        /**
         * 201.toByte() is stored as -55 and 255.toByte() as -1, so a signed wire byte of -1
         * matches Unknown.
         */
        CashLoyalty(201.toByte()),
        Unknown(255.toByte());

        companion object {
            /**
             * This matches on the exact byte and throws NoSuchElementException for unlisted codes
             * such as 40. Unknown is returned only for byte 0xFF and is not a fallback.
             */
            fun fromByte(value: Byte): JobInfoField {
                return entries.first { it.value == value }
            }
        }
    }

    @Suppress("unused")
    enum class JobInfoGroup(val value: Byte) {
        Pickup(0),
        Via(1),
        Destination(2)
    }
}
