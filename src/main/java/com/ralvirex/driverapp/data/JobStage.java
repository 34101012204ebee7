/*
 * Represents one stage of a job, filled by Gson from the named JSON keys. It lazily derives a
 * parsed completion Calendar, a JobAddress built from the stage's location fields, and a
 * stage-type enum. These derived values are cached on the first getter call. They play no part in
 * equals or hashCode, which compare only the seven JSON-backed fields.
 */
package com.ralvirex.driverapp.data;

import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverservice.RalvirexJob;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Objects;

public class JobStage implements Serializable, Cloneable
{
    @SerializedName("type")
    private String type;
    @SerializedName("passenger")
    private Integer passenger;
    @SerializedName("address")
    private String address;
    @SerializedName("zone")
    private Short zone;
    @SerializedName("latitude")
    private Integer latitude;
    @SerializedName("longitude")
    private Integer longitude;
    @SerializedName("completedTime")
    private String completedTime;
    /**
     * These caches stay null until their getters run, and after that the same objects are returned
     * every time.
     */
    private StageType stageType;
    private JobAddress jobAddress;
    private Calendar completedDate;

    public String getAddress()
    {
        return address;
    }

    public Short getZone()
    {
        return zone;
    }

    public Calendar getCompletedDate()
    {
        // If parsing yields null, completedDate stays null, so the parse is attempted again on
        // every call while completedTime is set.
        if(completedDate == null && completedTime != null)
            completedDate = UtilMethods.parseDate(completedTime);

        return completedDate;
    }

    public JobAddress getJobAddress()
    {
        // The JobAddress is built once. Changes made through its setters persist in this cached
        // object but never reach this stage's own fields, so equals ignores them.
        if(jobAddress == null)
            jobAddress = new JobAddress(latitude, longitude, address, zone);

        return jobAddress;
    }

    public StageType getStageType()
    {
        if(stageType == null && type != null)
        {
            // The match is case-sensitive and anything other than "Pickup" or "Via" falls through.
            // For example, "pickup" or "Drop" both become DESTINATION, and only a null type
            // returns null.
            if ("Pickup".equals(type)) stageType = StageType.PICKUP;
            else if ("Via".equals(type)) stageType = StageType.VIA;
            else stageType = StageType.DESTINATION;
        }

        return stageType;
    }

    /**
     * This uses the same mapping as getStageType but targets the service enum and is recomputed on
     * each call instead of cached.
     */
    public RalvirexJob.StageType getRalvirexStageType()
    {
        if(type != null)
        {
            if ("Pickup".equals(type)) return RalvirexJob.StageType.PICKUP;
            else if ("Via".equals(type)) return RalvirexJob.StageType.VIA;
            else return RalvirexJob.StageType.DESTINATION;
        }

        return null;
    }

    public Integer getPassenger()
    {
        return passenger;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JobStage jobStage = (JobStage)o;
        return Objects.equals(type, jobStage.type) && Objects.equals(passenger, jobStage.passenger) && Objects.equals(address, jobStage.address) && Objects.equals(zone, jobStage.zone) && Objects.equals(latitude, jobStage.latitude) && Objects.equals(longitude, jobStage.longitude) && Objects.equals(completedTime, jobStage.completedTime);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(type, passenger, address, zone, latitude, longitude, completedTime);
    }

    public enum StageType
    {
        PICKUP,
        VIA,
        DESTINATION
    }
}
