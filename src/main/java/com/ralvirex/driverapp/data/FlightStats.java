/*
 * Models a flight-status response: one result wrapping a list of flight contents, each with
 * arrival and departure airports, a status string and several arrival-time records. FlightContent
 * turns these raw fields into app values: coordinates fall back to 0, the status string maps to
 * FlightStatus, and the estimated and scheduled arrival Calendars are parsed on first request from
 * UTC strings and cached. The outer class also carries a flight number that the app sets itself,
 * which is transient and so left out of Java serialization.
 */
package com.ralvirex.driverapp.data;

import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.controllers.AnalyticsController;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.koin.java.KoinJavaComponent;

public class FlightStats implements Serializable {
    private static final long serialVersionUID = -7848137679168851835L;
    /**
     * One static formatter is shared by every instance. The pattern expects a space between date
     * and time and three millisecond digits.
     */
    private static final SimpleDateFormat FLIGHT_STATS_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS", Locale.ENGLISH);

    static {
        // Runs once when the class loads, so every string parsed by the formatter is read as UTC
        // rather than the device's zone.
        FLIGHT_STATS_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @SerializedName("GetFlightsStatusResult")
    private FlightResult statusResult;
    /**
     * Transient, so a copy restored by Java serialization has it null, and Gson skips it by
     * default.
     */
    private transient String flightNumber; //Ignore this, this was added by the app.

    /**
     * Delegates to the wrapped result, so statusResult must be non-null here.
     */
    public ArrayList<FlightContent> getContent() {
        return this.statusResult.getContent();
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public String getFlightNumber() {
        return this.flightNumber;
    }

    /**
     * Values returned by FlightContent.getStatus; UNKNOWN covers a null status and any unmatched
     * string.
     */
    public enum FlightStatus {
        EN_ROUTE,
        ON_TIME,
        SCHEDULED,
        ON_TIME_AND_EN_ROUTE,
        ACTIVE,
        UNKNOWN,
        REDIRECT,
        LANDED,
        DIVERTED,
        CANCELLED,
        NOT_OPERATIONAL
    }

    public static class FlightResult implements Serializable {
        private static final long serialVersionUID = -2835863929975928049L;

        @SerializedName("Content")
        ArrayList<FlightContent> content;

        FlightResult() {
        }

        public ArrayList<FlightContent> getContent() {
            return this.content;
        }

    }

    public static class FlightContent implements Serializable {
        private static final long serialVersionUID = 4156103307888751618L;

        @SerializedName("Status")
        String status;

        @SerializedName("ArrivalTerminal")
        String arrivalTerminal;

        @SerializedName("ArrivalAirport")
        Airport arrivalAirport;

        @SerializedName("DepartureAirport")
        Airport departureAirport;

        @SerializedName("ArrivalTime")
        FlightTimes arrivalTimes;

        @SerializedName("UpdatedArrivalTime")
        FlightTimes updatedArrivalTimes;

        @SerializedName("AdditionalArrivalTimes")
        ArrivalTimes additionalArrivalTimes;

        /**
         * Caches for the parsed arrival times; each stays null until its getter succeeds once and
         * then keeps that first result.
         */
        private Calendar estimatedTime;
        private Calendar scheduledTime;

        FlightContent() {
        }

        /**
         * Returns 0 when the airport, its location or its coordinates are missing. The gap is
         * logged and reported to Crashlytics only when the airport itself is present.
         */
        public double getLatitude() {
            if (this.arrivalAirport != null && this.arrivalAirport.location != null && this.arrivalAirport.location.coordinates != null) {
                return this.arrivalAirport.location.coordinates.latitude;
            } else {
                if (this.arrivalAirport != null) {
                    MainApplication.log("arrivalAirport null error" + this.arrivalAirport.name);
                    FirebaseCrashlytics.getInstance().recordException(new Exception("arrivalAirport null" + this.arrivalAirport.name));
                }

                return 0;
            }
        }

        /**
         * Same fallback to 0 and the same reporting as getLatitude, for longitude.
         */
        public double getLongitude() {
            if (this.arrivalAirport != null && this.arrivalAirport.location != null && this.arrivalAirport.location.coordinates != null) {
                return this.arrivalAirport.location.coordinates.longitude;
            } else {
                if (this.arrivalAirport != null) {
                    MainApplication.log("arrivalAirport null error" + this.arrivalAirport.name);
                    FirebaseCrashlytics.getInstance().recordException(new Exception("arrivalAirport null" + this.arrivalAirport.name));
                }

                return 0;
            }
        }

        public FlightStatus getStatus() {
            // Writes "Unknown" back into the field, so getOriginalStatus returns "Unknown" instead
            // of null after this call.
            if (this.status == null) this.status = "Unknown";

            // Matching is exact and case-sensitive: "On Time" gives ON_TIME, but "on time" falls
            // through to UNKNOWN.
            switch (this.status) {
                case "On Time":
                    return FlightStatus.ON_TIME;
                case "En Route":
                    return FlightStatus.EN_ROUTE;
                case "Scheduled":
                    return FlightStatus.SCHEDULED;
                case "En Route / On Time":
                    return FlightStatus.ON_TIME_AND_EN_ROUTE;
                case "Active":
                    return FlightStatus.ACTIVE;
                case "Redirected":
                    return FlightStatus.REDIRECT;
                case "Landed":
                    return FlightStatus.LANDED;
                case "Diverted":
                    return FlightStatus.DIVERTED;
                case "Cancelled":
                    return FlightStatus.CANCELLED;
                // Only the lower-case n form matches; "Not Operational" gives UNKNOWN.
                case "not Operational":
                    return FlightStatus.NOT_OPERATIONAL;
                default:
                    return FlightStatus.UNKNOWN;
            }
        }

        public String getOriginalStatus() {
            return this.status;
        }

        public String getTerminal() {
            return this.arrivalTerminal;
        }

        /**
         * If parsing threw, the cache stays null, so null is returned and the next call parses
         * again.
         */
        public Calendar getEstimatedArrivalTime() {
            calcEstimatedArrivalTime();
            return this.estimatedTime;
        }

        public Calendar getScheduledArrivalTime() {
            calcScheduledArrivalTime();
            return this.scheduledTime;
        }

        /**
         * Uses the first UTC string present: the additional estimated time, then the updated
         * arrival, then the original arrival. If none is present, the Calendar keeps the current
         * time from Calendar.getInstance, and that value is cached.
         */
        private void calcEstimatedArrivalTime() {
            if (this.estimatedTime == null) { //This will accommodate lazy loading.

                try {
                    Calendar lEstimatedTime = Calendar.getInstance();
                    lEstimatedTime.setTimeZone(TimeZone.getTimeZone("UTC"));

                    if (this.additionalArrivalTimes != null && this.additionalArrivalTimes.estimatedTime != null && this.additionalArrivalTimes.estimatedTime.utc != null) {
                        // The formatter reads the string as UTC; getTime gives epoch milliseconds,
                        // which are copied into the UTC Calendar.
                        lEstimatedTime.setTimeInMillis(FLIGHT_STATS_DATE_FORMAT.parse(this.additionalArrivalTimes.estimatedTime.utc).getTime());
                    } else if (this.updatedArrivalTimes != null && this.updatedArrivalTimes.utc != null) {
                        lEstimatedTime.setTimeInMillis(FLIGHT_STATS_DATE_FORMAT.parse(this.updatedArrivalTimes.utc).getTime());
                    } else if (this.arrivalTimes != null && this.arrivalTimes.utc != null) {
                        lEstimatedTime.setTimeInMillis(FLIGHT_STATS_DATE_FORMAT.parse(this.arrivalTimes.utc).getTime());
                    }

                    // Reached only when no parse threw, so a failure is logged to analytics and
                    // leaves the cache null.
                    this.estimatedTime = lEstimatedTime;
                } catch (Exception exception) {
                    ((AnalyticsController) KoinJavaComponent.get(AnalyticsController.class)).logException(exception);
                }
            }
        }

        /**
         * Works like the estimate calculation but puts the original arrival ahead of the updated
         * one, so the scheduled time does not pick up a revised arrival unless no other time is
         * given.
         */
        private void calcScheduledArrivalTime() {
            if (this.scheduledTime == null) { //This will accommodate lazy loading.

                try {
                    Calendar lScheduledTime = Calendar.getInstance();
                    lScheduledTime.setTimeZone(TimeZone.getTimeZone("UTC"));

                    // Prefers the additional scheduled time, then the original arrival, then the
                    // updated arrival; with none present, the result is the current time.
                    if (this.additionalArrivalTimes != null && this.additionalArrivalTimes.scheduledTime != null && this.additionalArrivalTimes.scheduledTime.utc != null) {
                        lScheduledTime.setTimeInMillis(FLIGHT_STATS_DATE_FORMAT.parse(this.additionalArrivalTimes.scheduledTime.utc).getTime());
                    } else if (this.arrivalTimes != null && this.arrivalTimes.utc != null) {
                        lScheduledTime.setTimeInMillis(FLIGHT_STATS_DATE_FORMAT.parse(this.arrivalTimes.utc).getTime());
                    } else if (this.updatedArrivalTimes != null && this.updatedArrivalTimes.utc != null) {
                        lScheduledTime.setTimeInMillis(FLIGHT_STATS_DATE_FORMAT.parse(this.updatedArrivalTimes.utc).getTime());
                    }

                    // Like the estimate, this is cached only when no parse throws.
                    this.scheduledTime = lScheduledTime;
                } catch (Exception exception) {
                    ((AnalyticsController) KoinJavaComponent.get(AnalyticsController.class)).logException(exception);
                }
            }
        }

    }

    /**
     * Package-private fields let FlightContent walk from airport to location to coordinates
     * directly; here name appears only in the log and crash messages.
     */
    public static class Airport implements Serializable {
        private static final long serialVersionUID = 5144560570603842712L;

        @SerializedName("Name")
        String name;

        @SerializedName("Location")
        Location location;

        Airport() {
        }
    }

    public static class Location implements Serializable {
        private static final long serialVersionUID = -5825422039059741983L;

        @SerializedName("Coordinates")
        Coordinates coordinates;

        Location() {
        }
    }

    /**
     * Primitive doubles read 0 if never set, which matches the 0 fallback used in FlightContent.
     */
    public static class Coordinates implements Serializable {
        private static final long serialVersionUID = 4513401641909617364L;

        @SerializedName("Latitude")
        double latitude;

        @SerializedName("Longitude")
        double longitude;

        Coordinates() {
        }
    }

    /**
     * Both calculations check these extra times first: EstimatedTime feeds the estimate and
     * ScheduledTime the scheduled time.
     */
    public static class ArrivalTimes implements Serializable {
        private static final long serialVersionUID = 4037568570630946198L;

        @SerializedName("EstimatedTime")
        FlightTimes estimatedTime;

        @SerializedName("ScheduledTime")
        FlightTimes scheduledTime;

        ArrivalTimes() {
        }
    }

    /**
     * utc holds the text that FLIGHT_STATS_DATE_FORMAT parses; a string in any other layout
     * throws, and the caller catches it.
     */
    public static class FlightTimes implements Serializable {
        private static final long serialVersionUID = 8820801948385334126L;

        @SerializedName("Utc")
        String utc;

        FlightTimes() {
        }
    }

}
