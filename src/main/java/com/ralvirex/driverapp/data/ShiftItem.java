package com.ralvirex.driverapp.data;

import com.ralvirex.driverapp.util.UtilMethods;

import java.io.Serializable;
import java.util.Calendar;

/**
 * One shift from the shift history reply: when it began and ended. The times arrive as strings
 * and are parsed on first access, like the other history periods; a time that does not parse
 * reads as null.
 */
public class ShiftItem implements Comparable<ShiftItem>, Serializable {
    private String from;
    private String to;
    private transient Calendar fromDate;
    private transient Calendar toDate;

    public Calendar getFromDate() {
        if (fromDate == null) {
            fromDate = UtilMethods.parseDate(from);
        }
        return fromDate == null ? null : (Calendar) fromDate.clone();
    }

    public Calendar getToDate() {
        if (toDate == null) {
            toDate = UtilMethods.parseDate(to);
        }
        return toDate == null ? null : (Calendar) toDate.clone();
    }

    /**
     * Orders shifts by their start.
     */
    @Override
    public int compareTo(ShiftItem other) {
        Calendar mine = getFromDate();
        Calendar theirs = other.getFromDate();
        if (mine == null || theirs == null) {
            return mine == null ? (theirs == null ? 0 : 1) : -1;
        }
        return mine.compareTo(theirs);
    }
}
