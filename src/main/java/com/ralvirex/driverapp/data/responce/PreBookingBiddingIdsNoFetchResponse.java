/*
 * Parses the response body into an array of bid entries and returns it directly, without the
 * controller update and detail fetch that PreBookingBiddingIdsResponse performs.
 */
package com.ralvirex.driverapp.data.responce;

import com.ralvirex.driverapp.data.PreBookingBiddingResponse;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Response;

public class PreBookingBiddingIdsNoFetchResponse implements WebAPIConnection.ResponseMethod {

    @Override
    public PreBookingBiddingResponse[] doAfter(Response response) throws IOException {

        Gson gson = new Gson();
        // An empty body yields null rather than an empty array.
        return gson.fromJson(response.body().string(), PreBookingBiddingResponse[].class);
    }
}
