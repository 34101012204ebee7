/*
 * Holds a driver's configuration, mostly as packed bit masks plus text and keys, and turns it into
 * yes/no answers for the rest of the app. Each flag query masks one of the Int or Byte fields
 * (commands, features, reports, fareFields, jobOfferEta, earningsReportFields,
 * driverPaymentMethods) with a value from one of the nested enums. Many also compare
 * ApiConfiguration.webApiVersion with a threshold: below it some queries return false, some return
 * true, and some return a value from ApiConfiguration. Key and URL getters fall back to
 * ApiConfiguration when the settings' own values are empty, and getStartOfWeekOffset caches its
 * result in a private field.
 */
package com.ralvirex.driverapp.businesslogic.base.utils

import java.util.Locale

data class DriverSettings(
    var companyId: String = "",
    var commands: Int = 0,
    var contactOffice: Byte = 0,
    var fareFields: Byte = 0,
    var features: Int = 0,
    var reports: Byte = 0,
    var earningsReportFields: Byte = 0,
    var jobHistoryDays: Float = 0f,
    var busyZones: String = "off",
    var mapType: String = "",
    var downloadableMaps: String = "",
    var assetKey: String = "",
    var placesKey: String = "",
    var googleDirections: Boolean = false,
    var googleSearch: Boolean = false,
    var routingUrl: String? = null,
    var payOutProvider: Int = 0,
    var jobOfferEta: Byte = 0,
    var softwareRelease: String = "",
    var maxDriverPictureSize: Map<String, Int>? = null,
    var driverPaymentMethods: Byte = 0,
    var driverServicesTelNo: String? = null,
    var emergencyTelNo: String? = null,
    var broadcastPages: List<Page> = emptyList(),
    var defaultPage: Int = 0,
    var plotZones: List<Short> = listOf(),
    var specialZones: SpecialZones? = null,
    var startIdOfWeek: String = "",
    var zonesCompany: String = "",
    var zonesModified: String? = null,
    var capabilitiesModified: String? = null,
    var chargingAreasModified: String? = null,
    var customLogoId: Int = 0,
    var customLogoModified: String? = null,
    var disclaimerModified: String? = null,
    var driverMessagesModified: String? = null,
    var receiptTemplateId: Int = 0,
    var receiptTemplateModified: String? = null,
    var meterOnReminderTolerance: Int = 0,
    var enableAnnouncements: Boolean = false,
    var announcementsUrl: String? = null,
    var announcementsButtonText: String? = null,
    var showRestCountdown: Int = 0,
    var bidForPrebookingsPenaltyDisclaimer: String? = null,
    var activeBookingMode: String? = null,
    var thirdPartyPayAppURL: String? = null,
    var showNewJobOfferScreen: Boolean = false,
    var sumUpAffiliateKey: String? = null,
    var driverReferral: Boolean = false,
    @JvmField var forenameIsEditable: Boolean = false,
    @JvmField var surnameIsEditable: Boolean = false,
    @JvmField var mobileNumberIsEditable: Boolean = false,
    @JvmField var emailAddressesIsEditable: Boolean = false,
    @JvmField var addressLine1IsEditable: Boolean = false,
    @JvmField var addressLine2IsEditable: Boolean = false,
    @JvmField var addressTownIsEditable: Boolean = false,
    @JvmField var addressRegionIsEditable: Boolean = false,
    @JvmField var addressPostcodeIsEditable: Boolean = false,
    @JvmField var makeIsEditable: Boolean = false,
    @JvmField var modelIsEditable: Boolean = false,
    @JvmField var regIsEditable: Boolean = false,
    @JvmField var sizeIsEditable: Boolean = false,
    @JvmField var colourIsEditable: Boolean = false,
    @JvmField var yearOfManufactureIsEditable: Boolean = false,
    @JvmField var dateOfBirthIsEditable: Boolean = false,
    var cloverURL: String? = null,
    var cloverAPIURL: String? = null,
    var cleanBroadcastPages: List<Page>? = null,
    var zonesModifiedDate: Long? = null,
    var chargingAreasModifiedDate: Long? = null,
    var disclaimerModifiedDate: Long? = null,
    var driverMessagesModifiedDate: Long? = null,
    var customLogoModifiedDate: Long? = null,
    var receiptTemplateModifiedDate: Long? = null,
    private var startOfWeekOffset: Int = -1
) {

    // getStartOfWeekOffset uses the ordinal as the offset, so the order matters: SUNDAY is 0,
    // MONDAY 1, through SATURDAY 6. Reordering the constants would change every stored offset.
    enum class WeekOffset {
        SUNDAY,
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY
    }

    // index has no default, so every Page must be given one; the other fields can be left at their
    // defaults.
    data class Page(var index: Int,
                    var name: String = "",
                    var exclusive: Boolean = false,
                    var isDefaultPage: Boolean = false)

    data class SpecialZones(var breakId: Int = 0,
                            var nakId: Int = 0,
                            var noGPSId: Int = 0,
                            var rejectId: Int = 0,
                            var startId: Int = 0) {

        /**
         * Gives the break id under a second name; the outer longBreakID reads this.
         */
        val longBreakID: Int
            get() = breakId
    }

    // Each value is a distinct single bit, from 1 up to 1073741824, so all of them fit in a
    // positive Int and combine in commands. For example, commands = 6 turns on EMERGENCY_ICON (2)
    // and FARE (4) and leaves EMERGENCY_MENU (1) off.
    enum class CommandTypes(val value: Int) {
        EMERGENCY_MENU(1),
        EMERGENCY_ICON(2),
        FARE(4),
        PHONE_CUSTOMER(8),
        RECOVER(16),
        STREET_PICKUP(32),
        ZONE_VEHICLE_QUERY(64),
        RING_BACK(128),
        PHONE_OFFICE(256),
        TELEPHONY_ICON_BUSY(512),
        TELEPHONY_ICON_CLEAR(1024),
        LIMIT_WORK(2048),
        BID(4096),
        CHANGE_DESTINATION(8192),
        JOB_PREVIEW(16384),
        NO_JOB(32768),
        VOICE_REQUEST(65536),
        YES_NO(131072),
        CANCEL_REQUESTS(262144),
        SHORT_BREAK(524288),
        LONG_BREAK(1048576),
        SOON_TO_CLEAR_MENU(2097152),
        ZONE_ENQUIRY(4194304),
        PLOT_WHILE_BUSY(8388608),
        STREET_PICKUP_ICON(16777216),
        MANUAL_REJECT_BUTTON(33554432),
        ADD_VIA_BUTTON(67108864),
        SOON_TO_CLEAR_ICON(134217728),
        DESTINATION_MODE(268435456),
        EXTEND_BOOKING_OFFER(536870912),
        BYPASS_EXCLUSIVE_CAPABILITIES(1073741824);

        /**
         * Returns true only when every bit of value is set in bitSet. Since each value is a single
         * bit, this is a plain bit test, and other bits in bitSet have no effect.
         */
        fun isOn(bitSet: Int): Boolean {
            return ((bitSet and value) == value)
        }
    }

    // earningsReportFields is a Byte, so callers widen it with toInt before the test.
    enum class EarningReportFields(val value: Int) {
        FARES(1),
        AREA_CHARGES(2);

        fun isOn(bitSet: Int): Boolean {
            return ((bitSet and value) == value)
        }
    }

    // Both operands are widened to Int before masking. For example, fareFields = 5 turns on
    // DOCKET_NUMBER (1) and GRATUITY (4), but not EXTRAS.
    enum class FareFieldsUsage(val value: Byte) {
        DOCKET_NUMBER(1),
        EXTRAS(2),
        GRATUITY(4);

        fun isOn(bitSet: Byte): Boolean {
            return ((bitSet.toInt() and value.toInt()) == value.toInt())
        }
    }

    // Each constant is one bit of features; a query reads a single bit and ignores the others.
    enum class Features(val value: Int) {
        DRIVER_REFERRAL(1),
        MEET_AND_GREET(2),
        SUMMARY_PAGE(4),
        VIEW_ZONES_IF_BUSY(8),
        JOB_CODE_SEARCH(16),
        LOYALTY_NUMBER_NOT_MANUAL(32),
        IMMEDIATE_E_PAY_OUT(64),
        NO_METER_STREET_PICKUP(128),
        NAME_WITH_SIGNATURE(256),
        UPLOAD_PICTURES(512),
        METER_ON_REMINDER(1024),
        AUTO_APPROVE(2048),
        PREBOOKING_BID(4096),
        PREBOOK_MODE(8192),
        PAY_BY_LINK(16384),
        DRIVER_OVERRIDE_PREBOOK(32768),
        AUTOBID_ENABLED(65536),
        ACTIVE_BID(131072),
        PAY_BY_LYNK_PAY(262144),
        INCENTIVES(1048576),
        ACE_CARD(2097152);

        fun isOn(bitSet: Int): Boolean {
            return ((bitSet and value) == value)
        }
    }
    // reports is a Byte, and all of these values are 32 or less, so each one fits in it after
    // toInt.
    enum class ReportTypes(val value: Int) {
        JOB_HISTORY(1),
        PAYMENTS(2),
        EARNINGS(4),
        MISSED_JOBS(8),
        BUSY_PERIODS(16),
        RATINGS(32);

        fun isOn(bitSet: Int): Boolean {
            return ((bitSet and value) == value)
        }
    }
    // jobOfferEta = 3 turns on both distance and duration; 0 hides both.
    enum class JobOfferEta(val value: Int) {
        PICKUP_DISTANCE(1),
        PICKUP_DURATION(2);

        fun isOn(bitSet: Int): Boolean {
            return ((bitSet and value) == value)
        }
    }

   // The mask is tested against driverPaymentMethods after widening it with toInt.
   enum class PaymentMethods(val value: Int) {

       CARD_READER(1),
       PAY_BY_LINK(2),
       LYNK_PAY_MENU(4),
       LYNK_PAY_BUTTON(8);

       fun isOn(paymentMethods: Int): Boolean {
           // The infix call and binds tighter than ==, so this is the same masked compare as the
           // other isOn methods.
           return paymentMethods and value == value
       }
   }

    // Resolved lazily from startIdOfWeek and cached; falls back to Sunday when the id is unknown
    fun getStartOfWeekOffset(): Int {
        // -1 means the offset is not resolved yet. Once it is set, later changes to startIdOfWeek
        // are not seen.
        if( startOfWeekOffset != -1) return startOfWeekOffset
        val value = try {
            // Upper-casing with Locale.ROOT keeps the mapping from depending on the device locale,
            // so "monday" becomes MONDAY and gives 1.
            val enumConstant = WeekOffset.valueOf(
                startIdOfWeek.uppercase(Locale.ROOT))
            enumConstant.ordinal
        } catch (e: Exception) {
            0
        }
        startOfWeekOffset = value
        return value
    }

    val pictureWidth: Int
        get() {
            // A missing map or a missing "width" entry gives 500.
            return this.maxDriverPictureSize?.get("width") ?: 500
        }

    val pictureHeight: Int
        get() {
            // A missing map or a missing "height" entry gives 500.
            return this.maxDriverPictureSize?.get("height") ?: 500
        }

    // An exact, case-sensitive match, so "Bid" does not count.
    val isBidBusy: Boolean
        get() = (busyZones == "bid")

    val showAutoBid: Boolean
        get() {
            return Features.AUTOBID_ENABLED.isOn(features)
        }

    // Needs webApiVersion 64 or more as well as the PREBOOK_MODE bit.
    val isInPrebookMode: Boolean
        get(){
            return ApiConfiguration.webApiVersion >= 64 && Features.PREBOOK_MODE.isOn(features)
        }

    fun useNewAcceptScreen(): Boolean = showNewJobOfferScreen

    // Both earnings-report flags need webApiVersion 63 or more before the bit is read.
    fun showEarningReportAreaCharges(): Boolean = ApiConfiguration.webApiVersion >= 63 && EarningReportFields.AREA_CHARGES.isOn(earningsReportFields.toInt())
    fun showEarningReportFares(): Boolean = ApiConfiguration.webApiVersion >= 63 && EarningReportFields.FARES.isOn(earningsReportFields.toInt())

    fun showPickupDistance(): Boolean = JobOfferEta.PICKUP_DISTANCE.isOn(jobOfferEta.toInt())

    fun showPickupDuration(): Boolean = JobOfferEta.PICKUP_DURATION.isOn(jobOfferEta.toInt())

    // The driver referral, meet-and-greet and summary page flags need webApiVersion 33 or more.
    fun showDriverReferral(): Boolean {
        return ApiConfiguration.webApiVersion >= 33 && Features.DRIVER_REFERRAL.isOn(features)
    }

    fun showMeetAndGreet(): Boolean {
        return ApiConfiguration.webApiVersion >= 33 && Features.MEET_AND_GREET.isOn(features)
    }

    fun showSummaryPage(): Boolean {
        return ApiConfiguration.webApiVersion >= 33 && Features.SUMMARY_PAGE.isOn(features)
    }

    fun showJobCodeSearch(): Boolean {
        return ApiConfiguration.webApiVersion >= 52  && Features.JOB_CODE_SEARCH.isOn(features)
    }

    // The bit is inverted: when it is set, manual entry is not allowed, so features = 0 gives
    // true.
    fun canLoyaltyNumberBeManual(): Boolean = !Features.LOYALTY_NUMBER_NOT_MANUAL.isOn(features)

    val isImmediateEPayout: Boolean
        get() {
            return ApiConfiguration.webApiVersion >= 53 && Features.IMMEDIATE_E_PAY_OUT.isOn( features)
        }

    fun nameWithSignature(): Boolean = Features.NAME_WITH_SIGNATURE.isOn( features)

    val restWarningInMinutes: Int
        get() = showRestCountdown

    fun uploadPictures(): Boolean = Features.UPLOAD_PICTURES.isOn(features)

    // This is also inverted: the NO_METER_STREET_PICKUP bit turns the meter off, so an unset bit
    // means street pickups use the meter.
    val isStreetPickupWithMeter: Boolean
        get() = !Features.NO_METER_STREET_PICKUP.isOn(features)

    fun useMeterOnReminder(): Boolean {
        // Below webApiVersion 57 the reminder is always on; from 57 on it follows the feature bit.
        return ApiConfiguration.webApiVersion < 57 || Features.METER_ON_REMINDER.isOn(features)
    }

    fun useDocketNumber(): Boolean = FareFieldsUsage.DOCKET_NUMBER.isOn(fareFields)

    fun useExtras(): Boolean {
        // Below webApiVersion 39 extras are always shown, whatever fareFields holds.
        return ApiConfiguration.webApiVersion < 39 || FareFieldsUsage.EXTRAS.isOn(fareFields)
    }

    fun useGratuity(): Boolean {
        // Below webApiVersion 39 the answer comes from ApiConfiguration.fareScreenShowsGratuity
        // and fareFields is ignored; from 39 on only the GRATUITY bit counts.
        return if (ApiConfiguration.webApiVersion < 39) {
            ApiConfiguration.fareScreenShowsGratuity
        } else {
            FareFieldsUsage.GRATUITY.isOn(fareFields)
        }
    }

    fun showJobHistory(): Boolean = ReportTypes.JOB_HISTORY.isOn(reports.toInt())

    // Payments also need webApiVersion 17 or more. Busy periods, further down, need 36 or more;
    // the other report types only read their bit.
    fun showPayments(): Boolean = (ApiConfiguration.webApiVersion >= 17) && ReportTypes.PAYMENTS.isOn(reports.toInt())

    fun showEarnings(): Boolean = ReportTypes.EARNINGS.isOn(reports.toInt())

    fun showMissedJobs(): Boolean = ReportTypes.MISSED_JOBS.isOn(reports.toInt())

    fun showBusyPeriods(): Boolean = (ApiConfiguration.webApiVersion >= 36) && ReportTypes.BUSY_PERIODS.isOn(reports.toInt())

    fun showRatings(): Boolean = ReportTypes.RATINGS.isOn(reports.toInt())

    fun showActiveBids(): Boolean {
        // Below webApiVersion 75 the answer comes from ApiConfiguration.activeBidsEnabled; from 75
        // on it comes from the ACTIVE_BID bit.
        return if( ApiConfiguration.webApiVersion < 75){
            ApiConfiguration.activeBidsEnabled
        } else {
            Features.ACTIVE_BID.isOn( features)
        }
    }

    fun showIncentives(): Boolean = Features.INCENTIVES.isOn(features)

    fun showAutoBid(): Boolean = Features.AUTOBID_ENABLED.isOn(features)

    fun showEmergencyMenu(): Boolean = CommandTypes.EMERGENCY_MENU.isOn(commands)

    fun showEmergencyIcon(): Boolean = CommandTypes.EMERGENCY_ICON.isOn(commands)

    // The telephony icons and the phone and ring-back commands need webApiVersion 20 or more;
    // below that they are hidden even when their bits are set.
    fun showTelephonyIconBusy(): Boolean = ApiConfiguration.webApiVersion >= 20 && CommandTypes.TELEPHONY_ICON_BUSY.isOn(commands)

    fun showTelephonyIconClear(): Boolean = ApiConfiguration.webApiVersion >= 20 && CommandTypes.TELEPHONY_ICON_CLEAR.isOn(commands)

    fun showLimitWork(): Boolean = ApiConfiguration.webApiVersion >= 24 && CommandTypes.LIMIT_WORK.isOn(commands)

    fun showFare(): Boolean = CommandTypes.FARE.isOn(commands)

    fun showPhoneCustomer(): Boolean = ApiConfiguration.webApiVersion >= 20 && CommandTypes.PHONE_CUSTOMER.isOn(commands)

    fun showPhoneOffice(): Boolean = ApiConfiguration.webApiVersion >= 20 && CommandTypes.PHONE_OFFICE.isOn(commands)

    fun showRingBack(): Boolean = ApiConfiguration.webApiVersion >= 20 && CommandTypes.RING_BACK.isOn(commands)

    fun showRecover(): Boolean = CommandTypes.RECOVER.isOn(commands)

    fun showStreetPickup(): Boolean = CommandTypes.STREET_PICKUP.isOn(commands)

    fun showZoneVehicleQuery(): Boolean = CommandTypes.ZONE_VEHICLE_QUERY.isOn(commands)

    fun showBid(): Boolean {
        // Below webApiVersion 31 this command is always shown, and so are the other commands
        // written the same way below. From 31 on, each one follows its own bit in commands.
        return ApiConfiguration.webApiVersion < 31 ||
                CommandTypes.BID.isOn(commands)
    }

    fun showChangeDestination(): Boolean {
        return ApiConfiguration.webApiVersion < 31 ||
                CommandTypes.CHANGE_DESTINATION.isOn(commands)
    }

    fun showJobPreview(): Boolean {
        // Unlike the other pre-31 commands, job preview below webApiVersion 31 follows
        // ApiConfiguration.usingJobPreview instead of being always on.
        return if( ApiConfiguration.webApiVersion < 31) {
            ApiConfiguration.usingJobPreview
        } else {
            CommandTypes.JOB_PREVIEW.isOn(commands)
        }
    }

    fun showNoJob(): Boolean {
        return ApiConfiguration.webApiVersion < 31 ||
                CommandTypes.NO_JOB.isOn(commands)
    }

    fun showVoiceRequest(): Boolean {
        return ApiConfiguration.webApiVersion < 31 ||
                CommandTypes.VOICE_REQUEST.isOn(commands)
    }

    fun showAnnouncements(): Boolean {
        // Needs the enable flag, a URL that is neither null nor empty, and button text that is not
        // null. Empty button text still counts, and announcementsTitle then shows "".
        return enableAnnouncements &&
                ((announcementsUrl?.isNotEmpty() ?: false) && announcementsButtonText != null)
    }

    fun showCancelRequest(): Boolean {
        return ApiConfiguration.webApiVersion < 31 ||
                CommandTypes.CANCEL_REQUESTS.isOn(commands)
    }

    fun showYesNo(): Boolean {
        return ApiConfiguration.webApiVersion < 31 ||
                CommandTypes.YES_NO.isOn(commands)
    }

    // Destination mode, auto approve, extend booking offer and limit capabilities all need
    // webApiVersion 58 or more.
    fun showDestinationMode(): Boolean {
        return ApiConfiguration.webApiVersion >= 58 &&
                CommandTypes.DESTINATION_MODE.isOn(commands)
    }

    fun showAutoApprove(): Boolean {
        return ApiConfiguration.webApiVersion >= 58 &&
                Features.AUTO_APPROVE.isOn(features)
    }

    fun showPrebookingBid(): Boolean {
        return ApiConfiguration.webApiVersion >= 61 &&
                Features.PREBOOKING_BID.isOn(features)
    }
    
    fun canPayByLink(): Boolean {
        return Features.PAY_BY_LINK.isOn(features)
    }

    fun canPayByLynkPay(): Boolean {
        return Features.PAY_BY_LYNK_PAY.isOn(features)
    }

    // Reads driverPaymentMethods, not features, so it can differ from canPayByLink.
    fun canDriverPayByLink(): Boolean {
        return PaymentMethods.PAY_BY_LINK.isOn( driverPaymentMethods.toInt())
    }
    val isCardReaderPaymentEnabled:Boolean
        get(){
            return PaymentMethods.CARD_READER.isOn( driverPaymentMethods.toInt())
        }

    val isLynkPayMenuEnabled:Boolean
        get() = PaymentMethods.LYNK_PAY_MENU.isOn( driverPaymentMethods.toInt() )

    val isLynkPayButtonEnabled:Boolean
        get() = PaymentMethods.LYNK_PAY_BUTTON.isOn( driverPaymentMethods.toInt() )

    fun showExtendBookingOffer(): Boolean {
        return (ApiConfiguration.webApiVersion >= 58 &&
                CommandTypes.EXTEND_BOOKING_OFFER.isOn(commands))
    }

    fun showLimitCapabilities(): Boolean {
        return ApiConfiguration.webApiVersion >= 58 &&
                CommandTypes.BYPASS_EXCLUSIVE_CAPABILITIES.isOn(commands)
    }

    fun showShortBreak(): Boolean {
        return ApiConfiguration.webApiVersion < 31 ||
                CommandTypes.SHORT_BREAK.isOn(commands)
    }

    fun showLongBreak(): Boolean {
        return ApiConfiguration.webApiVersion < 31 ||
                CommandTypes.LONG_BREAK.isOn(commands)
    }

    fun showSoonToClearMenu(): Boolean {
        return ApiConfiguration.webApiVersion < 31 ||
                CommandTypes.SOON_TO_CLEAR_MENU.isOn(commands)
    }

    fun showSoonToClearIcon(): Boolean {
        return CommandTypes.SOON_TO_CLEAR_ICON.isOn(commands)
    }

    fun showZoneEnquiry(): Boolean {
        return ApiConfiguration.webApiVersion < 31 ||
                CommandTypes.ZONE_ENQUIRY.isOn(commands)
    }

    fun showPlotWhileBusy(): Boolean {
        return ApiConfiguration.webApiVersion >= 35 &&
                CommandTypes.PLOT_WHILE_BUSY.isOn(commands)
    }

    fun showStreetPickupIcon(): Boolean {
        return ApiConfiguration.webApiVersion >= 37 &&
                CommandTypes.STREET_PICKUP_ICON.isOn(commands)
    }
    fun allowManualRejectBooking(): Boolean {
        // Below webApiVersion 37 the answer comes from ApiConfiguration.allowManualJobReject; from
        // 37 on it comes from the MANUAL_REJECT_BUTTON bit.
        return if( ApiConfiguration.webApiVersion < 37 ) {
            ApiConfiguration.allowManualJobReject
        } else {
            CommandTypes.MANUAL_REJECT_BUTTON.isOn(commands)
        }
    }

    fun showAddVia(): Boolean {
        return ApiConfiguration.webApiVersion >= 40 &&
                CommandTypes.ADD_VIA_BUTTON.isOn(commands)
    }

    val isZonesBusy: Boolean
        get() {
            // busyZones must be "on" or "bid", and VIEW_ZONES_IF_BUSY must also be set. With the
            // default "off" this is always false.
            return (busyZones == "on" || isBidBusy) && Features.VIEW_ZONES_IF_BUSY.isOn(features)
        }

    // Compares the whole reports value, not one bit. For example, reports = 1 (job history only)
    // gives false, while 2 or more gives true.
    fun showReports(): Boolean = reports >= 2

    fun contactOfficeAnyTime(): Boolean {
        // Needs webApiVersion 50 or more and a contactOffice value below 3, so 0, 1 and 2 qualify.
        return ApiConfiguration.webApiVersion >= 50 && contactOffice < 3
    }

    fun showAceCard(): Boolean {
        return Features.ACE_CARD.isOn(features)
    }

    val googleAssetKey: String
        get() {
            // The settings' own key wins when it is not empty; otherwise the key from
            // ApiConfiguration is used. googlePlacesKey works the same way.
            return if (assetKey.isNotEmpty())
                assetKey
            else
                ApiConfiguration.googleAssetKey
        }

    val googlePlacesKey: String
        get() {
            return if (placesKey.isNotEmpty())
                placesKey
            else
                ApiConfiguration.googlePlacesKey
        }

    val isSearchEnabled: Boolean
        get() {
            // Search needs a complete pair from one source, either both own keys or both
            // ApiConfiguration keys. An own places key with only the configured asset key gives
            // false.
            return (placesKey.isNotEmpty() && assetKey.isNotEmpty())
                    || (ApiConfiguration.googleAssetKey.isNotEmpty()
                    && ApiConfiguration.googlePlacesKey.isNotEmpty())
        }

    val isDirectionsEnabled: Boolean
        get() {
            // An own asset key is enough by itself. Otherwise it needs
            // ApiConfiguration.useGoogleDirections with a configured asset key, or
            // ApiConfiguration.useOSMDirections, which needs no key.
            return ( assetKey.isNotEmpty()
                    || (ApiConfiguration.useGoogleDirections && ApiConfiguration.googleAssetKey.isNotEmpty()) ||
                    ApiConfiguration.useOSMDirections)
        }

    val announcementsTitle: String
        get() =announcementsButtonText ?: ""

    val releaseType: String
        get() =softwareRelease

    val defaultBroadcastPageIndex: Int
        get() = defaultPage

    // -1 when specialZones is null; otherwise the breakId of specialZones.
    val longBreakID: Int
        get() = specialZones?.longBreakID ?: -1

    fun resetBroadcastPages() {
        // Clears only cleanBroadcastPages; broadcastPages is left as it is.
        cleanBroadcastPages = null
    }
}
