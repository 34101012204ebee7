/*
 * Carries a payment link string and a phone number string for an SMS send request.
 */
package com.ralvirex.driverapp.data.requests;

import com.google.gson.annotations.SerializedName;

public class SendSmsLink extends BaseRequest {

    @SerializedName("paymentLink")
    public String link;

    @SerializedName("phoneNumber")
    public String number;
}
