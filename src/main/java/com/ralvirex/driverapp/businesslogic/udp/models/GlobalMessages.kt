package com.ralvirex.driverapp.businesslogic.udp.models

object GlobalMessages {

    //region UDP constants

    const val MaxRadioChannel: Byte = 99

    /**
     * Negative sentinels lie outside the valid 0 to MaxRadioChannel range, so they cannot be
     * mistaken for a real channel number.
     */
    const val InvalidChannel: Byte = -1
    const val GprsChannel: Byte = -6

    /**
     * The low three bits carry the attempts value (0 to 7). The flag bits below all sit above this
     * mask, so masking strips them.
     */
    const val AttemptsMask: Byte = 0x7
    const val AttemptsFlagPayByLinkAtEnd: Byte = 0x40   //Set for pay-by-link job. Attempts value contains payment method to request.
    const val AttemptsFlagPrivateCard: Byte = 0x20   //Set for App Job if customer has value set in "allow_private_information" Pax preference.
    /**
     * 0x80 does not fit a signed Byte, so it is stored as -128. Compare it against raw bytes, not
     * Int values.
     */
    const val AttemptsFlagCardPaymentTaken: Byte = 0x80.toByte()  //Set for App Job if card payment amount is taken as deposit. Only used with AttemptsFlagPrivateCard.

    const val PasswordMaxLength: Int = 8

    const val EnquiryResponseYes: Byte = 1
    const val EnquiryResponseNo: Byte = 2
    const val EnquiryResponseTimeout: Byte = 3

    /** Bitmask for the BT Piconet status (lower 4 bits). */
    const val BtPiaModeEnable: Byte = 1    //1    Bluetooth Piconet is - enabled

    /**
     * Each mode is a separate bit, so modes can be combined. All four together give 0x0F, which
     * stays within the lower 4 bits.
     */
    const val BtPiaModeWarning: Byte = 2      //2    Bluetooth Piconet is - waiting for watchdog
    const val BtPiaModeRelay: Byte = 4      //4    Bluetooth Piconet is - relay
    const val BtPiaModeWatchdog: Byte = 8      //8    Bluetooth Piconet is - connected

    //endregion

    //region Enums

    //region System Queue Message Types

    /**
     * BaseToMobileMessage - The message identifier values for all registered BaseToMobileMessage types.
     */
    enum class BaseToMobileMessage(val value: Int, val isKmpHandled: Boolean = false) {
        /**
         * Codes must stay unique, because getMessageType returns the first declared entry that
         * matches.
         */
        NewStatusBusy(0x4B, true),
        NewStatusClear(0x4C, true),
        StatusBusy(0x81, true),
        StatusClear(0x82, true),
        StatusBusyNoPlot(0x83, true),
        StatusClearNoPlot(0x84, true),
        StatusHidden(0x85, true),
        ExtStatusBusy(0x86, true),
        ExtStatusClear(0x87, true),
        ExtStatusBusyNoPlot(0x88, true),
        ExtStatusClearNoPlot(0x89, true),
        ActivationResponse(0xAF, true),
        ShortStatus(0xB2, true),
        ShortStatusHighZone(0xB3, true),
        StartUpInfo(0xEA, true),
        FormRequest_0x67(0x67, true),
        FormRequest_0x68(0x68, true),
        None(0x00),
        Job(0x01),
        UrgentMessage(0x02),
        GpsRequest(0x06, true),
        ZoneInfoLevel1Col1(0x10),
        ZoneInfoLevel1Col2(0x11),
        ZoneInfoLevel2Col1(0x12),
        ZoneInfoLevel2Col2(0x13),
        ZoneBookingData(0x1B),
        ZoneVehicleData(0x1C),
        ZoneDataDetail(0x1D),
        VoiceRequest(0x20),
        TrackingPingAck(0x31),
        StartDenied(0x44),
        LoggedOff(0x4A),
        CancelUserEnquiry(0x4D),
        UserEnquiry(0x4E),
        RrpRequest(0x51),
        RrpRequestNoResponse(0x53),
        DriverMessageUpdate(0x57),
        DriverMessageDelete(0x58),
        RemoteUpdateRequest(0x5D),
        RrpUpdateRequest(0x5E),
        LoginPin(0x60),
        ActiveBidBookings(0x6A, true),
        VisitChargingAreaAck(0x6D),
        ChallengeNotification(0x70),
        BookingComplete(0x71),
        ChallengeDeleted(0x72),
        UserMessage(0x80),
        Notification(0x8A),
        BookingNotification(0x8B),
        FareUpdate(0x8F),
        PassengerInfo(0x91),
        Emergency(0x99, true),  //Used for Panic messages on Android/iOS.
        WallBroadcast(0xB0),
        BidJobList(0xB1, true),
        ZonePageUpdate(0xB4),
        ChangeTariff(0xB6),
        ZoneUpdateLongFormat(0xB8),
        ZoneUpdateShortFormat(0xB9),
        ZoneUpdateJobTypeFormat(0xBA),
        QueuePositionUpdate(0xBB),

        // Meter Protocol.
        MeterClass(0xBD),      // The class of meter if it has changed.
        MeterTimetable(0xBE),  // Meter time and date.
        MeterTariff(0xBF),     // The details of the current meter tariff.

        ZonePageUpdateV2(0xC4),
        ChipAndPinResponse(0xC9),    //Used for CreditCard receipts on Android/iOS.
        PayByLinkUrl(0xCB),          //Payment Url.
        EnableMeter(0xD1),
        GhostSelectTariff(0xD6),
        AutoApproveDriverQuery(0xD9),
        ArrivedAtPickup(0xDA),
        PaymentRequired(0xDB),
        GhostMeterCapabilities(0xDE),
        GhostMeterTariff(0xDF),

        MultiPacketMessage(0xED);

        /**
         * Values above 0x7F wrap to negative Bytes; for example, ActivationResponse 0xAF (175)
         * becomes -81.
         */
        val byte: Byte
            get() = value.toByte()

        companion object {
            // Matching on toByte() lets signed packet bytes find codes above 0x7F. A null or
            // unknown byte returns None, which is also the entry for 0x00, so those cases look the
            // same to callers.
            fun getMessageType(value: Byte?): BaseToMobileMessage {
                return value?.let { v -> entries.firstOrNull { x -> x.value.toByte() == v } } ?: None
            }
        }
    }

    enum class MobileToBaseMessage(val value: Int) {
        // Internal Messages.
        None(0x00),

        TrackingPing(0x30),
        SubscriberIdentityPing(0x32),
        EmptyPing(0x33),
        BasicPing(0x40),
        EtaCallback(0x46),
        UserEnquiryResponse(0x4F),
        RrpResponse(0x52),
        DriverMessage(0x56),
        RrpUpdateResponse(0x5F),
        LoginPin(0x61),
        DocumentNumber(0x65),
        AutoPlot(0x66),
        FormResponse_0x67(0x67),
        FormResponse_0x68(0x68),
        LocationUpdate(0x69),
        VisitChargingArea(0x6C),
        AutoPlotInvalid(0x77),
        Fare(0x86),
        AcceptBooking(0x90),
        RejectJob(0x92),
        Meter(0x93),
        ExternalMeter(0x94),
        Gps(0x96),
        ExternalMeterDataOn(0x97),
        DriverViewingZones(0x9D),
        DetailedAck(0xA6),
        SelectAddress(0xAA),
        SelectDestination(0xAB),
        ActivationRequest(0xAE),
        BidJobListResponse(0xB2),
        MeterQueryTariff(0xB5),    //Meter query tariff from DataFlow or Mobile (point to point message).
        ChangeTariffAck(0xB7),
        MeterRequest(0xBC),        //Meter class, time and date.
        PowerOff(0xC0),
        PowerOn(0xC1),
        ChipAndPinTransaction(0xC7),
        ChipAndPinRequest(0xC8),
        LoyaltyCard(0xCA),
        LeaveDestinationMode(0xD0),
        EnterDestinationMode(0xD2),
        GhostMeterQueryTariff(0xD5),
        AutoApproveDriverResponse(0xD8),
        GhostMeterTariffRequest(0xDC),
        /**
         * Only the exact First and Last values are entries, so getMessageType maps any byte
         * between them to None.
         */
        CompressedCommandFirst(0xE0),
        CompressedCommandLast(0xEF),
        Bid(0xF1),
        CommandPlot(0xF2),
        VehicleQuery(0xF3),

        //Misc Messages
        ChannelChange(0xFF),

        PassengerChat(0x55);

        val byte: Byte
            get() = value.toByte()

        companion object {
            // Uses the same signed-byte comparison as the inbound lookup. An unknown code returns
            // None.
            fun getMessageType(value: Byte): MobileToBaseMessage {
                return entries.firstOrNull { x -> x.value.toByte() == value } ?: None
            }
        }
    }

    /**
     * Indicates that there is no current job stage.
     */
    const val JobStageNone: Byte = -1

    /**
     * Fixed types of JobMessage
     */
    enum class JobMessageTypes(val ordinalValue: Byte) {
        OldFormatShowDetails(0x12),
        OldFormatHideDetails(0x13),
        /**
         * Negative literals are high codes written in signed form; for example, -0x14 is 0xEC as
         * an unsigned byte.
         */
        ModifyJob(-0x14),
        MultiPickupJob(-0x13),
        FormattedJob(-0x12),
        ModifyRankJob(-0x4),
        RankJob(-0x2);

        companion object {
            fun getMessageType(value: Byte): JobMessageTypes {
                // An unknown byte falls back to OldFormatShowDetails rather than failing or
                // returning a distinct "unknown" value.
                return entries.firstOrNull { x -> x.ordinalValue == value } ?: OldFormatShowDetails
            }
        }
    }

    /**
     * Fixed meanings of UrgentMessage
     */
    enum class UrgentMessageTypes(val ordinalValue: Byte){
        UrgentMessage(0x18),
        NoTimeoutMessage(0x20), // And a message (no timeout)
        CancelJob(0x21); // Do not use this alone for low priority messages, use NoTimeoutMessage

        companion object {
            fun getType(value: Byte): UrgentMessageTypes {
                // Unknown values fall back to UrgentMessage, the timed type, not to
                // NoTimeoutMessage.
                return entries.firstOrNull { x -> x.ordinalValue == value } ?: UrgentMessage
            }
        }
    }

    /**
     * The CommsMode is used to set the application to receive messages via different routes.
     */
    enum class CommsMode(val value: Byte) {
        Radio(0),
        Gprs(1),
        RadioGprs(2),
        RadioGprsListen(3)
    }

    //endregion

    //region MobileEvent Message Enumerations

    /**
     * Used to post a source with each message
     */
    enum class MessageSource(val value: Int) {
        None(0x0), Default(0x1),

        ExternalMeterFare(0x2),
        AutoPlot(0x3),
        ChipAndPin(0x4),

        Command(0x5),
        CreditCard(6),
        MeterRequest(7),
        Panic(8),
        RejectJob(9),

        DriverMessage(10),
        ChargingAreas(11),
        Fare(12),

        Signature(13);

        companion object {
            fun fromValue(value: Int): MessageSource {
                // Unknown values map to None.
                return entries.firstOrNull { x -> x.value == value } ?: None
            }
        }
    }

    //endregion

    //region BluetoothService Enumerations

    enum class ChannelChangeFlags{None, SpeakerOn, Emergency, Voice, EmergencyVoice, VoiceSpeakerOn}

    enum class ChannelChangeMode{ NoChange, ZoneChanging, UseBackups, UseList, UseNewList }

    enum class PingMode{ConstantPing, ResetPingAfterAck, ResetPingAfterMsg}

    /**
     * Sets up whether the phone will get a reply from a Bluetooth ping.
     */
    enum class RadioStatus{NotConnected, Connected}

    /**
     * The RadioProtocol Type is used to set the serial baud rate, and can also be used to auto-lock wait during data transfer using complicated radio-ring configurations.
     */
    enum class RadioProtocolType{CradleModem, HighSpeed, Serial, DirectCableConnection, NoDataRadio, Disabled}

    //endregion

    //region Meter Message Fields

    const val GPS_DISTANCE_INDICATOR: Byte = 0x6

    const val GHOST_TARIFF_INDICATOR: Byte = 0x5

    const val GRATUITY_INDICATOR: Byte = 0x4

    const val GPS_WAITING_TIME_INDICATOR: Byte = 0x7

    //endregion

    //region MDT specific

    const val MillisecondsPerSecond: Long = 1000

    const val SecondsPerMinute: Int = 60

    /**
     * Int times Long promotes to Long: 60 * 1000 = 60000.
     */
    const val MillisecondsPerMinute: Long = SecondsPerMinute * MillisecondsPerSecond

    //endregion
}
