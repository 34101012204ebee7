/*
 * Carries a document id and an accepted flag, serialized as AutoID and Accepted.
 */
package com.ralvirex.driverapp.data.requests;

import com.google.gson.annotations.SerializedName;

public class DriverDocumentActionRequest extends BaseRequest {
    @SerializedName("AutoID")
    public int id = 0;
    @SerializedName("Accepted")
    public boolean accepted;
}
