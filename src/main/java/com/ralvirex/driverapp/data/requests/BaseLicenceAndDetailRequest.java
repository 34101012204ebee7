/*
 * Holds the shared Update record that the licence and detail change requests fill in and send
 * under pendingUpdates, one entry per changed field.
 */
package com.ralvirex.driverapp.data.requests;

import com.google.gson.annotations.SerializedName;

// Abstract parent implementation common to vehicle and driver detail request
abstract class BaseLicenceAndDetailRequest extends BaseRequest {

    protected static class Update {
        @SerializedName("newValue")
        public String newValue;

        @SerializedName("documentTypeId")
        public Integer docTypeId = null;
        @SerializedName("updatedField")
        public String updatedField;
        @SerializedName("attachmentId")
        public Integer attachmentId;
    }
}
