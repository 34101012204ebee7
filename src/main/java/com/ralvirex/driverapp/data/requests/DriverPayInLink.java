/*
 * Request body carrying a single integer amount, serialized under amount.
 */
package com.ralvirex.driverapp.data.requests;

import com.google.gson.annotations.SerializedName;

public class DriverPayInLink extends BaseRequest {

    @SerializedName("amount")
    public int amount = 0;
}
