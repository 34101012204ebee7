/*
 * Holds the driver app's process-wide state behind one static instance that newInstance builds.
 * The state covers in-memory history caches keyed by "yyyy-MM" month for job hours, averages,
 * missed jobs, busy levels and shifts. It also keeps short-lived caches for top drivers, flight
 * stats, job previews, vehicle tracks, directions and address suggestions, plus file-backed caches
 * for zones, driver messages and disclaimers that load lazily. Each history kind offers four
 * steps: a freshness-and-presence check, a query for the month span still missing, an add that
 * splits fetched data by month, and a read of an exact range. Thumbnails and the custom logo are
 * PNG files under the app's files directory, and the thumbnail queue is mirrored as JSON in
 * settings.
 */
package com.ralvirex.driverapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.SystemTimeExt;
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.bids.models.ActiveBidBooking;
import com.ralvirex.driverapp.businesslogic.gps.utils.GeoUtility;
import com.ralvirex.driverapp.businesslogic.jobhistory.controllers.GetJobHistory;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job;
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig;
import com.ralvirex.driverapp.businesslogic.storage.SharedSettingsKt;
import com.ralvirex.driverapp.businesslogic.utils.SharedTimeUtilsKt;
import com.ralvirex.driverapp.controllers.AnalyticsController;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.LocationController;
import com.ralvirex.driverapp.data.BusyPeriod;
import com.ralvirex.driverapp.data.DriverDocument;
import com.ralvirex.driverapp.data.FlightStats;
import com.ralvirex.driverapp.data.JobPeriod;
import com.ralvirex.driverapp.data.MissedJobPeriod;
import com.ralvirex.driverapp.data.ProfileDetail;
import com.ralvirex.driverapp.data.Route;
import com.ralvirex.driverapp.data.ShiftDuration;
import com.ralvirex.driverapp.data.ShiftItem;
import com.ralvirex.driverapp.data.ShiftPeriod;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.paymentHandlers.PaymentSubject;
import com.ralvirex.driverservice.RalvirexJob;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.PolyUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

public class DataStore {
    /**
     * The single instance set by newInstance. Every method that touches a cache, lock or the
     * application dereferences it, so none of them may run before newInstance.
     */
    private static DataStore dataStore;

    private MainApplication mainApplication;

    private PaymentSubject iPaymentSubject;
    private GeoSubject mGeoSubject;
    private DirectionSubject mDirectionSubject;
    private TelephonyHelper mTelephonyHelper;

    /**
     * Upper bound on addressCache entries. addToAddressCache drops the oldest entry once the count
     * goes past it.
     */
    private static final double MAX_ADDRESSES = 50;
    /**
     * If the device moves more than this from the remembered location, checkAddressCache clears
     * addressCache.
     */
    private static final float ADDRESS_DISTANCE_LIMIT = 100; //meter

    /**
     * After each add, thumbImages holds at most this many entries. Past it, popLastUsedImage
     * removes the oldest entry and deletes its file.
     */
    private static final int MAX_THUMB_IMAGES = 100;

    /**
     * Each history kind pairs a "last checked" time with a map from month key to that month's
     * sorted items. The time is set only when a fetched range reaches today, and it stays null
     * until then or after invalidateHistoryCaches.
     */
    private Calendar lastJobHourChecked;
    private HashMap<String, ArrayList<JobPeriod>> jobHourHistoryCache;
    private Calendar lastAverageHourChecked;
    private HashMap<String, ArrayList<JobPeriod>> averageHourHistoryCache;
    private Calendar lastMissedJobHourChecked;
    private HashMap<String, ArrayList<MissedJobPeriod>> missedJobHourHistoryCache;
    private Calendar lastBusyHourChecked;
    private HashMap<String, ArrayList<BusyPeriod>> busyHourHistoryCache;
    /**
     * These hold the busy level and metric from the latest busy response. busyMetricChanged is
     * true when that response's metric differed from the previous one, which also wiped
     * busyHourHistoryCache.
     */
    private Float busyLevelCache;
    private Integer busyMetricCache;
    private boolean busyMetricChanged;
    private Calendar lastShiftHourChecked;
    private HashMap<String, ArrayList<ShiftPeriod>> shiftHourHistoryCache;
    /**
     * Uses the same month keys as shiftHourHistoryCache. Each entry is a shift clipped to that
     * month, not a list of hourly slots.
     */
    private HashMap<String, ArrayList<ShiftDuration>> shiftDurationsHistoryCache;
    private WebAPIConnection.TopDrivers topDriversCache;
    private Calendar lastTopDriversChecked;
    private ZonesCache zonesCache;
    private DriverMessagesCache driverMessagesCache;
    private DisclaimerCache disclaimerCache;
    private Calendar lastJobPreviewChecked;
    private ArrayList<Job> jobPreviewCache;
    private HashMap<String, FlightStats> flightStatsCache;
    /**
     * Kept in insertion order and capped at 100 vehicles by the removeEldestEntry override set up
     * in newInstance.
     */
    private LinkedHashMap<Long, ArrayList<WebAPIConnection.VehicleGpsTrack>> vehicleGpsTrackCache;
    /**
     * Keyed by a route's final point. Each value collects every route added for that destination,
     * so getFromDirectionsCache can cut partial routes out of them.
     */
    private HashMap<LatLng, List<Route>> googleDirectionsCache;
    /**
     * Keyed by the full point list a route was stored for. Lookups compare point by point within
     * SAME_DISTANCE and never use map equality.
     */
    private HashMap<List<LatLng>, Route> simpleDirectionsCache;
    /**
     * For each flight key, the time its stats were stored. checkFlightStatsCache measures
     * freshness from this value.
     */
    private HashMap<String, Calendar> lastFlightStatsChecked;
    private boolean signatureSet;
    private ArrayList<SignatureListener> signatureListeners;
    /**
     * Kept in insertion order, so the first entry is the oldest query. It is cleared whenever
     * checkAddressCache sees the device move past ADDRESS_DISTANCE_LIMIT.
     */
    private LinkedHashMap<String, ArrayList<AddressSuggestion>> addressCache;
    private Location addressPreviousLocation;
    private ArrayList<DriverDocument> driverDocuments;

    private HashMap<ActiveBidBooking, Job> activeBidCache;

    /**
     * Maps each thumbnail file path to the time it was stored, in queue order. The first entry is
     * the next one evicted, and the map is saved to settings after each change.
     */
    private LinkedHashMap<String, Calendar> thumbImages;

    /**
     * Two separate monitors, so thumbnail file work and logo file work are each serialized without
     * blocking each other.
     */
    private final Object imageLock = new Object();
    private final Object logoLock = new Object();

    /**
     * Negative offsets added to "now" to get a cutoff time. An entry checked before now minus 10
     * minutes, now minus 2 minutes (flights) or now minus 4 hours (ratings, added with
     * Calendar.HOUR) counts as stale.
     */
    public static final int REFRESH_TIME_MINUTES = -10;
    public static final int REFRESH_FLIGHT_TIME = -2;
    public static final int REFRESH_RATING_TIME = -4;

    /**
     * getFirstJobDate uses this to turn the configured number of history days into a minute
     * offset.
     */
    private static final int MINUTES_IN_DAY = (24 * 60);
    /**
     * isSame treats two points closer than this many metres as the same place.
     */
    private static final float SAME_DISTANCE = 30; //meter

    /**
     * Month key format for every history map. Locale.ENGLISH keeps the digits ASCII whatever the
     * device locale, so keys built at different times always compare equal.
     */
    private static final SimpleDateFormat MONTH_CACHE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM", Locale.ENGLISH);
    /**
     * Short date style in the device's locale, used for every expiry and start date in the profile
     * detail rows.
     */
    private static final DateFormat DAY_DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

    private DataStore() {
        //hidden
    }

    public static void newInstance(MainApplication mainApplication) {
        // Replaces any earlier instance. The caches restart empty, except the thumbnail queue
        // reloaded below and the file-backed caches that load lazily later.
        dataStore = new DataStore();
        dataStore.mainApplication = mainApplication;

        dataStore.mGeoSubject = new GeoSubject(mainApplication);
        dataStore.mDirectionSubject = new DirectionSubject();
        dataStore.iPaymentSubject = new PaymentSubject(mainApplication);
        dataStore.mTelephonyHelper = new TelephonyHelper(mainApplication);

        dataStore.jobHourHistoryCache = new HashMap<>();
        dataStore.averageHourHistoryCache = new HashMap<>();
        dataStore.missedJobHourHistoryCache = new HashMap<>();
        dataStore.busyHourHistoryCache = new HashMap<>();
        dataStore.busyMetricCache = null;
        dataStore.busyLevelCache = null;
        dataStore.busyMetricChanged = false;
        dataStore.shiftHourHistoryCache = new HashMap<>();
        dataStore.shiftDurationsHistoryCache = new HashMap<>();
        dataStore.flightStatsCache = new HashMap<>();
        dataStore.addressCache = new LinkedHashMap<>();
        dataStore.activeBidCache = new HashMap<>();
        dataStore.signatureListeners = new ArrayList<>();

        Gson gson = new Gson();
        // The thumbnail queue survives restarts as JSON in settings. A null string means nothing
        // has been saved yet.
        String thumbImageString = SettingsController.getThumbImageString();

        if (thumbImageString == null) {
            dataStore.thumbImages = new LinkedHashMap<>();
        } else {
            try {
                // The anonymous TypeToken subclass keeps the full generic type, so Gson rebuilds a
                // LinkedHashMap in its saved order. Eviction order depends on that order.
                Type mapType = new TypeToken<LinkedHashMap<String, Calendar>>() {
                }.getType();
                dataStore.thumbImages = gson.fromJson(thumbImageString, mapType);

                //remove any images files that don't exist from the queue
                ArrayList<String> removeList = new ArrayList<>();

                // Keys are collected first and removed after the loop, because removing from the
                // map while iterating its entrySet would throw ConcurrentModificationException.
                for (Map.Entry<String, Calendar> entry : dataStore.thumbImages.entrySet()) {
                    // Keys are stored paths. Parsing one as a Uri and taking getPath gives back
                    // the path to test with File.exists.
                    Uri uri = Uri.parse(entry.getKey());

                    File file = new File(uri.getPath());

                    if (!file.exists()) {
                        removeList.add(entry.getKey());
                    }
                }

                for (String key : removeList) {
                    dataStore.thumbImages.remove(key);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                // Unreadable JSON, or any failure while pruning, discards the whole queue rather
                // than failing startup. Files already on disk are left where they are.
                dataStore.thumbImages = new LinkedHashMap<>();
            }
        }

        try {
            // Writes the pruned queue back, so settings stop listing thumbnails whose files are
            // gone.
            SettingsController.setThumbImageString(gson.toJson(dataStore.thumbImages));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        dataStore.topDriversCache = null;
        dataStore.jobPreviewCache = null;

        dataStore.lastJobHourChecked = null;
        dataStore.lastAverageHourChecked = null;
        dataStore.lastMissedJobHourChecked = null;
        dataStore.lastBusyHourChecked = null;
        dataStore.lastShiftHourChecked = null;
        dataStore.lastTopDriversChecked = null;
        dataStore.lastJobPreviewChecked = null;
        dataStore.lastFlightStatsChecked = new HashMap<>();
        dataStore.signatureSet = false;

        // A LinkedHashMap built with the default constructor keeps insertion order. So once a
        // 101st vehicle is added, the one added earliest is evicted, not the one read least
        // recently. Putting an existing key again does not move it.
        dataStore.vehicleGpsTrackCache = new LinkedHashMap<Long, ArrayList<WebAPIConnection.VehicleGpsTrack>>() {
            @Override
            protected boolean removeEldestEntry(java.util.Map.Entry<Long, ArrayList<WebAPIConnection.VehicleGpsTrack>> eldest) {
                return size() > 100;
            }
        };

        // At most 10 destinations are kept, each with its whole list of routes. Evicting a
        // destination drops all of its routes at once.
        dataStore.googleDirectionsCache = new LinkedHashMap<LatLng, List<Route>>() {
            @Override
            protected boolean removeEldestEntry(java.util.Map.Entry<LatLng, List<Route>> eldest) {
                return size() > 10;
            }
        };

        dataStore.simpleDirectionsCache = new LinkedHashMap<List<LatLng>, Route>() {
            @Override
            protected boolean removeEldestEntry(java.util.Map.Entry<List<LatLng>, Route> eldest) {
                return size() > 100;
            }
        };
    }

    private static void saveImageQueue() {
        // Serializes the whole map on every call. A failure is only logged, and the in-memory
        // queue stays as it is.
        Gson gson = new Gson();
        try {
            SettingsController.setThumbImageString(gson.toJson(dataStore.thumbImages));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static PaymentSubject getPaymentSubject() {
        return dataStore.iPaymentSubject;
    }

    public static GeoSubject getGeoSubject() {
        return dataStore.mGeoSubject;
    }

    public static DirectionSubject getDirectionSubject() {
        return dataStore.mDirectionSubject;
    }

    public static TelephonyHelper getTelephonyHelper() {
        return dataStore.mTelephonyHelper;
    }

    public static RalvirexJob createStreetJob() {
        // Builds a two-stage job on the spot. The pickup sits at the current fix with the
        // street_pickup label and the cash-job tag; the destination uses the as_directed_address
        // label and has no coordinates. The job carries sequence number 1 and the configured
        // fare-recalculation flag.
        RalvirexJob ralvirexJob = new RalvirexJob();
        Location location = LocationController.getLocation();

        RalvirexJob.Stage pickUp = new RalvirexJob.Stage();
        pickUp.Address = dataStore.mainApplication.getString(R.string.street_pickup);

        // Without a location fix, the pickup keeps whatever default coordinates a new
        // RalvirexJob.Stage has.
        if (location != null) {
            // Stage coordinates are stored in milli-arc-seconds, converted here from the degrees
            // Location reports.
            pickUp.Latitude = GeoUtility.degreesToMilliArcSeconds(location.getLatitude());
            pickUp.Longitude = GeoUtility.degreesToMilliArcSeconds(location.getLongitude());
        }

        RalvirexJob.Info streetJob = new RalvirexJob.Info();
        streetJob.Tag = JobController.StageTag.IS_CASH_JOB.getTag();
        // The stage data entry carries only the tag: its value is empty and ShowBeforeAccept is
        // false.
        streetJob.Value = "";
        streetJob.ShowBeforeAccept = false;
        pickUp.Data.add(streetJob);
        pickUp.Type = RalvirexJob.StageType.PICKUP;

        RalvirexJob.Stage dropOff = new RalvirexJob.Stage();
        dropOff.Address = dataStore.mainApplication.getString(R.string.as_directed_address);
        dropOff.Type = RalvirexJob.StageType.DESTINATION;

        ralvirexJob.SequenceNumber = 1;
        ralvirexJob.Stages = new ArrayList<>();
        ralvirexJob.Stages.add(pickUp);
        ralvirexJob.Stages.add(dropOff);
        ralvirexJob.FareRecalculation = Configuration.recalculateFareRankJobs;

        return ralvirexJob;
    }

    public static Calendar getFirstJobDate() {
        // With 30 history days this is 0 - 30 * 1440 = -43200 minutes. The offset is applied to
        // now, and the result passes through UtilMethods.getDayPart.
        int minutesOffset = (int) (0 - (ApiConfiguration.getDriverSettings().getJobHistoryDays() * MINUTES_IN_DAY));
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, minutesOffset);
        return UtilMethods.getDayPart(cal);
    }

    public static void invalidateJobPreviewCache() {
        // Clearing the timestamp as well as the list keeps checkJobPreviewCache false until
        // addToJobPreviewCache runs again.
        dataStore.lastJobPreviewChecked = null;
        dataStore.jobPreviewCache = null;
    }

    public static void invalidateHistoryCaches() {
        // Nulls every history timestamp and removes only the current month's key from each history
        // map. Earlier months stay cached, and the next check covering the present month finds its
        // key absent.
        dataStore.lastJobHourChecked = null;
        dataStore.lastAverageHourChecked = null;
        dataStore.lastMissedJobHourChecked = null;
        dataStore.lastBusyHourChecked = null;
        dataStore.lastShiftHourChecked = null;
        dataStore.lastJobPreviewChecked = null;

        // The job history controller's own cache is cleared in the same step, so both layers
        // refetch together.
        GetJobHistory.invalidateCache();

        Calendar today = UtilMethods.getMonthPart(Calendar.getInstance());
        String monthKey = MONTH_CACHE_DATE_FORMAT.format(today.getTime());

        dataStore.jobHourHistoryCache.remove(monthKey);
        dataStore.averageHourHistoryCache.remove(monthKey);
        dataStore.missedJobHourHistoryCache.remove(monthKey);
        dataStore.busyHourHistoryCache.remove(monthKey);
        dataStore.shiftHourHistoryCache.remove(monthKey);
        dataStore.shiftDurationsHistoryCache.remove(monthKey);
        dataStore.jobPreviewCache = null;
    }

    /* JOB HOUR HISTORY HANDLING */
    public static void addToJobHourHistoryCache(ArrayList<JobPeriod> data, Calendar start, Calendar end, WebAPIConnection.Subject subject) {
        // Sorts data in place, then writes one new list per month from start's month through end's
        // month, replacing whatever was cached for those months. Months without items still get an
        // empty list, so the check methods treat them as loaded. SELF data goes to
        // jobHourHistoryCache and any other subject to averageHourHistoryCache.
        Calendar today = UtilMethods.getDayPart(Calendar.getInstance());
        Calendar newEnd = UtilMethods.getDayPart(end);

        //make sure data is sorted first
        Collections.sort(data);

        //only mark the cache as checked when the range reaches today
        if (UtilMethods.afterOrEqual(newEnd, today)) {
            // The timestamp is refreshed only when the range reaches today. A fetch of old months
            // therefore never makes the current month look freshly checked.
            if (subject == WebAPIConnection.Subject.SELF) {
                dataStore.lastJobHourChecked = Calendar.getInstance();
            } else {
                dataStore.lastAverageHourChecked = Calendar.getInstance();
            }
        }

        Calendar firstDay = UtilMethods.getMonthPart(start); //get the day to start caching from
        Calendar lastDay = getEndOfMonth(end);

        // Example: with start on 15 January and end on 3 March, the loop visits January, February
        // and March and writes three keys. An item dated 20 February lands only in the February
        // list.
        while (UtilMethods.beforeOrEqual(firstDay, lastDay)) {
            Calendar nextFirstDay = UtilMethods.getMonthPart(firstDay);
            Calendar nextLastDay = getEndOfMonth(firstDay);
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(firstDay.getTime()); //build a month key

            // firstDay moves on before the items are scanned. That is why this month's bounds are
            // captured in nextFirstDay and nextLastDay first.
            firstDay.add(Calendar.MONTH, 1);

            ArrayList<JobPeriod> list = new ArrayList<>(); //an array needs to be created each time in the loop otherwise it keeps one reference to the
            //same array which gets updated every loop

            for (JobPeriod period : data) {
                // Since data is sorted, the first item after this month's last millisecond ends
                // the scan. Items before the month are skipped, and each month rescans from the
                // head of the list.
                Calendar cal = period.getDate();

                //add to list each item that is after the start date but before the end date
                if (UtilMethods.afterOrEqual(cal, nextFirstDay) && UtilMethods.beforeOrEqual(cal, nextLastDay)) {
                    //add to list, as it is in the date and time range
                    list.add(period);
                } else if (UtilMethods.afterOrEqual(cal, nextLastDay)) {
                    //stop loop when the data list is after the end date
                    break;
                }
            }

            if (subject == WebAPIConnection.Subject.SELF) {
                dataStore.jobHourHistoryCache.put(cacheString, list);
            } else {
                dataStore.averageHourHistoryCache.put(cacheString, list);
            }
        }
    }

    public static boolean checkJobHourHistoryCache(Calendar start, Calendar end, WebAPIConnection.Subject subject) {
        // Returns true only when the timestamp is recent enough, or the range ends before the last
        // check, and every month the range touches has a key. Example: last check at 14:15 and now
        // 14:30 give a cutoff of 14:20, which is after the check. The month key is then dropped,
        // and a range ending after 14:15 returns false.
        Calendar stopCondition = Calendar.getInstance();
        stopCondition.add(Calendar.MINUTE, REFRESH_TIME_MINUTES);
        boolean cleanRequired;

        if (subject == WebAPIConnection.Subject.SELF) {
            cleanRequired = UtilMethods.afterOrEqual(stopCondition, dataStore.lastJobHourChecked);

            if (cleanRequired) {
                // The key dropped is the cutoff's month. That is the current month, except in the
                // first ten minutes of a new month, when it is the previous one.
                String cacheString = MONTH_CACHE_DATE_FORMAT.format(stopCondition.getTime()); //build a month key

                dataStore.jobHourHistoryCache.remove(cacheString);
            }

            // A stale timestamp forces a miss only when the requested range ends at or after the
            // last check. Ranges wholly before it fall through to the month-presence test below.
            if ((dataStore.lastJobHourChecked == null || cleanRequired) && UtilMethods.afterOrEqual(end, dataStore.lastJobHourChecked)) {
                return false; //stale for a range reaching the last check
            }
        } else {
            cleanRequired = UtilMethods.afterOrEqual(stopCondition, dataStore.lastAverageHourChecked);

            if (cleanRequired) {
                String cacheString = MONTH_CACHE_DATE_FORMAT.format(stopCondition.getTime()); //build a month key

                dataStore.averageHourHistoryCache.remove(cacheString);
            }

            if ((dataStore.lastAverageHourChecked == null || cleanRequired) && UtilMethods.afterOrEqual(end, dataStore.lastAverageHourChecked)) {
                return false; //stale for a range reaching the last check
            }
        }

        Calendar firstDay = UtilMethods.getMonthPart(start); //get the day to start caching from
        Calendar lastDay = getEndOfMonth(end);

        // Any absent month key makes the whole range a miss. A month stored with an empty list
        // still counts as present.
        while (UtilMethods.beforeOrEqual(firstDay, lastDay)) {
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(firstDay.getTime()); //build a month key

            if (subject == WebAPIConnection.Subject.SELF && !dataStore.jobHourHistoryCache.containsKey(cacheString)) {
                return false;
            }
            if (subject == WebAPIConnection.Subject.AVERAGE && !dataStore.averageHourHistoryCache.containsKey(cacheString)) {
                return false;
            }

            firstDay.add(Calendar.MONTH, 1);
        }

        return true;
    }

    public static Calendar[] checkJobHourHistoryRequired(Calendar start, Calendar end, WebAPIConnection.Subject subject) {
        // Narrows the range to the span of months still missing. The forward loop stops at the
        // first absent month and the backward loop at the last absent one. Example: for January to
        // April with only January and April cached, it returns February's first moment and the
        // last millisecond of March.
        Calendar firstDay = UtilMethods.getMonthPart(start); //get the day to start caching from
        Calendar lastDay = getEndOfMonth(end);

        while (UtilMethods.beforeOrEqual(firstDay, lastDay)) {
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(firstDay.getTime()); //build a month key

            if ((subject == WebAPIConnection.Subject.SELF && !dataStore.jobHourHistoryCache.containsKey(cacheString)) || (subject == WebAPIConnection.Subject.AVERAGE && !dataStore.averageHourHistoryCache.containsKey(cacheString))) {
                //invalid entry
                break;
            }

            firstDay.add(Calendar.MONTH, 1);
        }

        // Runs only while lastDay has not crossed firstDay. When every month is present, the first
        // loop already left firstDay past lastDay, so the returned pair is inverted, meaning
        // nothing is missing.
        while (UtilMethods.afterOrEqual(lastDay, firstDay)) {
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(lastDay.getTime()); //build a month key

            if ((subject == WebAPIConnection.Subject.SELF && !dataStore.jobHourHistoryCache.containsKey(cacheString)) || (subject == WebAPIConnection.Subject.AVERAGE && !dataStore.averageHourHistoryCache.containsKey(cacheString))) {
                //invalid entry
                break;
            }

            // Stepping back a month from a month end can fall short of the previous month's end.
            // For example, the last millisecond of 30 April minus one month is 30 March, so
            // getEndOfMonth moves it on to the end of 31 March.
            lastDay.add(Calendar.MONTH, -1);
            lastDay = getEndOfMonth(lastDay);
        }

        return new Calendar[]{firstDay, lastDay};
    }

    public static ArrayList<JobPeriod> getFromJobHourHistoryCache(Calendar start, Calendar end, WebAPIConnection.Subject subject) {
        // Walks the cached months that cover the range but filters items against the exact start
        // and end. A request for 10 to 12 March therefore returns only those days, even though all
        // of March is cached. Absent months are skipped, so nothing cached gives an empty list.
        Calendar firstDay = UtilMethods.getMonthPart(start); //get the day to start caching from
        Calendar lastDay = getEndOfMonth(end);

        ArrayList<JobPeriod> list = new ArrayList<>(); //build an empty list in case we cant find anything

        while (UtilMethods.beforeOrEqual(firstDay, lastDay)) {
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(firstDay.getTime()); //build a month key

            ArrayList<JobPeriod> cacheResult;

            if (subject == WebAPIConnection.Subject.SELF) {
                cacheResult = dataStore.jobHourHistoryCache.get(cacheString); //check to see if our cache gives a match
            } else {
                cacheResult = dataStore.averageHourHistoryCache.get(cacheString);
            }

            if (cacheResult != null) {
                for (JobPeriod period : cacheResult) {
                    //iterate and check for items that match the range we need
                    Calendar cal = period.getDate();

                    // Each month's list is sorted, so the first item past end finishes the whole
                    // read, including any later months.
                    if (UtilMethods.afterOrEqual(cal, start) && UtilMethods.beforeOrEqual(cal, end)) {
                        //add to list, as it is in the date and time range
                        list.add(period);
                    } else if (UtilMethods.afterOrEqual(cal, end)) {
                        //stop when the cacheResult is after the end date
                        return list;
                    }
                }
            }

            firstDay.add(Calendar.MONTH, 1);
        }

        return list;
    }

    public static ArrayList<JobPeriod> getJobsDays(ArrayList<JobPeriod> data) {
        // Turns sorted periods into one JobPeriod per calendar day, from the first item's day to
        // the last item's day, and folds each item into its day with add. Example: items on the
        // 3rd, 3rd and 5th give three entries for the 3rd, 4th and 5th; the 3rd holds two items
        // and the 4th none. Empty input returns an empty list.
        ArrayList<JobPeriod> list = new ArrayList<>();

        if (!data.isEmpty()) {
            Calendar firstDay = UtilMethods.getDayPart(data.get(0).getDate()); //get the day to start from
            Calendar lastDay = UtilMethods.getDayPart(data.get(data.size() - 1).getDate()); //get the last day
            // Cloned so that advancing day leaves firstDay alone. firstDay is the origin for every
            // index computed below.
            Calendar day = (Calendar) firstDay.clone();

            //prefill an entry for every day in the range
            while (UtilMethods.beforeOrEqual(day, lastDay)) {
                list.add(new JobPeriod(day));

                day.add(Calendar.DAY_OF_MONTH, 1);
            }

            for (JobPeriod period : data) {
                Calendar cal = period.getDate();

                //day is after start, plus it's before last
                int index = UtilMethods.daysBetween(firstDay, UtilMethods.getDayPart(cal));

                // Items beyond the prefilled span are dropped by this check. This can happen when
                // data is not sorted.
                if (index < list.size()) {
                    JobPeriod c = list.get(index);

                    if (c != null) {
                        c.add(period);
                    }
                }
            }
        }

        return list;
    }

    /* MISSED JOB HOUR HISTORY HANDLING */
    public static void addToMissedJobHourHistoryCache(ArrayList<MissedJobPeriod> data, Calendar start, Calendar end) {
        // Uses the same month splitting as addToJobHourHistoryCache, for one subject only.
        // lastMissedJobHourChecked is the freshness mark, set only when the range reaches today.
        Calendar today = UtilMethods.getDayPart(Calendar.getInstance());
        Calendar newEnd = UtilMethods.getDayPart(end);

        //make sure data is sorted first
        Collections.sort(data);

        //only mark the cache as checked when the range reaches today
        if (UtilMethods.afterOrEqual(newEnd, today)) {
            dataStore.lastMissedJobHourChecked = Calendar.getInstance();
        }

        Calendar firstDay = UtilMethods.getMonthPart(start); //get the day to start caching from
        Calendar lastDay = getEndOfMonth(end);

        while (UtilMethods.beforeOrEqual(firstDay, lastDay)) {
            Calendar nextFirstDay = UtilMethods.getMonthPart(firstDay);
            Calendar nextLastDay = getEndOfMonth(firstDay);
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(firstDay.getTime()); //build a month key

            firstDay.add(Calendar.MONTH, 1);

            ArrayList<MissedJobPeriod> list = new ArrayList<>(); //an array needs to be created each time in the loop otherwise it keeps one reference to the
            //same array which gets updated every loop

            for (MissedJobPeriod period : data) {
                Calendar cal = period.getDate();

                //add to list each item that is after the start date but before the end date
                if (UtilMethods.afterOrEqual(cal, nextFirstDay) && UtilMethods.beforeOrEqual(cal, nextLastDay)) {
                    //add to list, as it is in the date and time range
                    list.add(period);
                } else if (UtilMethods.afterOrEqual(cal, nextLastDay)) {
                    //stop loop when the data list is after the end date
                    break;
                }
            }

            dataStore.missedJobHourHistoryCache.put(cacheString, list);
        }
    }

    public static boolean checkMissedJobHourHistoryCache(Calendar start, Calendar end) {
        // Applies the same ten-minute rule as checkJobHourHistoryCache to
        // missedJobHourHistoryCache, with lastMissedJobHourChecked as the timestamp.
        Calendar stopCondition = Calendar.getInstance();
        stopCondition.add(Calendar.MINUTE, REFRESH_TIME_MINUTES);
        boolean cleanRequired;

        cleanRequired = UtilMethods.afterOrEqual(stopCondition, dataStore.lastMissedJobHourChecked);

        if (cleanRequired) {
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(stopCondition.getTime()); //build a month key

            dataStore.missedJobHourHistoryCache.remove(cacheString);
        }

        if ((dataStore.lastMissedJobHourChecked == null || cleanRequired) && UtilMethods.afterOrEqual(end, dataStore.lastMissedJobHourChecked)) {
            return false; //stale for a range reaching the last check
        }

        Calendar firstDay = UtilMethods.getMonthPart(start); //get the day to start caching from
        Calendar lastDay = getEndOfMonth(end);

        while (UtilMethods.beforeOrEqual(firstDay, lastDay)) {
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(firstDay.getTime()); //build a month key

            if (!dataStore.missedJobHourHistoryCache.containsKey(cacheString)) {
                return false;
            }

            firstDay.add(Calendar.MONTH, 1);
        }

        return true;
    }

    public static Calendar[] checkMissedJobHourHistoryRequired(Calendar start, Calendar end) {
        // Returns the first and last missing months, as checkJobHourHistoryRequired does. An
        // inverted pair means every month is cached.
        Calendar firstDay = UtilMethods.getMonthPart(start); //get the day to start caching from
        Calendar lastDay = getEndOfMonth(end);

        while (UtilMethods.beforeOrEqual(firstDay, lastDay)) {
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(firstDay.getTime()); //build a month key

            if (!dataStore.missedJobHourHistoryCache.containsKey(cacheString)) {
                //invalid entry
                break;
            }

            firstDay.add(Calendar.MONTH, 1);
        }

        while (UtilMethods.afterOrEqual(lastDay, firstDay)) {
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(lastDay.getTime()); //build a month key

            if (!dataStore.missedJobHourHistoryCache.containsKey(cacheString)) {
                //invalid entry
                break;
            }

            lastDay.add(Calendar.MONTH, -1);
            lastDay = getEndOfMonth(lastDay);
        }

        return new Calendar[]{firstDay, lastDay};
    }

    public static ArrayList<MissedJobPeriod> getFromMissedJobHourHistoryCache(Calendar start, Calendar end) {
        // Reads the exact range from the months' sorted lists and ends at the first item after
        // end.
        Calendar firstDay = UtilMethods.getMonthPart(start); //get the day to start caching from
        Calendar lastDay = getEndOfMonth(end);

        ArrayList<MissedJobPeriod> list = new ArrayList<>(); //build an empty list in case we cant find anything

        while (UtilMethods.beforeOrEqual(firstDay, lastDay)) {
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(firstDay.getTime()); //build a month key

            ArrayList<MissedJobPeriod> cacheResult;

            cacheResult = dataStore.missedJobHourHistoryCache.get(cacheString); //check to see if our cache gives a match

            if (cacheResult != null) {
                for (MissedJobPeriod period : cacheResult) {
                    //iterate and check for items that match the range we need
                    Calendar cal = period.getDate();

                    if (UtilMethods.afterOrEqual(cal, start) && UtilMethods.beforeOrEqual(cal, end)) {
                        //add to list, as it is in the date and time range
                        list.add(period);
                    } else if (UtilMethods.afterOrEqual(cal, end)) {
                        //stop when the cacheResult is after the end date
                        return list;
                    }
                }
            }

            firstDay.add(Calendar.MONTH, 1);
        }

        return list;
    }

    public static ArrayList<MissedJobPeriod> getMissedJobsDays(ArrayList<MissedJobPeriod> data) {
        // Buckets items by day as getJobsDays does, using MissedJobPeriod entries that are
        // prefilled for every day in the span.
        ArrayList<MissedJobPeriod> list = new ArrayList<>();

        if (!data.isEmpty()) {
            Calendar firstDay = UtilMethods.getDayPart(data.get(0).getDate()); //get the day to start from
            Calendar lastDay = UtilMethods.getDayPart(data.get(data.size() - 1).getDate()); //get the last day
            Calendar day = (Calendar) firstDay.clone();

            //prefill an entry for every day in the range
            while (UtilMethods.beforeOrEqual(day, lastDay)) {
                list.add(new MissedJobPeriod(day));

                day.add(Calendar.DAY_OF_MONTH, 1);
            }

            for (MissedJobPeriod period : data) {
                Calendar cal = period.getDate();

                //day is after start, plus it's before last
                int index = UtilMethods.daysBetween(firstDay, UtilMethods.getDayPart(cal));

                if (index < list.size()) {
                    MissedJobPeriod c = list.get(index);

                    if (c != null) {
                        c.add(period);
                    }
                }
            }
        }

        return list;
    }

    /* BUSY HOUR HISTORY HANDLING */
    public static void addToBusyHourHistoryCache(WebAPIConnection.Busy data, Calendar start, Calendar end) {
        // Along with the month splitting, records the response's busy level and metric. Sorting
        // data.getData() in place also reorders the list inside the response object.
        Calendar today = UtilMethods.getDayPart(Calendar.getInstance());
        Calendar newEnd = UtilMethods.getDayPart(end);

        List<BusyPeriod> periods = data.getData();

        //make sure data is sorted first
        Collections.sort(periods);

        //only mark the cache as checked when the range reaches today
        if (UtilMethods.afterOrEqual(newEnd, today)) {
            dataStore.lastBusyHourChecked = Calendar.getInstance();
        }

        // The first response, with no cached metric yet, never clears anything. After that, a
        // different metric wipes every cached month, not just the fetched range, and sets the flag
        // that hasBusyMetricChanged reports.
        if ((dataStore.busyMetricCache != null) && (dataStore.busyMetricCache.intValue() != data.getMetric())) {
            //the metric has changed so we need to clear the cache
            dataStore.busyHourHistoryCache.clear();
            //but we need to tell the activity not to use the data in memory
            dataStore.busyMetricChanged = true;
        } else {
            dataStore.busyMetricChanged = false;
        }

        dataStore.busyLevelCache = data.getBusyLevel();
        // Stored after the comparison, so the next call compares against this response's metric.
        dataStore.busyMetricCache = data.getMetric();

        Calendar firstDay = UtilMethods.getMonthPart(start); //get the day to start caching from
        Calendar lastDay = getEndOfMonth(end);

        while (UtilMethods.beforeOrEqual(firstDay, lastDay)) {
            Calendar nextFirstDay = UtilMethods.getMonthPart(firstDay);
            Calendar nextLastDay = getEndOfMonth(firstDay);
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(firstDay.getTime()); //build a month key

            firstDay.add(Calendar.MONTH, 1);

            ArrayList<BusyPeriod> list = new ArrayList<>(); //an array needs to be created each time in the loop otherwise it keeps one reference to the
            //same array which gets updated every loop

            for (BusyPeriod period : periods) {
                Calendar cal = period.getDate();

                //add to list each item that is after the start date but before the end date
                if (UtilMethods.afterOrEqual(cal, nextFirstDay) && UtilMethods.beforeOrEqual(cal, nextLastDay)) {
                    //add to list, as it is in the date and time range
                    list.add(period);
                } else if (UtilMethods.afterOrEqual(cal, nextLastDay)) {
                    //stop loop when the data list is after the end date
                    break;
                }
            }

            dataStore.busyHourHistoryCache.put(cacheString, list);
        }
    }

    public static Float getBusyLevel() {
        // Null until the first busy response has been added.
        return dataStore.busyLevelCache;
    }

    public static boolean hasBusyMetricChanged() {
        // Reflects only the most recent addToBusyHourHistoryCache call, because each call sets it
        // again.
        return dataStore.busyMetricChanged;
    }

    public static boolean checkBusyHourHistoryCache(Calendar start, Calendar end) {
        // Applies the same ten-minute freshness test as the other history checks, using
        // lastBusyHourChecked and busyHourHistoryCache.
        Calendar stopCondition = Calendar.getInstance();
        stopCondition.add(Calendar.MINUTE, REFRESH_TIME_MINUTES);
        boolean cleanRequired;

        cleanRequired = UtilMethods.afterOrEqual(stopCondition, dataStore.lastBusyHourChecked);

        if (cleanRequired) {
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(stopCondition.getTime()); //build a month key

            dataStore.busyHourHistoryCache.remove(cacheString);
        }

        if ((dataStore.lastBusyHourChecked == null || cleanRequired) && UtilMethods.afterOrEqual(end, dataStore.lastBusyHourChecked)) {
            return false; //stale for a range reaching the last check
        }

        Calendar firstDay = UtilMethods.getMonthPart(start); //get the day to start caching from
        Calendar lastDay = getEndOfMonth(end);

        while (UtilMethods.beforeOrEqual(firstDay, lastDay)) {
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(firstDay.getTime()); //build a month key

            if (!dataStore.busyHourHistoryCache.containsKey(cacheString)) {
                return false;
            }

            firstDay.add(Calendar.MONTH, 1);
        }

        return true;
    }

    public static Calendar[] checkBusyHourHistoryRequired(Calendar start, Calendar end) {
        // Finds the missing-month span in busyHourHistoryCache, as the other Required methods do.
        Calendar firstDay = UtilMethods.getMonthPart(start); //get the day to start caching from
        Calendar lastDay = getEndOfMonth(end);

        while (UtilMethods.beforeOrEqual(firstDay, lastDay)) {
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(firstDay.getTime()); //build a month key

            if (!dataStore.busyHourHistoryCache.containsKey(cacheString)) {
                //invalid entry
                break;
            }

            firstDay.add(Calendar.MONTH, 1);
        }

        while (UtilMethods.afterOrEqual(lastDay, firstDay)) {
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(lastDay.getTime()); //build a month key

            if (!dataStore.busyHourHistoryCache.containsKey(cacheString)) {
                //invalid entry
                break;
            }

            lastDay.add(Calendar.MONTH, -1);
            lastDay = getEndOfMonth(lastDay);
        }

        return new Calendar[]{firstDay, lastDay};
    }

    public static ArrayList<BusyPeriod> getFromBusyHourHistoryCache(Calendar start, Calendar end) {
        // Reads the exact range of busy periods and stops early at the first period past end.
        Calendar firstDay = UtilMethods.getMonthPart(start); //get the day to start caching from
        Calendar lastDay = getEndOfMonth(end);

        ArrayList<BusyPeriod> list = new ArrayList<>(); //build an empty list in case we cant find anything

        while (UtilMethods.beforeOrEqual(firstDay, lastDay)) {
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(firstDay.getTime()); //build a month key

            ArrayList<BusyPeriod> cacheResult;

            cacheResult = dataStore.busyHourHistoryCache.get(cacheString); //check to see if our cache gives a match

            if (cacheResult != null) {
                for (BusyPeriod period : cacheResult) {
                    //iterate and check for items that match the range we need
                    Calendar cal = period.getDate();

                    if (UtilMethods.afterOrEqual(cal, start) && UtilMethods.beforeOrEqual(cal, end)) {
                        //add to list, as it is in the date and time range
                        list.add(period);
                    } else if (UtilMethods.afterOrEqual(cal, end)) {
                        //stop when the cacheResult is after the end date
                        return list;
                    }
                }
            }

            firstDay.add(Calendar.MONTH, 1);
        }

        return list;
    }

    /* SHIFT HOUR HISTORY HANDLING */
    public static void addToShiftHourHistoryCache(ArrayList<ShiftItem> data, Calendar start, Calendar end) {
        // Expands each shift into hourly ShiftPeriod slots per month and also stores it as a
        // ShiftDuration clipped to the month. Both maps get a key, possibly with an empty list,
        // for every month visited.
        Calendar today = UtilMethods.getDayPart(Calendar.getInstance());
        Calendar newEnd = UtilMethods.getDayPart(end);

        //make sure data is sorted first
        Collections.sort(data);

        //only mark the cache as checked when the range reaches today
        if (UtilMethods.afterOrEqual(newEnd, today)) {
            dataStore.lastShiftHourChecked = Calendar.getInstance();
        }

        // Unlike the other add methods, this walk starts at the start date itself rather than at
        // its month start. Like them, it stops at the end of the end date's month.
        Calendar lastDay = getEndOfMonth(end); //get the last day to end at
        // Cloned so that stepping tempDay month by month does not change the caller's start.
        Calendar tempDay = (Calendar) start.clone(); //get the day to start from

        while (UtilMethods.beforeOrEqual(tempDay, lastDay)) { //higher level - cycle through months
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(tempDay.getTime()); //build a month key

            Calendar nextFirstDay = UtilMethods.getMonthPart(tempDay);
            Calendar nextLastDay = getEndOfMonth(tempDay);
            // Calendar clamps a month step from a late day, so 31 January becomes the last day of
            // February. That still lies in the next month, so no month is skipped.
            tempDay.add(Calendar.MONTH, 1);

            ArrayList<ShiftPeriod> allHours = new ArrayList<>();
            ArrayList<ShiftDuration> allDurations = new ArrayList<>();

            for (ShiftItem entry : data) { //lower level - cycle through shift entries
                Calendar periodEnd = entry.getToDate();
                Calendar periodStart = entry.getFromDate();

                // A shift belongs to a month when it ends at or after the month's first moment and
                // starts at or before its last. A shift crossing the month boundary therefore
                // appears in both months.
                if (UtilMethods.afterOrEqual(periodEnd, nextFirstDay) && UtilMethods.beforeOrEqual(periodStart, nextLastDay)) {

                    if (UtilMethods.beforeOrEqual(periodStart, nextFirstDay)) {
                        periodStart = (Calendar) nextFirstDay.clone();
                    } else {
                        periodStart = UtilMethods.getHourPart(periodStart); //ignore minutes
                    }

                    if (UtilMethods.afterOrEqual(periodEnd, nextLastDay)) {
                        periodEnd = (Calendar) nextLastDay.clone();
                    } else {
                        periodEnd = UtilMethods.getHourPart(periodEnd); //ignore minutes
                    }

                    // Example: a shift from 09:20 to 12:40 inside the month becomes 09:00 to 12:00
                    // once minutes are dropped, so totalHours is 3. The loop advances before
                    // storing, so it records slots at 10:00, 11:00 and 12:00 and never the
                    // starting hour.
                    int totalHours = UtilMethods.hoursBetween(periodStart, periodEnd);

                    for (int i = 0; i < totalHours; i++) {
                        periodStart.add(Calendar.HOUR_OF_DAY, 1);

                        // Skips any slot that would land after the month's last millisecond.
                        if (UtilMethods.beforeOrEqual(periodStart, nextLastDay)) {
                            Calendar shade = (Calendar) periodStart.clone();
                            ShiftPeriod period = new ShiftPeriod(shade);
                            allHours.add(period);
                        }
                    }

                    //clip the shift to the month
                    Calendar startCal = entry.getFromDate();
                    // The durations use the shift's original from and to times, not the
                    // hour-truncated ones, so they keep minute precision and are clipped only by
                    // the month bounds.
                    Calendar endCal = entry.getToDate();

                    if (UtilMethods.beforeOrEqual(startCal, nextFirstDay)) {
                        startCal = nextFirstDay;
                    }

                    if (UtilMethods.afterOrEqual(endCal, nextLastDay)) {
                        endCal = nextLastDay;
                    }

                    ShiftDuration duration = new ShiftDuration(startCal, endCal);
                    allDurations.add(duration);
                }
            }

            dataStore.shiftHourHistoryCache.put(cacheString, allHours);
            dataStore.shiftDurationsHistoryCache.put(cacheString, allDurations);
        }
    }

    /**
     * Finds the missing-month span using only shiftHourHistoryCache.
     */
    public static Calendar[] checkShiftHourHistoryRequired(Calendar start, Calendar end) {
        Calendar firstDay = UtilMethods.getMonthPart(start); //get the day to start caching from
        Calendar lastDay = getEndOfMonth(end);

        while (UtilMethods.beforeOrEqual(firstDay, lastDay)) {
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(firstDay.getTime()); //build a month key

            if (!dataStore.shiftHourHistoryCache.containsKey(cacheString)) {
                //invalid entry
                break;
            }

            firstDay.add(Calendar.MONTH, 1);
        }

        while (UtilMethods.afterOrEqual(lastDay, firstDay)) {
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(lastDay.getTime()); //build a month key

            if (!dataStore.shiftHourHistoryCache.containsKey(cacheString)) {
                //invalid entry
                break;
            }

            lastDay.add(Calendar.MONTH, -1);
            lastDay = getEndOfMonth(lastDay);
        }

        return new Calendar[]{firstDay, lastDay};
    }

    public static ArrayList<ShiftPeriod> getFromShiftHourHistoryCache(Calendar start, Calendar end) {
        // Reads the exact range of hourly slots and stops at the first slot past end.
        Calendar firstDay = UtilMethods.getMonthPart(start); //get the day to start caching from
        Calendar lastDay = getEndOfMonth(end);

        ArrayList<ShiftPeriod> list = new ArrayList<>(); //build an empty list in case we cant find anything

        while (UtilMethods.beforeOrEqual(firstDay, lastDay)) {
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(firstDay.getTime()); //build a month key

            ArrayList<ShiftPeriod> cacheResult;

            cacheResult = dataStore.shiftHourHistoryCache.get(cacheString); //check to see if our cache gives a match

            if (cacheResult != null) {
                for (ShiftPeriod period : cacheResult) {
                    //iterate and check for items that match the range we need
                    Calendar cal = period.getDate();

                    if (UtilMethods.afterOrEqual(cal, start) && UtilMethods.beforeOrEqual(cal, end)) {
                        //add to list, as it is in the date and time range
                        list.add(period);
                    } else if (UtilMethods.afterOrEqual(cal, end)) {
                        //stop when the cacheResult is after the end date
                        return list;
                    }
                }
            }

            firstDay.add(Calendar.MONTH, 1);
        }

        return list;
    }

    public static boolean checkShiftHistoryCache(Calendar start, Calendar end) {
        // When the data is stale, drops the cutoff month's key from both shift maps together, but
        // tests presence only in shiftDurationsHistoryCache. addToShiftHourHistoryCache always
        // writes both maps for the same months.
        Calendar stopCondition = Calendar.getInstance();
        stopCondition.add(Calendar.MINUTE, REFRESH_TIME_MINUTES);
        boolean cleanRequired;

        cleanRequired = UtilMethods.afterOrEqual(stopCondition, dataStore.lastShiftHourChecked);

        if (cleanRequired) {
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(stopCondition.getTime()); //build a month key

            dataStore.shiftDurationsHistoryCache.remove(cacheString);
            dataStore.shiftHourHistoryCache.remove(cacheString);
        }

        if ((dataStore.lastShiftHourChecked == null || cleanRequired) && UtilMethods.afterOrEqual(end, dataStore.lastShiftHourChecked)) {
            return false; //stale for a range reaching the last check
        }

        Calendar firstDay = UtilMethods.getMonthPart(start); //get the day to start caching from
        Calendar lastDay = getEndOfMonth(end);

        while (UtilMethods.beforeOrEqual(firstDay, lastDay)) {
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(firstDay.getTime()); //build a month key

            if (!dataStore.shiftDurationsHistoryCache.containsKey(cacheString)) {
                return false;
            }

            firstDay.add(Calendar.MONTH, 1);
        }

        return true;
    }

    public static Calendar[] checkShiftDurationHistoryRequired(Calendar start, Calendar end) {
        // Finds the missing-month span the same way, using the duration map.
        Calendar firstDay = UtilMethods.getMonthPart(start); //get the day to start caching from
        Calendar lastDay = getEndOfMonth(end);

        while (UtilMethods.beforeOrEqual(firstDay, lastDay)) {
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(firstDay.getTime()); //build a month key

            if (!dataStore.shiftDurationsHistoryCache.containsKey(cacheString)) {
                //invalid entry
                break;
            }

            firstDay.add(Calendar.MONTH, 1);
        }

        while (UtilMethods.afterOrEqual(lastDay, firstDay)) {
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(lastDay.getTime()); //build a month key

            if (!dataStore.shiftDurationsHistoryCache.containsKey(cacheString)) {
                //invalid entry
                break;
            }

            lastDay.add(Calendar.MONTH, -1);
            lastDay = getEndOfMonth(lastDay);
        }

        return new Calendar[]{firstDay, lastDay};
    }

    public static Long getFromShiftDurationHistoryCache(Calendar start, Calendar end) {
        // Sums, in minutes, how much of each cached shift overlaps the range. The three tests
        // cover a shift that starts inside, ends inside or spans the whole range. Example: for a
        // range of 10:00 to 12:00, a shift from 09:00 to 11:30 is clipped to 10:00 to 11:30 and
        // adds 90.
        Calendar firstDay = UtilMethods.getMonthPart(start); //get the day to start caching from
        Calendar lastDay = getEndOfMonth(end);

        long totalMinutes = 0;

        ArrayList<ShiftDuration> cacheResult;

        while (UtilMethods.beforeOrEqual(firstDay, lastDay)) {
            String cacheString = MONTH_CACHE_DATE_FORMAT.format(firstDay.getTime()); //build a month key

            cacheResult = dataStore.shiftDurationsHistoryCache.get(cacheString); //check to see if our cache gives a match

            // The early return assumes each month's durations are ordered by start time, following
            // the sort applied to the ShiftItems when they were added.
            if (cacheResult != null) {
                for (ShiftDuration duration : cacheResult) {
                    Calendar cal1 = duration.getFromDate();
                    Calendar cal2 = duration.getToDate();

                    if ((UtilMethods.afterOrEqual(cal1, start) && UtilMethods.beforeOrEqual(cal1, end)) || (UtilMethods.afterOrEqual(cal2, start) && UtilMethods.beforeOrEqual(cal2, end)) || (UtilMethods.beforeOrEqual(cal1, start) && UtilMethods.afterOrEqual(cal2, end))) {
                        //overlaps the range, so count the clipped minutes
                        if (UtilMethods.beforeOrEqual(cal1, start)) {
                            cal1 = start;
                        }

                        if (!UtilMethods.beforeOrEqual(cal2, end)) {
                            cal2 = end;
                        }

                        totalMinutes = totalMinutes + UtilMethods.minutesBetween(cal1, cal2);
                    } else if (UtilMethods.afterOrEqual(cal1, end)) {
                        //stop when the cacheResult is after the end date
                        return totalMinutes;
                    }
                }
            }

            firstDay.add(Calendar.MONTH, 1);
        }

        return totalMinutes;
    }

    private static Calendar getEndOfMonth(Calendar date) {
        // Gives the month's first moment plus one month minus one millisecond, which handles
        // months of 28 to 31 days without a table. Any time in April yields the last millisecond
        // of 30 April.
        Calendar end = UtilMethods.getMonthPart(date);

        end.add(Calendar.MONTH, 1);
        end.add(Calendar.MILLISECOND, -1);

        return end;
    }

    /* TOP DRIVER HANDLING */
    public static boolean checkTopDriversCache() {
        // Top drivers stay valid for four hours after addToTopDriversCache. A null list or a null
        // timestamp always means a refetch.
        Calendar stopCondition = Calendar.getInstance();
        stopCondition.add(Calendar.HOUR, REFRESH_RATING_TIME);

        return dataStore.topDriversCache != null && ((dataStore.lastTopDriversChecked != null) && !UtilMethods.afterOrEqual(stopCondition, dataStore.lastTopDriversChecked));
    }

    public static void addToTopDriversCache(WebAPIConnection.TopDrivers topDrivers) {
        dataStore.lastTopDriversChecked = Calendar.getInstance();
        dataStore.topDriversCache = topDrivers;
    }

    public static WebAPIConnection.TopDrivers getFromTopDriversCache() {
        return dataStore.topDriversCache;
    }

    /* ZONES HANDLING */
    public static void addToOldZoneCache() {
        AnalyticsController.getInstance().logEvent("Zone - addToOldZoneCache");
        // Writes the current in-memory zones to a file of their own. getOldZoneCache and
        // deleteOldZonesCache manage that file separately from ZonesCache.dat.
        UtilMethods.writeCacheFile("ZonesCacheOld.dat", dataStore.zonesCache);
    }

    public static ZonesCache getOldZoneCache() {
        ZonesCache cache = null;
        // The file is read twice, once to test it and once to cast it. The method returns null
        // when no file exists.
        if (UtilMethods.readCacheFile("ZonesCacheOld.dat") != null) {
            cache = (ZonesCache) UtilMethods.readCacheFile("ZonesCacheOld.dat");
        }

        return cache;
    }

    public static void deleteOldZonesCache() {
        AnalyticsController.getInstance().logEvent("Zone - ZonesCacheOld");
        UtilMethods.deleteCacheFile("ZonesCacheOld.dat");
    }

    public static boolean checkZonesCache() {
        // newInstance never loads this cache, so the first check after a restart reads it back
        // from disk.
        if (dataStore.zonesCache == null) { //read from file if we don't have anything in memory
            dataStore.zonesCache = (ZonesCache) UtilMethods.readCacheFile("ZonesCache.dat");
        }

        // The cache is valid only if it holds zones and both its company and modified date equal
        // the current driver settings. A change in either setting forces a refetch.
        return dataStore.zonesCache != null && dataStore.zonesCache.getZones() != null &&
                UtilMethods.equals(dataStore.zonesCache.getCompany(), ApiConfiguration.getDriverSettings().getZonesCompany()) &&
                UtilMethods.equals(dataStore.zonesCache.getModified(), ApiConfiguration.getDriverSettings().getZonesModifiedDate());
    }

    public static void addToZonesCache(WebAPIConnection.Zones zones) {
        AnalyticsController.getInstance().logEvent("Zone - addToZonesCache");
        // Stamps the entry with the company and modified time from driver settings at write time,
        // then writes it through to disk so later restarts can reuse it.
        dataStore.zonesCache = new ZonesCache(zones, ApiConfiguration.getDriverSettings().getZonesCompany(), SystemTimeExt.parseDateToCalendar(ApiConfiguration.getDriverSettings().getZonesModified()));
        UtilMethods.writeCacheFile("ZonesCache.dat", dataStore.zonesCache);
    }

    public static WebAPIConnection.Zones getFromZonesCache() {
        AnalyticsController.getInstance().logEvent("Zone - getFromZonesCache");
        // Loads lazily, as checkZonesCache does. Returns null when neither memory nor the file has
        // an entry, and does no freshness check of its own.
        if (dataStore.zonesCache == null) { //read from file if we don't have anything in memory
            dataStore.zonesCache = (ZonesCache) UtilMethods.readCacheFile("ZonesCache.dat");
        }

        if (dataStore.zonesCache != null) {
            return dataStore.zonesCache.getZones();
        } else {
            return null;
        }
    }

    public static void deleteZonesCache() {
        AnalyticsController.getInstance().logEvent("Zone - deleteZonesCache");
        // Clears both memory and file, so the lazy loaders cannot bring the old entry back.
        dataStore.zonesCache = null;

        UtilMethods.deleteCacheFile("ZonesCache.dat");
    }

    /* DRIVER MESSAGE HANDLING */
    public static boolean checkDriverMessagesCache() {
        if (dataStore.driverMessagesCache == null) { //read from file if we don't have anything in memory
            // Uses the same lazy file-backed pattern as zones, but validates only the modified
            // date, with no company check.
            dataStore.driverMessagesCache = (DriverMessagesCache) UtilMethods.readCacheFile("DriverMessagesCache.dat");
        }

        return dataStore.driverMessagesCache != null && dataStore.driverMessagesCache.getDriverMessages() != null &&
                (UtilMethods.equals(dataStore.driverMessagesCache.getModified(), ApiConfiguration.getDriverSettings().getDriverMessagesModifiedDate()));
    }

    public static void addToDriverMessagesCache(WebAPIConnection.DriverMessages driverMessages) {
        // Stamps the entry with the messages' modified time from driver settings and writes it
        // through to DriverMessagesCache.dat.
        dataStore.driverMessagesCache = new DriverMessagesCache(driverMessages, SystemTimeExt.parseDateToCalendar(ApiConfiguration.getDriverSettings().getDriverMessagesModified()));
        UtilMethods.writeCacheFile("DriverMessagesCache.dat", dataStore.driverMessagesCache);
    }

    public static WebAPIConnection.DriverMessages getFromDriverMessagesCache() {
        if (dataStore.driverMessagesCache == null) { //read from file if we don't have anything in memory
            dataStore.driverMessagesCache = (DriverMessagesCache) UtilMethods.readCacheFile("DriverMessagesCache.dat");
        }

        if (dataStore.driverMessagesCache != null) {
            return dataStore.driverMessagesCache.getDriverMessages();
        } else {
            return null;
        }
    }

    public static void deleteDriverMessagesCache() {
        dataStore.driverMessagesCache = null;

        UtilMethods.deleteCacheFile("DriverMessagesCache.dat");
    }

    /* DISCLAIMER HANDLING */
    public static boolean checkDisclaimerCache() {
        if (dataStore.disclaimerCache == null) { //read from file if we don't have anything in memory
            // Validated by both the company id and the disclaimer's modified date from driver
            // settings, after a lazy load from disk.
            dataStore.disclaimerCache = (DisclaimerCache) UtilMethods.readCacheFile("DisclaimerCache.dat");
        }

        return dataStore.disclaimerCache != null && dataStore.disclaimerCache.getDisclaimer() != null &&
                UtilMethods.equals(dataStore.disclaimerCache.getCompany(), ApiConfiguration.getDriverSettings().getCompanyId()) &&
                UtilMethods.equals(dataStore.disclaimerCache.getModified(), ApiConfiguration.getDriverSettings().getDisclaimerModifiedDate());
    }

    public static void addToDisclaimerCache(WebAPIConnection.Disclaimer disclaimer) {
        dataStore.disclaimerCache = new DisclaimerCache(disclaimer, ApiConfiguration.getDriverSettings().getCompanyId(), SystemTimeExt.parseDateToCalendar(ApiConfiguration.getDriverSettings().getDisclaimerModified()));
        UtilMethods.writeCacheFile("DisclaimerCache.dat", dataStore.disclaimerCache);
    }

    public static WebAPIConnection.Disclaimer getFromDisclaimerCache() {
        if (dataStore.disclaimerCache == null) { //read from file if we don't have anything in memory
            dataStore.disclaimerCache = (DisclaimerCache) UtilMethods.readCacheFile("DisclaimerCache.dat");
        }

        if (dataStore.disclaimerCache != null) {
            return dataStore.disclaimerCache.getDisclaimer();
        } else {
            return null;
        }
    }

    /* FLIGHT HANDLING */
    public static void addToFlightStatsCache(String flight, FlightStats stats) {
        // Each flight has its own timestamp, so flights expire independently of one another.
        dataStore.lastFlightStatsChecked.put(flight, Calendar.getInstance());
        dataStore.flightStatsCache.put(flight, stats);
    }

    public static FlightStats getFromFlightStatsCache(String flight) {
        return dataStore.flightStatsCache.get(flight);
    }

    public static boolean checkFlightStatsCache(String flight) {
        // Stats stay fresh for two minutes. A flight never added returns false.
        Calendar stopCondition = Calendar.getInstance();
        stopCondition.add(Calendar.MINUTE, REFRESH_FLIGHT_TIME);

        Calendar date = dataStore.lastFlightStatsChecked.get(flight);

        return date != null && !UtilMethods.afterOrEqual(stopCondition, date);
    }

    /* JOB PREVIEW CACHE HANDLING */
    public static boolean checkJobPreviewCache() {
        // Job previews stay fresh for ten minutes. A null list or timestamp means a refetch.
        Calendar stopCondition = Calendar.getInstance();
        stopCondition.add(Calendar.MINUTE, REFRESH_TIME_MINUTES);

        return dataStore.jobPreviewCache != null && ((dataStore.lastJobPreviewChecked != null) && !UtilMethods.afterOrEqual(stopCondition, dataStore.lastJobPreviewChecked));
    }

    public static void addToJobPreviewCache(ArrayList<Job> jobs) {
        //make sure data is sorted first
        Collections.sort(jobs, (lhs, rhs) -> {
            // Kotlin's compareValues orders a null scheduled date before any non-null one, so jobs
            // without a date come first. The caller's list is sorted in place and then kept by
            // reference.
            Calendar l = SharedTimeUtilsKt.getScheduledPickupDate(lhs);
            Calendar r = SharedTimeUtilsKt.getScheduledPickupDate(rhs);
            return ComparisonsKt.compareValues(l, r);
        });

        dataStore.lastJobPreviewChecked = Calendar.getInstance();
        dataStore.jobPreviewCache = jobs;
    }

    public static ArrayList<Job> getFromJobPreviewCache() {
        return dataStore.jobPreviewCache;
    }

    /* VEHICLE MAP HANDLING */
    public static ArrayList<WebAPIConnection.VehicleGpsTrack> getFromVehicleGpsTracksCache(long vehicleId) {
        // Returns null for a vehicle never added or already evicted by the 100-entry cap.
        return dataStore.vehicleGpsTrackCache.get(vehicleId);
    }

    public static boolean checkVehicleGpsTracksCache(long vehicleId) {
        return dataStore.vehicleGpsTrackCache.containsKey(vehicleId);
    }

    public static void addToVehicleGpsTracksCache(long vehicleId, WebAPIConnection.VehicleGpsTrack[] data) {
        // Arrays.asList is only a view, so wrapping it in a new ArrayList copies the entries.
        // Later changes to the array do not reach the cache.
        dataStore.vehicleGpsTrackCache.put(vehicleId, new ArrayList<WebAPIConnection.VehicleGpsTrack>(Arrays.asList(data)));
    }

    /* PROFILE HANDLING */
    public static HashMap<String, ProfileDetail> getDriverDetails() {
        // Builds label and value rows in insertion order, keyed by fixed English names, with
        // labels taken from string resources. Only the call sign row is always present; every
        // other row depends on its value being set.
        Resources resources = dataStore.mainApplication.getResources();

        HashMap<String, ProfileDetail> list = new LinkedHashMap<>();
        list.put("Call Sign", new ProfileDetail(resources.getString(R.string.driver_call_sign), Configuration.driverDetails.getCallSign()));

        if (Configuration.driverDetails.getName() != null && !Configuration.driverDetails.getName().isEmpty()) {
            list.put("Name", new ProfileDetail(resources.getString(R.string.name), Configuration.driverDetails.getName()));
        }

        if (Configuration.driverDetails.getMobileNumber() != null && !Configuration.driverDetails.getMobileNumber().isEmpty()) {
            list.put("Mobile Number", new ProfileDetail(resources.getString(R.string.mobile_number), Configuration.driverDetails.getMobileNumber()));
        }

        // When a number is set, it is shown with its expiry through the format string if an expiry
        // exists, otherwise alone. With only an expiry, the expiry label is used under the same
        // key.
        if (Configuration.driverDetails.getBadgeNumber() != null && !Configuration.driverDetails.getBadgeNumber().isEmpty()) {
            String value;

            if (Configuration.driverDetails.getBadgeExpires() != null) {
                value = resources.getString(R.string.badge_number_format, Configuration.driverDetails.getBadgeNumber(), DAY_DATE_FORMAT.format(Configuration.driverDetails.getBadgeExpires().getTime()));
            } else {
                value = Configuration.driverDetails.getBadgeNumber();
            }

            list.put("Badge Number", new ProfileDetail(resources.getString(R.string.badge_number), value));
        } else if (Configuration.driverDetails.getBadgeExpires() != null) {
            list.put("Badge Number", new ProfileDetail(resources.getString(R.string.badge_number_expiry), DAY_DATE_FORMAT.format(Configuration.driverDetails.getBadgeExpires().getTime())));
        }

        if (Configuration.driverDetails.getStarted() != null) {
            list.put("Date Started", new ProfileDetail(resources.getString(R.string.date_started), DAY_DATE_FORMAT.format(Configuration.driverDetails.getStarted().getTime())));
        }

        if (Configuration.driverDetails.getLicenseNumber() != null && !Configuration.driverDetails.getLicenseNumber().isEmpty()) {
            String value;

            if (Configuration.driverDetails.getLicenseExpires() != null) {
                value = resources.getString(R.string.drivers_licence_format, Configuration.driverDetails.getLicenseNumber(), DAY_DATE_FORMAT.format(Configuration.driverDetails.getLicenseExpires().getTime()));
            } else {
                value = Configuration.driverDetails.getLicenseNumber();
            }

            list.put("Drivers Licence", new ProfileDetail(resources.getString(R.string.drivers_licence), value));
        } else if (Configuration.driverDetails.getLicenseExpires() != null) {
            list.put("Drivers Licence", new ProfileDetail(resources.getString(R.string.drivers_licence_expiry), DAY_DATE_FORMAT.format(Configuration.driverDetails.getLicenseExpires().getTime())));
        }

        return list;
    }

    public static HashMap<String, ProfileDetail> getVehicleDetails() {
        // With no vehicle configured, the method returns an empty map rather than null.
        if (Configuration.vehicleDetails == null) {
            return new LinkedHashMap<>();
        } else {
            Resources resources = dataStore.mainApplication.getResources();

            HashMap<String, ProfileDetail> list = new LinkedHashMap<>();
            VehicleDetails details = Configuration.vehicleDetails;

            // Follows the same row pattern as getDriverDetails. The plate row uses the number,
            // expiry or both logic of the badge row.
            list.put("Callsign", new ProfileDetail(resources.getString(R.string.vehicle_call_sign), details.getCallSign()));

            if (details.getId() != null) {
                list.put("Id", new ProfileDetail(resources.getString(R.string.vehicle_id), details.getId().toString()));
            }
            if (!details.getMake().isEmpty()) {
                list.put("Make", new ProfileDetail(resources.getString(R.string.vehicle_make), details.getMake()));
            }
            if (!details.getModel().isEmpty()) {
                list.put("Model", new ProfileDetail(resources.getString(R.string.vehicle_model), details.getModel()));
            }
            if (!details.getRegistration().isEmpty()) {
                list.put("Registration", new ProfileDetail(resources.getString(R.string.vehicle_registration), details.getRegistration()));
            }
            if (!details.getColour().isEmpty()) {
                list.put("Colour", new ProfileDetail(resources.getString(R.string.vehicle_colour), details.getColour()));
            }
            if (!details.getPassengers().isEmpty()) {
                list.put("Max Passengers", new ProfileDetail(resources.getString(R.string.vehicle_passengers), details.getPassengers()));
            }
            if (!details.getPlateNumber().isEmpty()) {
                String value;

                if (details.getPlateExpiry() != null) {
                    value = resources.getString(R.string.plate_number_format, details.getPlateNumber(), DAY_DATE_FORMAT.format(details.getPlateExpiry().getTime()));
                } else {
                    value = details.getPlateNumber();
                }

                list.put("Plate Number", new ProfileDetail(resources.getString(R.string.plate_number), value));
            } else if (details.getPlateExpiry() != null) {
                list.put("Plate Number", new ProfileDetail(resources.getString(R.string.plate_number_expiry), DAY_DATE_FORMAT.format(details.getPlateExpiry().getTime())));
            }

            if (details.getInsuranceExpiry() != null) {
                list.put("Insurance Expiry", new ProfileDetail(resources.getString(R.string.insurance_expiry), DAY_DATE_FORMAT.format(details.getInsuranceExpiry().getTime())));
            }

            if (details.getMotExpiry() != null) {
                list.put("MOT Expiry", new ProfileDetail(resources.getString(R.string.mot_expiry), DAY_DATE_FORMAT.format(details.getMotExpiry().getTime())));
            }

            if (details.getRoadTaxExpiry() != null) {
                list.put("Road Tax Expiry", new ProfileDetail(resources.getString(R.string.road_tax_expiry), DAY_DATE_FORMAT.format(details.getRoadTaxExpiry().getTime())));
            }

            if (details.getRoadTaxExpiry() != null) {
                list.put("Road Tax Expiry", new ProfileDetail(resources.getString(R.string.road_tax_expiry), DAY_DATE_FORMAT.format(details.getRoadTaxExpiry().getTime())));
            }

            if (details.getComments() != null && details.getComments().getComment1() != null && !details.getComments().getComment1().isEmpty()) {
                list.put("Comment 1", new ProfileDetail(resources.getString(R.string.vehicle_comment_1), details.getComments().getComment1()));
            }

            if (details.getComments() != null && details.getComments().getComment2() != null && !details.getComments().getComment2().isEmpty()) {
                list.put("Comment 2", new ProfileDetail(resources.getString(R.string.vehicle_comment_2), details.getComments().getComment2()));
            }

            if (details.getComments() != null && details.getComments().getComment3() != null && !details.getComments().getComment3().isEmpty()) {
                list.put("Comment 3", new ProfileDetail(resources.getString(R.string.vehicle_comment_3), details.getComments().getComment3()));
            }

            return list;
        }
    }

    /* THUMB IMAGE HANDLING */
    private static void popLastUsedImage() {
        // Removes at most one entry per call: the first in iteration order, which is the oldest
        // insert not since moved to the end by updateThumbImage. Its file is deleted too. Running
        // after every add keeps the queue at MAX_THUMB_IMAGES.
        if (dataStore.thumbImages.size() > MAX_THUMB_IMAGES) {
            Map.Entry<String, Calendar> pop = dataStore.thumbImages.entrySet().iterator().next();

            dataStore.thumbImages.remove(pop.getKey());

            Uri uri = Uri.parse(pop.getKey());

            File file = new File(uri.getPath());
            file.delete();
        }
    }

    public static Uri addThumbImage(String thumbName, Bitmap thumbImage) {
        // Readers of thumbImages take the same lock, so they never see a queue entry whose file is
        // still being written.
        synchronized (dataStore.imageLock) {
            Bitmap scaled = null;
            FileOutputStream os = null;

            try {
                File dir = new File(getFilesDir(), "thumb");

                if (!dir.exists()) {
                    dir.mkdirs();
                }

                Uri uri = createThumbUri(thumbName);

                // With a null bitmap, no file is written but the path is still queued with the
                // current time.
                if (thumbImage != null) {
                    int w = ApiConfiguration.getDriverSettings().getPictureWidth();
                    int h = ApiConfiguration.getDriverSettings().getPictureHeight();

                    // extractThumbnail scales and center-crops to the configured picture size. The
                    // PNG is lossless, so the quality argument has no effect.
                    scaled = ThumbnailUtils.extractThumbnail(thumbImage, w, h);

                    File thumbFile = new File(uri.getPath());
                    os = new FileOutputStream(thumbFile);
                    scaled.compress(Bitmap.CompressFormat.PNG, 100, os);
                }

                dataStore.thumbImages.put(uri.getPath(), Calendar.getInstance());

                // Evicting before saving means the persisted JSON never holds more than the cap.
                popLastUsedImage();
                saveImageQueue();

                return uri;
            } catch (IOException exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            } finally {
                // The finally block releases the scaled bitmap and the stream on success as well
                // as failure. After an IOException the method falls through to return null.
                if (scaled != null) {
                    try {
                        scaled.recycle();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            }

            return null;
        }
    }

    public static Uri updateThumbImage(String thumbName) {
        synchronized (dataStore.imageLock) {
            Uri uri = createThumbUri(thumbName);

            // The stored date is carried over, so moving the entry to the back of the eviction
            // order does not change its freshness in haveImage or getThumbImageUri.
            Calendar date = dataStore.thumbImages.remove(uri.getPath()); //remove it then re-add it so it goes to the end of the queue order
            dataStore.thumbImages.put(uri.getPath(), date);

            saveImageQueue();

            return uri;
        }
    }

    public static boolean haveImage(String callSign) {
        // The driver's own photo counts only if it was stored at or after the driver picture date
        // in configuration. Other drivers' thumbnails expire after one month.
        synchronized (dataStore.imageLock) {
            Uri uri = createThumbUri(callSign);

            Calendar date = dataStore.thumbImages.get(uri.getPath());

            if (date != null) {
                if (Configuration.driverDetails.getCallSign().equals(callSign)) {
                    return UtilMethods.afterOrEqual(date, Configuration.driverDetails.getDriverPictureDate());
                } else {
                    Calendar prev = Calendar.getInstance();

                    prev.add(Calendar.MONTH, -1);

                    return UtilMethods.afterOrEqual(date, prev);
                }
            }

            return false;
        }
    }

    public static Uri getThumbImageUri(String callSign) {
        // Applies the same validity rule as haveImage but returns the file Uri, or null when the
        // thumbnail is absent or stale.
        synchronized (dataStore.imageLock) {
            Uri uri = createThumbUri(callSign);

            Calendar date = dataStore.thumbImages.get(uri.getPath());

            if (date != null) {
                if (Configuration.driverDetails.getCallSign().equals(callSign)) {
                    if (UtilMethods.afterOrEqual(date, Configuration.driverDetails.getDriverPictureDate())) {
                        return uri;
                    }
                } else {
                    Calendar prev = Calendar.getInstance();

                    prev.add(Calendar.MONTH, -1);

                    if (UtilMethods.afterOrEqual(date, prev)) {
                        return uri;
                    }
                }
            }

            return null;
        }
    }

    private static Uri createThumbUri(String driverThumb) {
        // The file name is the encoded name plus ".png" under files/thumb. A null encoding gives a
        // null Uri.
        String encoded = UtilMethods.getEncode(driverThumb);
        Uri uri = null;

        if (encoded != null) {
            File thumbDir = new File(DataStore.getFilesDir(), "thumb");
            File thumbFile = new File(thumbDir.getAbsolutePath(), encoded + ".png");

            uri = Uri.fromFile(thumbFile);
        }

        return uri;
    }

    /* LOGO HANDLING */
    private static File getLogoFile() {
        // The logo is always the single file files/logo/logo.png, so each new logo overwrites the
        // last.
        File dir = new File(getFilesDir(), "logo");

        if (!dir.exists()) {
            dir.mkdirs();
        }

        File logoFile = new File(dir.getAbsolutePath() + "/logo.png");

        return logoFile;
    }

    public static Uri addCustomLogo(Bitmap customLogo) {
        synchronized (dataStore.logoLock) {
            FileOutputStream os = null;

            try {
                Uri uri = Uri.fromFile(getLogoFile());

                if (customLogo != null) {
                    File logoFile = new File(uri.getPath());

                    os = new FileOutputStream(logoFile);
                    customLogo.compress(Bitmap.CompressFormat.PNG, 100, os);
                }

                // Records the id and modified date of the logo just stored, and haveCustomLogo
                // compares them with current settings. They are recorded even when customLogo is
                // null and no file is written.
                SettingsController.setCurrentLogoId(ApiConfiguration.getDriverSettings().getCustomLogoId());
                UtilMethods.writeCacheFile("CurrentLogoDate.dat", ApiConfiguration.getDriverSettings().getCustomLogoModifiedDate());

                return uri;
            } catch (IOException exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
                return null;
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            }
        }
    }

    public static Uri getCustomLogo() {
        synchronized (dataStore.logoLock) {
            // A stored id of 0 means no custom logo is in use, and the method then returns null.
            if (SettingsController.getCurrentLogoId() != 0) {
                return Uri.fromFile(getLogoFile());
            }

            return null;
        }
    }

    public static boolean haveCustomLogo() {
        // Returns true when the stored logo state agrees with settings. A settings id of 0 clears
        // the stored state and returns true. A matching id is current only if the saved date is at
        // or after the settings' modified date and the file exists. A different id discards the
        // saved date and returns false.
        synchronized (dataStore.logoLock) {
            int id = SettingsController.getCurrentLogoId();

            if (ApiConfiguration.getDriverSettings().getCustomLogoId() == 0) {
                UtilMethods.deleteCacheFile("CurrentLogoDate.dat");
                SettingsController.setCurrentLogoId(0);

                return true;
            } else if (ApiConfiguration.getDriverSettings().getCustomLogoId() == id) {
                File logoFile = getLogoFile();

                Calendar current = (Calendar) UtilMethods.readCacheFile("CurrentLogoDate.dat");
                Calendar custom = SystemTimeExt.parseDateToCalendar(ApiConfiguration.getDriverSettings().getCustomLogoModified());
                return UtilMethods.afterOrEqual(current, custom) && logoFile.exists();
            } else {
                UtilMethods.deleteCacheFile("CurrentLogoDate.dat");

                return false;
            }
        }
    }

    /* SIGNATURE HANDLING */
    public static boolean isSignatureSet() {
        return dataStore.signatureSet;
    }

    public static void addSignatureListener(SignatureListener listener) {
        dataStore.signatureListeners.add(listener);
    }

    public static void removeSignatureListener(SignatureListener listener) {
        dataStore.signatureListeners.remove(listener);
    }

    public static void setSignatureSet(boolean set) {
        // Listeners run synchronously on the caller's thread on every call, even when the value is
        // unchanged.
        dataStore.signatureSet = set;

        for (SignatureListener listener : dataStore.signatureListeners) {
            listener.onSignatureChanged(set);
        }
    }

    /* DIRECTIONS HANDLING */
    public static boolean checkDirectionsCache(List<LatLng> points, boolean searchRoutes) {
        // Answers whether getFromDirectionsCache would find a route, in two stages. First it looks
        // for an exact point-by-point match within 30 m in simpleDirectionsCache. If searchRoutes
        // is set, it then looks for a stored route to a destination within 30 m of the last point.
        // That route must pass within 60 m of the start and, beyond the start, within 60 m of
        // every middle point.
        for (Map.Entry<List<LatLng>, Route> simpleCompare : dataStore.simpleDirectionsCache.entrySet()) {
            if (simpleCompare.getKey().size() == points.size()) {
                boolean allMatch = true;

                for (int i = 0; i < points.size(); i++) {
                    if (!isSame(points.get(i), simpleCompare.getKey().get(i))) {
                        allMatch = false;
                        break;
                    }
                }

                if (allMatch) {
                    return true;
                }
            }
        }

        if (!searchRoutes) {
            return false;
        }

        // points must not be empty here. For a single point, start and finish are the same
        // element.
        LatLng start = points.get(0);
        LatLng finish = points.get(points.size() - 1);

        List<LatLng> middlePoints = new ArrayList<>();

        // List.remove(Object) drops the first exactly equal occurrence. The middle list is
        // therefore the points minus one copy of the start and one copy of the finish.
        if (points.size() > 2) {
            middlePoints.addAll(points);
            middlePoints.remove(start);
            middlePoints.remove(finish);
        }

        List<Route> finishCache = null;

        // Iterates instead of calling get so that the destination matches within SAME_DISTANCE
        // rather than by exact equality.
        for (Map.Entry<LatLng, List<Route>> compare : dataStore.googleDirectionsCache.entrySet()) {
            if (isSame(compare.getKey(), finish)) {
                finishCache = compare.getValue();
                break;
            }
        }

        if (finishCache != null) {
            final double CLOSE_TO_PATH_TOLERANCE = 60; // meters
            for (Route route : finishCache) {
                // The true flag makes PolyUtil test along geodesic segments. The 60 m path
                // tolerance is wider than the 30 m used for endpoints.
                if (route.isEmpty() || !PolyUtil.isLocationOnPath(start, route.getPoints(), true, CLOSE_TO_PATH_TOLERANCE)) {
                    continue;
                }

                Route partialRoute = route.copy();
                // Crops a copy rather than the cached route, keeping the whole route available for
                // later lookups.
                partialRoute.cropPath(start);

                if (partialRoute.isEmpty()) {
                    continue;
                }

                partialRoute.remove(0); //drop the first point of the cropped path

                boolean allPointsReachable = true;
                for (LatLng intermediate : middlePoints) {
                    if (!PolyUtil.isLocationOnPath(intermediate, partialRoute.getPoints(), true, CLOSE_TO_PATH_TOLERANCE)) {
                        allPointsReachable = false;
                    }
                }

                if (allPointsReachable) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean isSame(LatLng current, LatLng compare) {
        // Two nulls count as the same and a single null as different. Otherwise the straight-line
        // distance from Location.distanceTo must be under 30 m, so points 25 m apart match and
        // points 35 m apart do not.
        boolean isSame;

        if (current == null && compare == null) {
            isSame = true;
        } else if (current == null || compare == null) {
            isSame = false;
        } else {
            Location startLocation = new Location("");
            startLocation.setLatitude(current.latitude);
            startLocation.setLongitude(current.longitude);

            Location finishLocation = new Location("");
            finishLocation.setLatitude(compare.latitude);
            finishLocation.setLongitude(compare.longitude);

            isSame = startLocation.distanceTo(finishLocation) < SAME_DISTANCE;
        }

        return isSame;
    }

    public static Route getFromDirectionsCache(List<LatLng> points, boolean searchRoutes) {
        // Returns the stored route for an exact match, or else a cropped partial route that
        // reaches the start and every middle point. The partial route is not added to either
        // cache.
        for (Map.Entry<List<LatLng>, Route> simpleCompare : dataStore.simpleDirectionsCache.entrySet()) {
            if (simpleCompare.getKey().size() == points.size()) {
                boolean allMatch = true;

                for (int i = 0; i < points.size(); i++) {
                    if (!isSame(points.get(i), simpleCompare.getKey().get(i))) {
                        allMatch = false;
                        break;
                    }
                }

                if (allMatch) {
                    return simpleCompare.getValue();
                }
            }
        }

        if (!searchRoutes) {
            return null;
        }

        LatLng start = points.get(0);
        LatLng finish = points.get(points.size() - 1);

        List<LatLng> middlePoints = new ArrayList<>();

        if (points.size() > 2) {
            middlePoints.addAll(points);
            middlePoints.remove(start);
            middlePoints.remove(finish);
        }

        List<Route> finishCache = null;

        for (Map.Entry<LatLng, List<Route>> compare : dataStore.googleDirectionsCache.entrySet()) {
            if (isSame(compare.getKey(), finish)) {
                finishCache = compare.getValue();
                break;
            }
        }

        if (finishCache != null) {
            final double CLOSE_TO_PATH_TOLERANCE = 60; // meters

            for (Route route : finishCache) {
                if (route.isEmpty() || !PolyUtil.isLocationOnPath(start, route.getPoints(), true, CLOSE_TO_PATH_TOLERANCE)) {
                    continue;
                }

                Route partialRoute = route.copy();
                partialRoute.cropPath(start);

                if (partialRoute.isEmpty()) {
                    continue;
                }

                partialRoute.remove(0); //drop the first point of the cropped path

                boolean allPointsReachable = true;
                for (LatLng intermediate : middlePoints) {
                    if (!PolyUtil.isLocationOnPath(intermediate, partialRoute.getPoints(), true, CLOSE_TO_PATH_TOLERANCE)) {
                        allPointsReachable = false;
                        break;
                    }
                }

                if (allPointsReachable) {
                    return partialRoute;
                }
            }
        }

        return null;
    }

    public static void addToDirectionsCache(List<LatLng> points, Route route) {
        // Stores the route under its full point list and appends it to the list for its final
        // point. googleDirectionsCache.get uses LatLng equality, so a finish a few metres away
        // starts a new list even though the lookups would treat the two as one place.
        dataStore.simpleDirectionsCache.put(points, route);

        LatLng finish = points.get(points.size() - 1);

        List<Route> finishCache = dataStore.googleDirectionsCache.get(finish);

        if (finishCache == null) {
            finishCache = new ArrayList<>();
            // Adding a new destination can evict the oldest of the 10 kept.
            dataStore.googleDirectionsCache.put(finish, finishCache);
        }

        finishCache.add(route);
    }

    /* ADDRESS HANDLING */
    public static boolean checkAddressCache(String address, Location previous) {
        // The first non-null location becomes the reference point. A later one more than 100 m
        // away clears every suggestion and becomes the new reference. A null location leaves
        // everything unchanged.
        if (dataStore.addressPreviousLocation == null && previous != null) {
            dataStore.addressPreviousLocation = previous;
        } else if ((dataStore.addressPreviousLocation != null) && (previous != null) && (dataStore.addressPreviousLocation.distanceTo(previous) > ADDRESS_DISTANCE_LIMIT)) {
            dataStore.addressCache.clear();
            dataStore.addressPreviousLocation = previous;
        }

        return dataStore.addressCache.containsKey(address);
    }

    public static ArrayList<AddressSuggestion> getFromAddressCache(String address) {
        return dataStore.addressCache.get(address);
    }

    public static void addToAddressCache(String address, ArrayList<AddressSuggestion> list) {
        // Removing the key first moves an existing query to the newest position. Once 51 entries
        // exist, the oldest is dropped, leaving 50.
        dataStore.addressCache.remove(address);
        dataStore.addressCache.put(address, list); //using an ordered hash map - the newest entries go on the end

        if (dataStore.addressCache.size() > MAX_ADDRESSES) {
            Map.Entry<String, ArrayList<AddressSuggestion>> pop = dataStore.addressCache.entrySet().iterator().next();

            dataStore.addressCache.remove(pop.getKey());
        }
    }

    public static File getFilesDir() {
        return dataStore.mainApplication.getFilesDir();
    }

    public static File getExternalFilesDir() {
        return dataStore.mainApplication.getExternalFilesDir(null);
    }

    public static File getExternalStorageDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public static File getAPKDirectory() {
        // From Android N (API 24) on, the directory lies under the app's internal files. Earlier
        // releases use a folder in the public Downloads directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new File(DataStore.getFilesDir(), "driver-companion");
        } else {
            return new File(DataStore.getExternalStorageDir(), "driver-companion-apk");
        }
    }

    /**
     * The app's shared preferences, the same store SettingsController reads and writes.
     */
    public static SharedPreferences getPreferences() {
        return SharedSettingsKt.getDelegate();
    }

    /**
     * The version the update service last reported as the system's, as SettingsController keeps it.
     */
    public static String getSystemVersion() {
        return SettingsController.getSystemVersion();
    }

    public static String getCurrentVersion() {
        // Dots become underscores, so "3.3.5" gives "3_3_5".
        String currentVersion = getAppVersion();

        currentVersion = currentVersion.replace(".", "_");

        return currentVersion;
    }

    private static String getAppVersion() {
        // The replace call strips every capital letter C from the version string.
        String currentVersion = "3.3.5";

        currentVersion = currentVersion.replace("C", "");

        return currentVersion;
    }

    public static int[] getCurrentVersionByComponents() {
        // Splits on literal dots, escaped because split takes a regex, and parses each part, so
        // "3.3.5" gives {3, 3, 5}. A non-numeric part throws NumberFormatException. The result is
        // null only for an empty version.
        String version = getAppVersion();

        int[] versionNumbers = null;

        if (!version.isEmpty()) {
            String[] parts = version.split("\\.");
            versionNumbers = new int[parts.length];
            byte ii = 0;
            for (String part: parts) {
                versionNumbers[ii++] = Integer.parseInt(part);
            }
        }

        return versionNumbers;
    }

    public static String getCurrencyString(long fare) {
        // With decimal places enabled, fare is treated as minor units: at 2 places, 1234 becomes
        // 12.34, with the separator from the device locale. Otherwise the integer prints as it is.
        // The symbol and number are then combined through simple_currency_format.
        String fareString;

        if (LocaleConfig.currencyDecimalPlaces) {
            BigDecimal bd = new BigDecimal(fare);
            BigDecimal newBd = bd.movePointLeft(LocaleConfig.currencyDecimalPlacesValue);

            fareString = String.format(Locale.getDefault(), "%." + LocaleConfig.currencyDecimalPlacesValue + "f", newBd);
        } else {
            fareString = String.format(Locale.getDefault(), "%d", fare);
        }

        Context context = dataStore.mainApplication.getApplicationContext();

        fareString = context.getString(R.string.simple_currency_format, LocaleConfig.currencySymbol, fareString);

        return fareString;
    }

    public static List<Long> getIgnoredBids() {
        // Ignored bids are a JSON array of longs in settings. An empty string yields a new empty
        // list, and Gson builds a mutable list that the setters below modify.
        String ignoredBookingsString = SettingsController.getIgnoredBids();
        List<Long> ignoredBookings;

        if (ignoredBookingsString.isEmpty()) {
            ignoredBookings = new ArrayList<>();
        } else {
            Type listType = new TypeToken<List<Long>>() {
            }.getType();
            ignoredBookings = new Gson().fromJson(ignoredBookingsString, listType);
        }

        return ignoredBookings;
    }

    public static void setBidToIgnore(long bookingNumber) {
        // A read-modify-write with no duplicate check, so ignoring a booking twice stores it
        // twice. setBidsToNotIgnore's removeAll then removes every copy.
        Gson gson = new Gson();

        List<Long> ignoredBookings = getIgnoredBids();
        ignoredBookings.add(bookingNumber);

        SettingsController.setIgnoredBids(gson.toJson(ignoredBookings));
    }

    public static void setBidsToNotIgnore(List<Long> bookings) {
        Gson gson = new Gson();

        List<Long> ignoredBookings = getIgnoredBids();
        ignoredBookings.removeAll(bookings);

        SettingsController.setIgnoredBids(gson.toJson(ignoredBookings));
    }

    public static MainApplication getMainApplication() {
        return dataStore.mainApplication;
    }

    public static HashMap<ActiveBidBooking, Job> getActiveBidCache() {
        // Returns the live map, so any change the caller makes changes the cache itself.
        return dataStore.activeBidCache;
    }

    public static void setActiveBidCache(HashMap<ActiveBidBooking, Job> activeBidCache) {
        dataStore.activeBidCache = activeBidCache;
    }

    public static ArrayList<DriverDocument> getDriverDocuments() {
        // Null until setDriverDocuments is called, because newInstance does not set it.
        return dataStore.driverDocuments;
    }

    public static void setDriverDocuments(ArrayList<DriverDocument> driverDocuments) {
        dataStore.driverDocuments = driverDocuments;
    }

    /**
     * Registered through addSignatureListener and called from setSignatureSet with the new flag on
     * every update.
     */
    public interface SignatureListener {
        void onSignatureChanged(boolean set);
    }
}
