/*
 * Builds a filter request from a key, copying its pickup and drop-off zone arrays into int lists
 * and its from and to strings into the pickup time bounds.
 */
package com.ralvirex.driverapp.data.requests;

import com.ralvirex.driverapp.data.PreBookingBiddingBookingIdsKey;

import java.util.ArrayList;
import java.util.List;

public class PreBiddingIdRequest extends BaseRequest {

    public List<Integer> pickupZones;
    public List<Integer> destinationZones;
    public String pickupTimeFrom;
    public String pickupTimeTo;

    public PreBiddingIdRequest(PreBookingBiddingBookingIdsKey key) {
        Short[] pickupTmpZones = key.pickupZones;
        Short [] dropOffZones = key.dropOffZones;
        String fromDate = key.from;
        String toDate = key.to;

        // Any null or empty part of the key leaves its field null, so Gson omits that filter; a
        // key with all four parts null gives an empty JSON object.
        if (pickupTmpZones != null || dropOffZones != null || fromDate != null || toDate != null) {
            if (pickupTmpZones != null && pickupTmpZones.length > 0) {
                pickupZones = new ArrayList<>();
                // Each Short is unboxed into the loop variable, so a null element in the array
                // throws NullPointerException.
                for (short zone : pickupTmpZones) {
                    this.pickupZones.add((int)zone);
                }
            }

            if (dropOffZones != null && dropOffZones.length > 0) {
                destinationZones = new ArrayList<>();
                for (short zone : dropOffZones) {
                    this.destinationZones.add((int)zone);
                }
            }

            if (fromDate != null || toDate != null) {
                if (fromDate != null) {
                    pickupTimeFrom = fromDate;
                }
                if (toDate != null) {
                    pickupTimeTo= toDate;
                }
            }
        }
    }
}
