/*
 * Holds system settings as raw fields, mostly bytes with packed bit fields, and decodes them on
 * demand through read-only properties. Boolean properties test one bit of a raw byte through
 * checkFlag. Multi-bit properties mask a field, shift it down and map the number to PrinterType,
 * PrinterProtocol, a meter type, a card reader type or a location mode. Nothing is cached, so
 * writing a raw field changes every property built on it at its next read. The companion holds the
 * bit masks and two defaults.
 */
package com.ralvirex.driverapp.businesslogic.devicesecurity.models

import com.ralvirex.driverapp.businesslogic.gps.models.LocationMode
import com.ralvirex.driverapp.businesslogic.parameters.MeterParameters
import com.ralvirex.driverapp.businesslogic.parameters.SwipeParameters
import kotlin.experimental.and
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.Serializable

//[BIT MASK] | Explanation
//00000001 | BtPia on
const val KBtPiaModeEnable: Byte = 1

/**
 * Only the mutable fields with backing storage are serialized; the decoded getter-only properties
 * are recomputed after deserialization.
 */
@Serializable
class SystemSettings {
    /**
     * The default 13 makes detailedAck true; versions 12 and below turn it off.
     */
    var version: Int = 13
    var signatureTcpPort: UShort = 0u
    var advancedBookingTime1: Int = 15
    var advancedBookingTime2: Int = 30
    var noGpsSpeed: Short = 0
    /**
     * Packed: bits 0-2 printer connection, bits 3-4 baud rate selector, bits 5-7 printer protocol.
     */
    var printerMode: Byte = 0
    /**
     * Packed: bits 0-3 card reader type, bits 4-6 seat sensor pin, bit 7 seat sensor polarity.
     */
    var cardReaderSeatSensor: Byte = 0
    var btPiaMode: Byte = 0
    var rejectJobNoPIA: Boolean = false
    /**
     * Only the low four bits are read, as the location mode.
     */
    var location: Byte = 0
    /**
     * A period in seconds; 0 makes locationUpdateEnabled false.
     */
    var locationUpdate: Int = 0
    @Suppress("unused") var cscmEnabled: Boolean = false
    var bookingOfferTimeout: Byte = KDefaultBookingOfferTimeout
    /**
     * Low seven bits select the meter type; bit 7 is the query-tariff flag.
     */
    var iMeterType: Byte = 0
    var flags1: Byte = 0
    var flags2: Byte = 0
    var flags3: Byte = 0
    var flags4: Byte = 0
    /**
     * Only the low six bits are read, so messageDisplayTime ranges 0 to 63; the default is 10.
     */
    var iMessageDisplayTime: Byte = KDefaultMessageDisplayTime

    /**
     * @return `true` if driver application version is greater than 12 and acknowledgments will be
     * detailed. */
    val detailedAck get() = version > 12

    /**
     * @return `true` if driver should display signature capture */
    val signatureCapture get() = checkFlag(flags1, KSettingsFlagSignatureCapture)

    /**
     * @return `true` if custom advanced booking times are set. */
    val customAdvancedBookingTimes get() = checkFlag(flags1, KSettingsFlagAdvancedBookingTimes)

    /**
     * @return `true` if these settings override the vehicle parameters. */
    val overrideVehicleParameters get() = checkFlag(flags1, KSettingsFlagVehicleParameters)

    /**
     * @return `true` if this device has a meter attached. */
    val haveMeter get() = checkFlag(flags1, KSettingsFlagHaveMeter)

    val meterDisableOnBoot get() = checkFlag(flags1, KSettingsFlagMeterDisableOnBoot)

    val meterPolarityReversed get() = checkFlag(flags1, KSettingsFlagMeterPolarityReversed)

    /**
     * Private and read only by toString.
     */
    private val roofLightPolarityReversed get() = checkFlag(flags1, KSettingsFlagRoofLightPolarityReversed)

    /**
     * The query-tariff bit is masked off before matching, so 0x83 and 0x03 select the same type; a
     * value matching no type gives NoMeter.
     */
    val meterType get() =
        MeterParameters.MeterType.values().find { it.value == iMeterType and KMeterTypeMask }
            ?: MeterParameters.MeterType.NoMeter

    val meterQueryTariff get() = checkFlag(iMeterType, KMeterTypeFlagQueryTariff)

    val applyMinimumFare get() = checkFlag(flags2, KSettingsFlag2ApplyMinimumFare)

    /**
     * The mask leaves bit 7 clear, so the shift never sees a negative number and the pin is 0 to
     * 7. For example, 0xB5 gives (0xB5 and 0x70) = 0x30, so pin 3, with polarity reversed and card
     * reader code 5.
     */
    val seatSensorPin get() = ((cardReaderSeatSensor and KSeatSensorPinMask).toInt() shr 4).toByte()

    val seatSensorPolarityReversed get() = checkFlag(cardReaderSeatSensor, KSeatSensorPolarityReversed)

    val printerDetection get() = checkFlag(flags2, KSettingsFlag2PrinterDetection)

    val printerSwipe get() = checkFlag(flags2, KSettingsFlag2PrinterSwipe)

    /**
     * Decodes its own values rather than calling PrinterType.get: 3 here means
     * ExternalMeterPrinter, whose enum byte is 4. Values 0 and 4 to 7 give None. For example,
     * printerMode 0x2A gives connection 2, ExternalCardPrinter.
     */
    val printerConnection
        get() = when (printerMode and KPrinterConnectionMask) {
            0x01.toByte() -> PrinterType.SerialPrinter
            0x02.toByte() -> PrinterType.ExternalCardPrinter
            0x03.toByte() -> PrinterType.ExternalMeterPrinter
            else -> PrinterType.None
        }

    /**
     * The two-bit selector gives 57600 only when it equals 1, and 9600 for 0, 2 or 3. For example,
     * 0x2A gives (0x2A and 0x18) shr 3 = 1, so 57600.
     */
    val printerBaudRate get() = if (((printerMode and KPrinterBaudRateMask).toInt() shr 3) == 1) 57600 else 9600

    /**
     * The masked byte is sign-extended before the shift, so a field with bit 7 set becomes
     * negative and falls back to EscPos. Fields 1 and 2 give Able and Woosim; 0x2A gives (0x20 shr
     * 5) = 1, Able.
     */
    val printerProtocol
        get() = PrinterProtocol[((printerMode and KPrinterProtocolMask).toInt() shr 5).toByte()]

    /**
     * Passes the raw low four bits to the card reader type lookup, with no shift.
     */
    val cardReaderType
        get() = SwipeParameters.CardReaderType[cardReaderSeatSensor and KCardReaderMask]

    val panicButton get() = checkFlag(flags1, KSettingsFlagPanicButton)
    val usingLoyaltyCards get() = checkFlag(flags2, KSettingsFlag2LoyaltyCards)
    val requireLoyaltyPassword get() = checkFlag(flags2, KSettingsFlag2LoyaltyPasswords)
    val rejectJobNoCardReader get() = checkFlag(flags2, KSettingsFlag2RejectJobNoCardReader)
    /**
     * Passes the low four bits of location to the location mode lookup.
     */
    val locationMode get() = LocationMode[location and KLocationModeMask]
    val locationUpdateEnabled get() = locationUpdate != 0
    val locationUpdateDuration get() = locationUpdate.seconds
    val enableGpsTracking get() = checkFlag(flags3, KSettingsFlag3GpsTracking)
    val sendSimNumbers get() = checkFlag(flags3, KSettingsFlag3SendSimNumbers)
    /**
     * Inverted flag: with bit 0x04 of flags3 clear, which is the default, this is true.
     */
    val meterOnImpliesPob get() = !checkFlag(flags3, KSettingsFlag3MeterOnDoesntImplyPob)
    val respectPickedUpTolerance get() = checkFlag(flags3, KSettingsFlag3RespectPickedUpTolerance)
    val respectRingbackTolerance get() = checkFlag(flags3, KSettingsFlag3RespectRingbackTolerance)
    val recalculateFareRankJobs get() = checkFlag(flags3, KSettingsFlag3RecalculateFareRankJobs)
    val recalculateFareAutomaticWaitingTime get() = checkFlag(flags3, KSettingsFlag3RecalculateFareAutomaticWaitingTime)
    val allowPickUpIfMeterDisconnected get() = checkFlag(flags4, KSettingsFlag4AllowPickUpIfMeterDisconnected)
    val hackneyWaitingTime get() = checkFlag(flags4, KSettingsFlag4HackneyWaitingTime)
    val recalculateFareDisplayOnlyInApp get() = checkFlag(flags4, KSettingsFlag4RecalculateFareDisplayOnlyInApp)
    val cardReaderSupportsGratuity get() = checkFlag(flags4, KSettingsFlag4CardReaderSupportsGratuity)
    val meterAllowNoGps get() = checkFlag(flags4, KSettingsFlag4MeterAllowNoGps)
    val meterChargeDistanceWhenStopped get() = checkFlag(flags4, KSettingsFlag4MeterChargeDistanceWhenStopped)
    val phoneCustomerDirect get() = checkFlag(flags4, KSettingsFlag4CallCustomerDirect)
    /**
     * Masks to the low six bits, so a stored 0x4A reads as 10.
     */
    val messageDisplayTime get() = iMessageDisplayTime and KMessageDisplayTimeMask

    /**
     * Prints the decoded properties plus a few raw fields. It omits printerMode,
     * cardReaderSeatSensor, iMeterType, location, locationUpdate and flags1 to flags4 themselves,
     * so two settings can print alike while their raw bytes differ in bits no property reads.
     */
    override fun toString(): String {
        return "SystemSettings(version=$version, detailedAck=$detailedAck, signatureCapture=$signatureCapture" +
            ", customAdvancedBookingTimes=$customAdvancedBookingTimes" +
            ", overrideVehicleParameters=$overrideVehicleParameters, haveMeter=$haveMeter" +
            ", meterDisableOnBoot=$meterDisableOnBoot, meterPolarityReversed=$meterPolarityReversed" +
            ", roofLightPolarityReversed=$roofLightPolarityReversed, signatureTcpPort=$signatureTcpPort" +
            ", advancedBookingTime1=$advancedBookingTime1, advancedBookingTime2=$advancedBookingTime2" +
            ", meterType=$meterType, meterQueryTariff=$meterQueryTariff, applyMinimumFare=$applyMinimumFare" +
            ", seatSensorPin=$seatSensorPin, seatSensorPolarityReversed=$seatSensorPolarityReversed" +
            ", noGpsSpeed=$noGpsSpeed, printerDetection=$printerDetection, printerSwipe=$printerSwipe" +
            ", printerConnection=$printerConnection, printerBaudRate=$printerBaudRate" +
            ", printerProtocol=$printerProtocol, cardReaderType=$cardReaderType, panicButton=$panicButton" +
            ", usingLoyaltyCards=$usingLoyaltyCards, requireLoyaltyPassword=$requireLoyaltyPassword" +
            ", btPiaMode=$btPiaMode, rejectJobNoPIA=$rejectJobNoPIA, rejectJobNoCardReader=$rejectJobNoCardReader" +
            ", locationMode=$locationMode, enableGpsTracking=$enableGpsTracking, sendSimNumbers=$sendSimNumbers" +
            ", meterOnImpliesPOB=$meterOnImpliesPob, respectPickedUpTolerance=$respectPickedUpTolerance" +
            ", respectRingbackTolerance=$respectRingbackTolerance, recalculateFareRankJobs=$recalculateFareRankJobs" +
            ", recalculateFareAutomaticWaitingTime=$recalculateFareAutomaticWaitingTime" +
            ", allowPickUpIfMeterDisconnected=$allowPickUpIfMeterDisconnected, hackneyWaitingTime=$hackneyWaitingTime" +
            ", recalculateFareDisplayOnlyInApp=$recalculateFareDisplayOnlyInApp" +
            ", cardReaderSupportsGratuity=$cardReaderSupportsGratuity, meterAllowNoGps=$meterAllowNoGps" +
            ", meterChargeDistanceWhenStopped=$meterChargeDistanceWhenStopped" +
            ", phoneCustomerDirect=$phoneCustomerDirect, bookingOfferTimeout=$bookingOfferTimeout" +
            ", messageDisplayTime=$messageDisplayTime)"
    }

    /**
     * True when any bit of the mask is set in the value; every mask passed here has exactly one
     * bit, so it tests that single bit.
     */
    private fun checkFlag(byte1: Byte, byte2: Byte) = (byte1 and byte2) != 0.toByte()

    /**
     * Flag constants are single bits within the byte they are tested against. The masks define the
     * packed field widths that the decoders above rely on, so changing one changes what every
     * stored byte means.
     */
    companion object {
        private const val KSettingsFlagSignatureCapture: Byte = 0x01
        private const val KSettingsFlagAdvancedBookingTimes: Byte = 0x02
        private const val KSettingsFlagVehicleParameters: Byte = 0x04
        private const val KSettingsFlagHaveMeter: Byte = 0x08
        private const val KSettingsFlagMeterDisableOnBoot: Byte = 0x10
        private const val KSettingsFlagMeterPolarityReversed: Byte = 0x20
        private const val KSettingsFlagRoofLightPolarityReversed: Byte = 0x40.toByte()
        private const val KSettingsFlagPanicButton: Byte = 0x80.toByte()

        private const val KSeatSensorPinMask: Byte = 0x70
        private const val KSeatSensorPolarityReversed: Byte = 0x80.toByte()

        // The meter type and the query-tariff flag share iMeterType, split between the low seven
        // bits and bit 7.
        private const val KMeterTypeMask: Byte = 0x7f
        private const val KMeterTypeFlagQueryTariff: Byte = 0x80.toByte()

        private const val KSettingsFlag2PrinterDetection: Byte = 0x01
        private const val KSettingsFlag2PrinterSwipe: Byte = 0x02
        private const val KSettingsFlag2LoyaltyCards: Byte = 0x08
        private const val KSettingsFlag2LoyaltyPasswords: Byte = 0x10
        private const val KSettingsFlag2ApplyMinimumFare: Byte = 0x40.toByte()
        private const val KSettingsFlag2RejectJobNoCardReader: Byte = 0x80.toByte()

        private const val KPrinterConnectionMask: Byte = 0x07
        private const val KPrinterBaudRateMask: Byte = 0x18
        // Covers bits 5-7, so a protocol value of 4 or more sets the sign bit of the masked byte.
        private const val KPrinterProtocolMask: Byte = 0xe0.toByte()
        private const val KCardReaderMask: Byte = 0x0f
        private const val KLocationModeMask: Byte = 0x0f

        private const val KSettingsFlag3GpsTracking: Byte = 0x01
        private const val KSettingsFlag3SendSimNumbers: Byte = 0x02
        private const val KSettingsFlag3MeterOnDoesntImplyPob: Byte = 0x04
        private const val KSettingsFlag3RespectPickedUpTolerance: Byte = 0x08
        private const val KSettingsFlag3RespectRingbackTolerance: Byte = 0x10
        private const val KSettingsFlag3RecalculateFareRankJobs: Byte = 0x20
        private const val KSettingsFlag3RecalculateFareAutomaticWaitingTime: Byte = 0x40

        private const val KSettingsFlag4RecalculateFareDisplayOnlyInApp: Byte = 0x02
        private const val KSettingsFlag4HackneyWaitingTime: Byte = 0x01
        private const val KSettingsFlag4CardReaderSupportsGratuity: Byte = 0x04
        private const val KSettingsFlag4MeterAllowNoGps: Byte = 0x10
        private const val KSettingsFlag4CallCustomerDirect: Byte = 0x08
        private const val KSettingsFlag4AllowPickUpIfMeterDisconnected: Byte = 0x80.toByte()
        private const val KSettingsFlag4MeterChargeDistanceWhenStopped: Byte = 0x20

        private const val KMessageDisplayTimeMask: Byte = 0x3f

        // Field defaults used for a new instance, not masks: a booking offer timeout of 20 and a
        // message display time of 10.
        private const val KDefaultBookingOfferTimeout: Byte = 20
        private const val KDefaultMessageDisplayTime: Byte = 10
    }
}
