/*
 * Processes the bid id list for a filter key: it parses the returned entries and stores the full
 * list in PreBookingBidController under the key. It then drops entries whose id and rowVersion
 * both match a booking the controller returns for that key. It passes only the remainder to
 * WebAPIConnection for detail fetching, returning the UUID that call gives back.
 */
package com.ralvirex.driverapp.data.responce;

import com.ralvirex.driverapp.controllers.PreBookingBidController;
import com.ralvirex.driverapp.data.PreBookingBiddingBookingIdsKey;
import com.ralvirex.driverapp.data.PreBookingBiddingResponse;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import okhttp3.Response;

public class PreBookingBiddingIdsResponse implements WebAPIConnection.ResponseMethod {

    private static final long serialVersionUID = 8026802195386234262L;

    PreBookingBiddingBookingIdsKey key;

    public PreBookingBiddingIdsResponse(PreBookingBiddingBookingIdsKey key) {
        this.key = key;
    }

    @Override
    public UUID doAfter(Response response) throws IOException {

        Gson gson = new Gson();
        PreBookingBiddingResponse[] bid = gson.fromJson(response.body().string(), PreBookingBiddingResponse[].class);

        /**
         * Retrieve ids and update PreBookingBidController
         */

        List<PreBookingBiddingResponse> folderBids = Arrays.asList(bid);
        // Arrays.asList is fixed-size, so a copy is needed before removeAll below can shrink the
        // list.
        List<PreBookingBiddingResponse> idList = new ArrayList<PreBookingBiddingResponse>(folderBids);
        PreBookingBidController.getInstance().updateIdList(key, idList);

        /**
         * get missed and updated bookings and fetch from ID
         */
        List<PreBookingBiddingResponse> newResp = new ArrayList<>();

        List<PreBookingBiddingResponse> existBookings = PreBookingBidController.getInstance().getPreBookingBiddingResponse(key);
        if (existBookings != null) {
            for (PreBookingBiddingResponse exist : existBookings) {
                for (PreBookingBiddingResponse resp : bid) {
                    // Matching needs id and rowVersion together; e.g. an existing id 7 at version
                    // 3 against a response entry 7 at version 4 is not matched, so that entry
                    // stays and is fetched again.
                    if (resp.id == exist.id && resp.rowVersion == exist.rowVersion) {
                        newResp.add(resp);
                        break;
                    }
                }
            }
        }

        // newResp holds the same objects taken from bid, so removeAll finds them even under
        // identity equality, leaving only new or changed entries.
        idList.removeAll(newResp);
        // Copies the remaining entries into an array; if nothing changed it is empty and is still
        // passed on.
        PreBookingBiddingResponse[] newBid = new PreBookingBiddingResponse[idList.size()];
        for (int i = 0; i < newBid.length; i++) {
            newBid[i] = idList.get(i);
        }

        return WebAPIConnection.getPreBookingBiddingDetails(key, newBid);
    }
}
