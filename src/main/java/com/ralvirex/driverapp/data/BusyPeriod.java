/*
 * Holds an hour string with a busyness value, parsing the hour into a Calendar on first use and
 * caching it. Ordering, equality and hashing all go through the parsed date, so periods sort by
 * time.
 */
package com.ralvirex.driverapp.data;

import com.ralvirex.driverapp.util.UtilMethods;

import java.io.Serializable;
import java.util.Calendar;

public class BusyPeriod implements Comparable<BusyPeriod>, Serializable {
    private static final long serialVersionUID = 2599727527519626732L;
    private String hour;
    private float busyness;
    private Calendar date;

    public Calendar getDate() {
        calcDate();
        return date;
    }

    /**
     * Parses only while date is null, so a parse that yields null is tried again on every call.
     */
    private void calcDate() {
        if (date == null) {
            date = UtilMethods.parseDate(hour);
        }
    }

    public float getBusyness() {
        return busyness;
    }

    @Override
    public int compareTo(BusyPeriod bp) {
        return this.getDate().compareTo(bp.getDate());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BusyPeriod)) return false;
        BusyPeriod that = (BusyPeriod) o;
        boolean result = true;
        final Calendar thisDate = this.getDate(), thatDate = that.getDate();
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        if (Float.compare(that.busyness, busyness) != 0) return false;

        if (thisDate != null) result = thisDate.equals(thatDate);
        else if (thatDate != null) result = false;

        return result;
    }

    @Override
    public int hashCode() {
        int result;

        Calendar theDate = this.getDate();
        result = theDate != null ? theDate.hashCode() : 0;
        // -0.0f != +0.0f is false, so both zeros hash to 0. Equals still treats them as different,
        // which hashCode allows.
        result = 31 * result + (busyness != +0.0f ? Float.floatToIntBits(busyness) : 0);

        return result;
    }

}
