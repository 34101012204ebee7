package com.ralvirex.driverapp.data;

import android.view.View;

/**
 * One row of the driver or vehicle profile list: a title, its value, whether a dot marks it and
 * what a tap on the row does (none for plain detail rows).
 */
public class ProfileDetail {
    private final String title;
    private final String value;
    private final boolean showDot;
    private final View.OnClickListener action;

    public ProfileDetail(String title, String value) {
        this(title, value, false, null);
    }

    public ProfileDetail(String title, String value, boolean showDot, View.OnClickListener action) {
        this.title = title;
        this.value = value;
        this.showDot = showDot;
        this.action = action;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public boolean showDot() {
        return showDot;
    }

    public View.OnClickListener getAction() {
        return action;
    }
}
