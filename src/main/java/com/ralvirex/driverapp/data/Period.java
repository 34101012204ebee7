package com.ralvirex.driverapp.data;

/**
 * The span a statistics chart covers.
 */
public enum Period {
    DAY,
    WEEK,
    MONTH,
    RANGE
}
