/*
 * Names the four range fields a tap can target: the end date and time and the start date and time.
 */
package com.ralvirex.driverapp.stats.dateSelector.rangeselector;

public enum DateRangeSelector {
    TO_DATE,
    TO_TIME,
    FROM_DATE,
    FROM_TIME
}
