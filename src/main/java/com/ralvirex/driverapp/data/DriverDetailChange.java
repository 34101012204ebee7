/*
 * Holds one driver field choice and a string value; the choice is final once built, while the
 * value can be replaced in place through setValue.
 */
package com.ralvirex.driverapp.data;

import java.io.Serializable;

/**
 * One edited driver detail waiting to be sent: which field changed and its new value.
 */
public class DriverDetailChange implements Serializable {

    public enum ChangeType {
        FIRST_NAME,
        SECOND_NAME,
        EMAIL,
        MOBILE,
        ADDRESS_LINE_1,
        ADDRESS_LINE_2,
        ADDRESS_TOWN,
        ADDRESS_REGION,
        ADDRESS_POSTCODE,
        DATE_OF_BIRTH
    }

    /**
     * Final, so a change never moves to another field; only its value is edited.
     */
    private final ChangeType type;
    private String value;

    public DriverDetailChange(ChangeType type, String value) {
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
