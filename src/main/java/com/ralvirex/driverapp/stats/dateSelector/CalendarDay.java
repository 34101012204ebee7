package com.ralvirex.driverapp.stats.dateSelector;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A picked day: keeps the calendar it was made from (with its time of day) and its year, month and
 * day for drawing.
 */
public class CalendarDay implements Serializable {

    private final Calendar calendar;

    public CalendarDay(Calendar calendar) {
        this.calendar = calendar;
    }

    public Calendar getDateTime() {
        return calendar;
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    public int getMonth() {
        return calendar.get(Calendar.MONTH);
    }

    public int getDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }
}
