/*
 * Pairs a RalvirexFormItem with the string the user entered for it and a preset flag, and exposes
 * the item's leading-zero rule.
 */
package com.ralvirex.driverapp.util;

import com.ralvirex.driverservice.RalvirexFormItem;

public class FormItem {
    private RalvirexFormItem iItem;
    private String iValue;
    private boolean preset;

    public FormItem(RalvirexFormItem pItem, boolean pPreset)
    {
        iItem = pItem;
        // Starts as an empty string rather than null, and only setValue changes it afterwards.
        iValue = "";
        preset = pPreset;
    }

    public RalvirexFormItem getItem() {
        return iItem;
    }

    public boolean allowLeadingZeros() {
        return iItem.AllowLeadingZeros;
    }

    public String getValue() {
        return iValue;
    }

    public void setValue(String pValue) {
        iValue = pValue;
    }

    public boolean isPreset() {
        return preset;
    }
}
