package com.ralvirex.driverapp.data;

import java.io.Serializable;
import java.util.Calendar;

/**
 * One hour in which the driver was on shift, marked by the end of that hour.
 */
public class ShiftPeriod implements Serializable {
    private final Calendar date;

    public ShiftPeriod(Calendar date) {
        this.date = (Calendar) date.clone();
    }

    public Calendar getDate() {
        return (Calendar) date.clone();
    }
}
