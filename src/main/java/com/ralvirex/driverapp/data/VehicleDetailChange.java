package com.ralvirex.driverapp.data;

import java.io.Serializable;

/**
 * One edited vehicle detail waiting to be sent: which field changed and its new value.
 */
public class VehicleDetailChange implements Serializable {

    public enum ChangeType {
        MAKE,
        MODEL,
        REG,
        SIZE,
        COLOUR,
        YEAR
    }

    private final ChangeType type;
    private String value;

    public VehicleDetailChange(ChangeType type, String value) {
        this.type = type;
        this.value = value;
    }

    public ChangeType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
