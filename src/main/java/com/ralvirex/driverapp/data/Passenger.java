/*
 * Holds one passenger's booking details as Gson maps them from the named JSON keys. Values are
 * returned as stored, except the pickup time, which is parsed into a Calendar on first request and
 * then cached. equals and hashCode cover the nine JSON-backed fields but not the cached
 * pickupDate, so two instances with the same pickupTime are equal whether or not either has been
 * parsed.
 */
package com.ralvirex.driverapp.data;

import com.ralvirex.driverapp.util.UtilMethods;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Objects;

public class Passenger implements Serializable, Cloneable
{
    @SerializedName("pickupTime")
    private String pickupTime;
    @SerializedName("note")
    private String note;
    @SerializedName("name")
    private String name;
    @SerializedName("account")
    private String account;
    @SerializedName("accountCode")
    private String accountCode;
    @SerializedName("telephone")
    private String telephone;
    @SerializedName("dropOffTime")
    private String dropOffTime;
    /**
     * Gson reads this from the key "yourRef" rather than the field name, so the annotation value,
     * not the field name, must match the JSON.
     */
    @SerializedName("yourRef")
    private String yourReference;
    @SerializedName("ourRef")
    private String ourReference;
    /**
     * This caches the parsed pickupTime, and nothing but getPickupDate fills it.
     */
    private Calendar pickupDate;


    public String getYourReference()
    {
        return yourReference;
    }

    public String getOurReference()
    {
        return ourReference;
    }

    /**
     * Unlike the pickup time, the drop-off time is returned as the raw string and is never parsed.
     */
    public String getDropOffTime()
    {
        return dropOffTime;
    }

    public String getName()
    {
        return name;
    }

    public String getAccount()
    {
        return account;
    }

    public String getAccountCode()
    {
        return accountCode;
    }

    public Calendar getPickupDate()
    {
        // While parseDate returns null for a non-null pickupTime, the cache stays empty and
        // parsing is repeated on each call.
        if(pickupDate == null && pickupTime != null)
            pickupDate = UtilMethods.parseDate(pickupTime);

        return pickupDate;
    }

    public String getTelephone()
    {
        return telephone;
    }

    public String getNote()
    {
        return note;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Passenger passenger = (Passenger)o;
        return Objects.equals(pickupTime, passenger.pickupTime) && Objects.equals(note, passenger.note) && Objects.equals(name, passenger.name) && Objects.equals(account, passenger.account) && Objects.equals(accountCode, passenger.accountCode) && Objects.equals(telephone, passenger.telephone) && Objects.equals(dropOffTime, passenger.dropOffTime) && Objects.equals(yourReference, passenger.yourReference) && Objects.equals(ourReference, passenger.ourReference);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(pickupTime, note, name, account, accountCode, telephone, dropOffTime, yourReference, ourReference);
    }
}
