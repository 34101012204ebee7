package com.ralvirex.driverapp.data;

import com.ralvirex.driverapp.util.UtilMethods;

import java.io.Serializable;
import java.util.Calendar;

/**
 * One shift from the shift history reply: when it began and ended. The times arrive as strings
 * and are parsed on first access, like the other history periods.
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
        return (Calendar) fromDate.clone();
    }

    public Calendar getToDate() {
        if (toDate == null) {
            toDate = UtilMethods.parseDate(to);
        }
        return (Calendar) toDate.clone();
    }

    /**
     * Orders shifts by their start.
     */
    @Override
    public int compareTo(ShiftItem other) {
        return getFromDate().compareTo(other.getFromDate());
    }
}
