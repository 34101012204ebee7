/*
 * Collects the ids of prebooking bid entries into a list for a detail request, alongside a
 * constant Fields value that is always sent.
 */
package com.ralvirex.driverapp.data.requests;

import com.ralvirex.driverapp.data.PreBookingBiddingResponse;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PreBiddingDetailRequest extends BaseRequest {

    @SerializedName("Fields")
    public final Integer fields = 0xFFFFFF;

    public List<Long> bookingIDs;

    public PreBiddingDetailRequest(PreBookingBiddingResponse[] bookingIDs) {
        for (PreBookingBiddingResponse bid : bookingIDs) {
            // The list is created lazily inside the loop, so an empty input array leaves
            // bookingIDs null and Gson omits it.
            if (this.bookingIDs == null) {
                this.bookingIDs = new ArrayList<>();
            }
            this.bookingIDs.add(bid.id);
        }
    }
}
