package com.ralvirex.driverapp.util;

import android.graphics.Bitmap;

import com.ralvirex.driverapp.data.ApkMasterManifest;
import com.ralvirex.driverapp.data.WhatsNewFile;
import com.ralvirex.driverservice.RalvirexBluetoothDevice;
import com.ralvirex.driverservice.RalvirexConfig;

import java.io.File;
import java.util.Calendar;
import java.util.EnumSet;

/**
 * A mutable bag of configuration settings for the app.
 */
@SuppressWarnings("WeakerAccess")
public class Configuration
{
    public static String serviceVersion = "";
    public final static String DEV_CODE = "3862";
    public final static int DEV_TAPS = 15;
    public static ApkMasterManifest masterApkManifest;
    /** The "what's new" notes for this version and their picture, once downloaded; null until then. */
    public static WhatsNewFile whatsNew;
    public static Bitmap whatsNewImage;
    public static File newAPK;

    public static DriverDetails driverDetails;

    public static VehicleDetails vehicleDetails;

    public static short advancedBookingTime1 = 15;
    public static short advancedBookingTime2 = 30;
    public static int graceDaysRemaining;                                       // Number of days of grace period left
    public static boolean paymentOverdue;                                       // True if payment is overdue
    public static boolean authorisationsEnabled = false;                        // True if authorisations are enabled
    public static boolean usingAirportBrowser = false;                          // True if using Airport Browser
    public static boolean activationCodeEnabled = false;                        // True if using Activation code.
    public static boolean allowPickUpIfMeterDisconnected = false;               // True if a driver can accept work with their meter disconnected
    public static Calendar chargingAreasLastModified = null;                    // Last modified date/time of charging areas data
    public static Calendar destinationUpdated = null;                           // Last modified date/time of destination data
    public static boolean recalculateFareAutomaticWaitingTime = false;          // Recalculate fare after automatic waiting time.
    public static boolean recalculateFareRankJobs = false;                      // Recalculate fare for rank jobs.
    public static boolean recalculateFareDisplayOnlyInApp = false;              // True if recalculated fare is only displayed in the app
    public static boolean externalMeterTolls = false;                           // True if we should fetch tolls from a 3rd party meter
    public static boolean externalMeterExtras = false;                          // True if we should fetch extras from a 3rd party meter

    public static boolean driverHasAuthorisation = false;                          // True if the driver has an authorisation

    /** Bluetooth device types in use. */
    public static EnumSet<RalvirexBluetoothDevice.Type> bluetoothTypes;

    public static String airportFilter = "";                                    // Airport Filter

    /**
     * Null until assigned.
     */
    public static String VehicleCallsign;

    public static String orientation;
    public static String ralvirexDirectionsUrl;
    public static String imei = "";
    public static boolean useGoogleSearch;
    public static boolean usingLoyaltyCards;
    public static boolean requireLoyaltyPassword;


    /** Determines whether Navigation jobs (Objectives) can be selected by the driver. */
    public static boolean navigationObjectiveSelectable = false;

    /** Default for whether to select shortest or least cost optimisation when routing. If true then shortest. */
    public static boolean navigationObjectiveShortest = true;

    /**
     * whether the driver's phone can phone the customer directly
     */
    public static boolean phoneCustomerDirect = true;

    /**
     * Whether the printer available supports magnetic card swiping of loyalty cards
     */
    public static boolean printerSupportsSwipe = true;

    /** Specifies how to display the zones and map. */
    public enum ShowState {
        Job,
        Zones,
        ActiveBid;

        /**
         * Exactly one of showMapIcon and showZonesIcon is true for each state: Job shows the zones
         * icon, while Zones and ActiveBid show the map icon.
         */
        public boolean showMapIcon() { return this == Zones || this == ActiveBid; }
        public boolean showZonesIcon() {
            return this == Job;
        }
    }
    public static ShowState showZones = ShowState.Job;

    public static boolean showNavZones = false;

    /** Job request message display time. */
    public static int messageDisplayTime = 10000;

    // If true the meter being on implies POB
    public static boolean meterOnImpliesPob = true;

    public static RalvirexConfig.CardReaderType cardReaderType = RalvirexConfig.CardReaderType.NONE; // card reader type

    /**
     * True for every type except NONE. That includes CABCHARGE, which isUsingCardReader excludes.
     */
    public static boolean isUsingStandardCardPayment(){
        return cardReaderType != RalvirexConfig.CardReaderType.NONE;
    }

    public static boolean isUsingSumUpAccount(){
        return cardReaderType == RalvirexConfig.CardReaderType.SUMUP;
    }

    public static boolean isUsingSumUpDriver(){
        return cardReaderType == RalvirexConfig.CardReaderType.SUMUP_DRIVER;
    }

    /**
     * Covers both the account and the driver SumUp variants.
     */
    public static boolean isUsingSumUp(){
        return isUsingSumUpAccount() || isUsingSumUpDriver();
    }

    public static boolean isUsingCabCard(){
        return cardReaderType == RalvirexConfig.CardReaderType.CABCARD;
    }

    public static boolean isUsingClover(){
        return cardReaderType == RalvirexConfig.CardReaderType.CLOVER;
    }

    public static boolean isUsingCabCardGo(){
        return cardReaderType == RalvirexConfig.CardReaderType.CABCARD_GO;
    }


    /**
     * Only the listed types count. NONE, CABCHARGE and any constant not named here return false.
     */
    public static boolean isUsingCardReader(){
        switch (cardReaderType){
            case PAYPAL_HERE: case CABCARD: case CABCARD_GO: case SUMUP: case SUMUP_DRIVER: case CLOVER:
                return true;
        }
        return false;
    }

    public static boolean isUsingCabchargeEftpos(){
        return cardReaderType == RalvirexConfig.CardReaderType.CABCHARGE;
    }

    public static boolean largeMeter = false; // Show the large meter?
    public static boolean largeMeterTempShrunk = false; // A temporary state for the meter when showing some panels

    public static int pinLength = 0; // length of pin required
    public static String mapType;
    public static boolean allowNetworkLocations = true;

    public static boolean autoPlot = true; // Automatically plot location
    public static boolean ignoreNewAPK = false;


    public static boolean rejectJobsOnCardReaderDisconnect = true;
    public static boolean isMockLocations = false;

    /** True if driver is allowed to use a mock location provider for GPS location. */
    public static boolean allowMockLocations;

    /**
     * True for any mapType other than "NoMap", including null.
     */
    public static boolean isGoogleMaps(){
        return !isNoneMaps();
    }

    public static boolean isNoneMaps(){
        // The constant comes first so that a null mapType yields false instead of throwing.
        return "NoMap".equals(mapType);
    }

    public static boolean cardReaderSupportsGratuity = false;
    public static boolean appControlledMeter;

    public static boolean bluetoothRequired = false;

    public static boolean doNotHideMeter = false;

    // Switches to skip services
    public static boolean skipOverlay = false;
    public static boolean skipInstall = false;
    public static boolean skipWhiteList = false;
    public static boolean skipLocation = false;
    public static boolean skipSystemWrite = false;
    public static boolean useGeocoderSDK = false;
}
