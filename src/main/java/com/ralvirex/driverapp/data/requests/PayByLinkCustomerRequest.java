/*
 * Request body carrying one long id, which Gson writes under the key bookingID.
 */
package com.ralvirex.driverapp.data.requests;

import com.google.gson.annotations.SerializedName;

public class PayByLinkCustomerRequest extends BaseRequest {

    /**
     * Id of booking
     **/
    @SerializedName("bookingID")
    public long id = 0;
}
