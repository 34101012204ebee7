/*
 * Copies pending vehicle licence updates into Update entries field for field, without the field
 * renaming the driver licence request applies.
 */
package com.ralvirex.driverapp.data.requests;

import com.ralvirex.driverapp.data.PendingDetailUpdate;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class VehicleLicenceUpdateRequest extends BaseLicenceAndDetailRequest {
    @SerializedName("pendingUpdates")
    public List<Update> pendingUpdates = new ArrayList<>();

    public VehicleLicenceUpdateRequest(PendingDetailUpdate[] updates) {
        this.addPendingUpdates(updates);
    }

    private void addPendingUpdates(PendingDetailUpdate[] updates){

        for (PendingDetailUpdate update : updates) {
            Update pendingUpdate = new Update();
            // A document type of 0 or null is sent as null, which Gson's default settings omit
            // from the JSON.
            if (update.getDocumentTypeId() != null && update.getDocumentTypeId() != 0) {
                pendingUpdate.docTypeId = update.getDocumentTypeId();
            } else {
                pendingUpdate.docTypeId = null;
            }
            pendingUpdate.newValue = update.getNewValue();
            pendingUpdate.updatedField = update.getUpdatedField();
            pendingUpdate.attachmentId = update.getAttachmentId();
            pendingUpdates.add(pendingUpdate);
        }
    }
}
