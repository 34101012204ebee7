package com.ralvirex.driverapp.stats.dateSelector;

import java.io.Serializable;

/**
 * The first and last day of a selection; either may be null while not picked.
 */
public class SelectedDays<K> implements Serializable {

    private K first;
    private K last;

    public K getFirst() {
        return first;
    }

    public void setFirst(K first) {
        this.first = first;
    }

    public K getLast() {
        return last;
    }

    public void setLast(K last) {
        this.last = last;
    }
}
