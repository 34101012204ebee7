package com.ralvirex.driverapp.util;

import android.location.Location;

import com.ralvirex.driverapp.controllers.LocationController;

import java.util.Calendar;

/**
 * Calculates whether it is day or night at the last known location.
 */
public class DayNightCalculator {

    public static final int DAY = 0;
    public static final int NIGHT = 1;

    private static final long UTC_2000 = 946728000000L;
    private static final float J0 = 0.0009f;
    private static final float DEGREES_TO_RADIANS = (float) (Math.PI / 180.0f);
    // Altidute is -6 degrees in radians
    private static final float ALTIDUTE_CORRECTION_CIVIL_TWILIGHT = -0.10471976f;
    private static final float C1 = 0.0334196f;
    private static final float C2 = 0.000349066f;
    private static final float C3 = 0.000005236f;
    // obliquity of the ecliptic in radians
    private static final float OBLIQUITY =  0.40927970f;

    /**
     * Cached across calls. Recomputed only on a first fix, a move of more than 100 km (distanceTo
     * is in metres), or after the cached next local midnight.
     */
    private static Location location;
    private static long midnightMillis = 0;

    private static long mSunrise = 0;
    private static long mSunset = 0;

    public static int isDayNight() {

        Location currentLocation = LocationController.gatLastKnownLocation();
        long currentTime = Calendar.getInstance().getTimeInMillis();

        if(currentLocation != null && (location == null || location.distanceTo(currentLocation) > 100000 || midnightMillis <= currentTime)) {

            Calendar today = Calendar.getInstance();
            today.setTimeInMillis(currentTime);
            today = UtilMethods.getDayPart(today);

            // This aliases today. That is harmless because today is not used afterwards.
            Calendar tomorrow = today;
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            midnightMillis = tomorrow.getTimeInMillis();

            location = currentLocation;
            double lat = location.getLatitude();
            double lng = location.getLongitude();

            //  number of days since the reference date
            float mLastNoon = ((float) (currentTime - UTC_2000)) / (24 * 60 * 60 * 1000);
            //  mean anomaly
            float M = 6.240060141f + 0.01720196983f * mLastNoon;

            //  ecliptic longitude
            double lambda = M + (Math.sin (M) * C1) +
                    (Math.sin (2 * M) * C2) + (Math.sin (3 * M) * C3) + 1.7965930700302124f + Math.PI;

            // Solar noon in fractional days from the reference time. Rounding selects the nearest
            // whole-day cycle for this longitude.
            double noon = Math.round(mLastNoon - J0 - (-lng / 360)) +
                    J0 + (-lng / 360) +
                    (Math.sin (M) * 0.0053f) + (Math.sin (2 * lambda) * -0.0069f);

            double dec = Math.asin(Math.sin(lambda) * Math.sin(OBLIQUITY));

            lat = lat * DEGREES_TO_RADIANS;  // observer's latitude on Earth:

            // Cosine of the hour angle at which the sun reaches the twilight altitude. Values
            // outside (-1, 1) mean no crossing that day.
            double w = (Math.sin (ALTIDUTE_CORRECTION_CIVIL_TWILIGHT) -
                    Math.sin (lat) * Math.sin (dec)) /
                    (Math.cos (lat) * Math.cos (dec));

            if (w >= 1)           // the sun never rises on this location on this day
            {
                // -1 and -2 are sentinels, tested below on mSunset.
                mSunrise = -1;
                mSunset  = -1;   // no sunrise this day
            } else if (w <= -1)   // the sun never sets on this location on this day
            {
                mSunrise = -2;
                mSunset  = -2;
            } else {

                // sunrise and sunset from civil dawn/dusk, each moved one hour towards noon
                float sRise = (float) (Math.acos (w) / (2 * Math.PI));

                mSunrise = Math.round((noon - sRise) * (24 * 60 * 60 * 1000)) + UTC_2000 + (1 * 60 * 60 * 1000);
                mSunset = Math.round((noon + sRise) * (24 * 60 * 60 * 1000)) + UTC_2000 - (1 * 60 * 60 * 1000);

                if (mSunrise > mSunset) {
                    // verify that the times make sense
                    mSunrise = -1;
                    mSunset  = -1;
                }
            }
        }

        // Without a location, the day runs from 07:00 to 20:00 local time, replacing any cached
        // times.
        if(currentLocation == null) {

            Calendar today = Calendar.getInstance();
            today.setTimeInMillis(currentTime);

            today = UtilMethods.getDayPart(today);

            today.set(Calendar.HOUR_OF_DAY, 7);
            mSunrise = today.getTimeInMillis();
            today.set(Calendar.HOUR_OF_DAY, 20);
            mSunset = today.getTimeInMillis();
            location = null;
        }

        // -1: the sun never rises (always NIGHT); -2: the sun never sets (always DAY).
        if(mSunset == -1) {
            return NIGHT;
        } else if (mSunset == -2) {
            return DAY;
        }

        // Day is the half-open span [sunrise, sunset).
        if (mSunrise <= currentTime && mSunset > currentTime) {
            return DAY;
        } else {
            return NIGHT;
        }
    }

    /**
     * Returns the next sunrise or sunset strictly after accepted, for the day daysForward days
     * ahead. It recurses one day further once that day's sunset has passed.
     */
    public static long calculateNextDayNight(long accepted, int daysForward) {

        Location currentLocation = LocationController.gatLastKnownLocation();

        if(currentLocation != null) {
            double lat = currentLocation.getLatitude();
            double lng = currentLocation.getLongitude();

            //  number of days since the reference date
            float mLastNoon = ((float) (accepted - UTC_2000)) / (24 * 60 * 60 * 1000) + daysForward;
            //  mean anomaly
            float M = 6.240060141f + 0.01720196983f * mLastNoon;

            //  ecliptic longitude
            double lambda = M + (Math.sin (M) * C1) +
                    (Math.sin (2 * M) * C2) + (Math.sin (3 * M) * C3) + 1.7965930700302124f + Math.PI;

            double noon = Math.round(mLastNoon - J0 - (-lng / 360)) +
                    J0 + (-lng / 360) +
                    (Math.sin (M) * 0.0053f) + (Math.sin (2 * lambda) * -0.0069f);

            double dec = Math.asin(Math.sin(lambda) * Math.sin(OBLIQUITY));

            lat = lat * DEGREES_TO_RADIANS;  // observer's latitude on Earth:

            double w = (Math.sin (ALTIDUTE_CORRECTION_CIVIL_TWILIGHT) -
                    Math.sin (lat) * Math.sin (dec)) /
                    (Math.cos (lat) * Math.cos (dec));

            // With no crossing on that day, both polar cases move on 24 hours.
            if (w >= 1)           // the sun never rises on this location on this day, i.e it's always night time
                return accepted + 24 * 60 * 60 * 1000;
            else if (w <= -1)   // the sun never sets on this location on this day, i.e it's always day time
                return accepted + 24 * 60 * 60 * 1000;
            else {

                // sunrise and sunset from civil dawn/dusk, each moved one hour towards noon
                float sRise = (float) (Math.acos (w) / (2 * Math.PI));

                long tempSunrise = Math.round((noon - sRise) * (24 * 60 * 60 * 1000)) + UTC_2000 + (1 * 60 * 60 * 1000);
                long tempSunset = Math.round((noon + sRise) * (24 * 60 * 60 * 1000)) + UTC_2000 - (1 * 60 * 60 * 1000);

                if (accepted < tempSunrise)
                    return tempSunrise;
                else if (accepted < tempSunset)
                    return tempSunset;
                else
                    return calculateNextDayNight(accepted, daysForward + 1);
            }
        } else {

            // Without a location, the same fixed 07:00 and 20:00 times are used as in isDayNight.
            Calendar acceptedDay = Calendar.getInstance();
            acceptedDay.setTimeInMillis(accepted);
            acceptedDay.add(Calendar.DAY_OF_MONTH, daysForward);

            acceptedDay = UtilMethods.getDayPart(acceptedDay);

            acceptedDay.set(Calendar.HOUR_OF_DAY, 7);
            long tempSunrise = acceptedDay.getTimeInMillis();
            acceptedDay.set(Calendar.HOUR_OF_DAY, 20);
            long tempSunset = acceptedDay.getTimeInMillis();

            if (accepted < tempSunrise)
                return tempSunrise;
            else if (accepted < tempSunset)
                return tempSunset;
            else
                return calculateNextDayNight(accepted, daysForward + 1);
        }
    }
}
