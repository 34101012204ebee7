package com.ralvirex.driverapp.data;

import java.io.Serializable;
import java.util.Calendar;

/**
 * The part of one shift that falls in one month, kept to the minute.
 */
public class ShiftDuration implements Serializable {
    private final Calendar fromDate;
    private final Calendar toDate;

    public ShiftDuration(Calendar fromDate, Calendar toDate) {
        this.fromDate = (Calendar) fromDate.clone();
        this.toDate = (Calendar) toDate.clone();
    }

    public Calendar getFromDate() {
        return fromDate;
    }

    public Calendar getToDate() {
        return toDate;
    }
}
