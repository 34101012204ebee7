package com.ralvirex.driverapp.data;

import java.io.Serializable;
import java.util.Calendar;

/**
 * The flight a job's pickup waits for: its number and latest stats, where the pickup is and when,
 * so the flight's arrival can be set against the pickup time and place.
 */
public class FlightData implements Serializable {
    private String flightNumber;
    private FlightStats flightStats;
    private double latitude;
    private double longitude;
    private Calendar pickupTime;

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public FlightStats getFlightStats() {
        return flightStats;
    }

    public void setFlightStats(FlightStats flightStats) {
        this.flightStats = flightStats;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Calendar getPickupTime() {
        return pickupTime;
    }

    public void setPickupTime(Calendar pickupTime) {
        this.pickupTime = pickupTime;
    }
}
