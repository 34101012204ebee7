package com.ralvirex.driverapp.data;

import java.util.Locale;

/**
 * The colour a capability is marked with, as red, green and blue components (0-255).
 */
public class ColourModel {
    public int r;
    public int g;
    public int b;

    /**
     * The colour's name as the picker lists it and as capabilities are matched by: its hex form,
     * e.g. "#FF8800".
     */
    public String getColourName() {
        return String.format(Locale.ENGLISH, "#%02X%02X%02X", r & 0xFF, g & 0xFF, b & 0xFF);
    }
}
