/*
 * Holds a job location as integer coordinates, address text and a zone. The primitive getters turn
 * missing values into 0, and getZoneOrNull lets callers tell a missing zone from zone 0. equals
 * and hashCode compare the raw boxed fields, so a null latitude differs from a latitude of 0 even
 * though getLatitude returns 0 for both.
 */
package com.ralvirex.driverapp.data;

import java.io.Serializable;
import java.util.Objects;

public class JobAddress implements Serializable
{
    private Integer latitude;
    private Integer longitude;
    private String address;
    private Short zone;

    public JobAddress(Integer latitude, Integer longitude, String address, Short zone)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.zone = zone;
    }

    /**
     * A missing latitude reads as 0, so this getter alone cannot tell unset from zero.
     */
    public int getLatitude()
    {
        if(latitude == null)
            return 0;
        return latitude;
    }

    public void setLatitude(Integer latitude)
    {
        this.latitude = latitude;
    }

    public int getLongitude()
    {
        if(longitude == null)
            return 0;
        return longitude;
    }

    public void setLongitude(Integer longitude)
    {
        this.longitude = longitude;
    }

    public String getAddress()
    {
        return address;
    }

    /**
     * Returns a String type address, that has a new line after breaking points
     *
     * @return address
     */
    public String getMultiLineAddress()
    {
        if(address == null)
            return null;

        // Only comma-plus-space is split. For example, "1 High St, Town, AB1 2CD" becomes "1 High
        // St,\nTown,\nAB1 2CD", and a comma with no following space is left unchanged.
        return address.replaceAll(", ", ",\n");
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public short getZone()
    {
        if(zone == null)
            return 0;
        return zone;
    }

    public Short getZoneOrNull()
    {
        return zone;
    }

    public void setZone(Short zone)
    {
        this.zone = zone;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JobAddress that = (JobAddress)o;
        // The comparison uses the boxed fields rather than the getters, so null and 0 count as
        // different values.
        return Objects.equals(latitude, that.latitude) && Objects.equals(longitude, that.longitude) && Objects.equals(address, that.address) && Objects.equals(zone, that.zone);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(latitude, longitude, address, zone);
    }
}
