/*
 * Holds an expiry integer and a url string read from the response JSON.
 */
package com.ralvirex.driverapp.data.responce;

import com.google.gson.annotations.SerializedName;

public class PayByLinkCustomerResponse {

    @SerializedName("expiry")
    public int expiry = 0;
    @SerializedName("url")
    public String url;
}
