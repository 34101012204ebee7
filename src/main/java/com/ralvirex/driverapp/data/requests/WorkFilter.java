/*
 * Holds a driver's work filter: ordered capabilities plus whether bookings outside the bid radius
 * appear.
 */
package com.ralvirex.driverapp.data.requests;

import com.ralvirex.driverapp.data.CapabilitiesModel;

import java.util.ArrayList;

public class WorkFilter {
    public ArrayList<CapabilitiesModel> capabilities = new ArrayList<>();
    public boolean showBookingsOutsideBidRadius;
}
