package com.ralvirex.driverapp.data;

import com.ralvirex.driverapp.businesslogic.gps.utils.GeoUtility;
import com.ralvirex.driverapp.util.AddressSuggestion;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverservice.RalvirexDestination;

import java.io.Serializable;

/**
 * This POJO represents a destination.
 *
 */
public class Destination implements Serializable {

    private static final long serialVersionUID = -2959063964310341655L;
    //region members
    private String street;

    private short zone;

    private double latitude;
    private double longitude;
    //endregion

    public Destination(final String street, final short zone, final double latitude, final double longitude) {
        this.street = street;
        this.zone = zone;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * This constructor uses an address suggestion to initialise the destination.
     *
     * @param addressSuggestion That will be used to initialise the destination.
     */
    public Destination(final AddressSuggestion addressSuggestion) {
        this.street = addressSuggestion.getBody();
        // The cast keeps only the low 16 bits, so zone 70000 becomes 4464.
        this.zone = (short)addressSuggestion.getZoneId();
        this.latitude = addressSuggestion.getLatitude();
        this.longitude = addressSuggestion.getLongitude();
    }

    //region getters
    public String getStreet() {
        return this.street;
    }

    public short getZone() {
        return this.zone;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }
    //endregion

    /**
     * This method builds an RalvirexDestination from this destination, looking up
     * the zone from the coordinates when it is not set.
     * @return The ralvirex destination.
     */
    public RalvirexDestination getDestination() {
        // Zone 0 means unset; the looked-up zone is stored, so this call changes the object. If
        // the lookup also gives 0, it repeats on every call.
        if (this.zone == 0) this.zone = Connection.getZoneContainingPoint(this.latitude, this.longitude);

        final RalvirexDestination dest = new RalvirexDestination();
        // Coordinates go out in milli-arc-seconds; one degree is 3,600,000 of them.
        dest.Latitude = GeoUtility.degreesToMilliArcSeconds(this.latitude);
        dest.Longitude = GeoUtility.degreesToMilliArcSeconds(this.longitude);
        dest.Street = this.street;
        dest.Zone = this.zone;
        return dest;
    }

    @Override
    public String toString() {
        return "Destination{" +
                "street='" + street + '\'' +
                ", zone=" + zone +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
