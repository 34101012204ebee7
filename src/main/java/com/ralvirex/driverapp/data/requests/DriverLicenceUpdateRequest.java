/*
 * Copies pending licence updates into Update entries, renaming a few incoming field names and
 * passing the rest unchanged. A missing or zero document type is sent as absent, and the
 * attachment id is copied as given.
 */
package com.ralvirex.driverapp.data.requests;

import com.ralvirex.driverapp.data.PendingDetailUpdate;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DriverLicenceUpdateRequest extends BaseLicenceAndDetailRequest {
    @SerializedName("pendingUpdates")
    public List<Update> pendingUpdates = new ArrayList<>();

    public DriverLicenceUpdateRequest(PendingDetailUpdate[] updates) {
        this.addPendingUpdates(updates);
    }

    private void addPendingUpdates(PendingDetailUpdate[] updates){

        for (PendingDetailUpdate update : updates) {

            String dbField;
            // Three exact names are renamed; any other name containing DriversLicense has every
            // occurrence replaced, e.g. DriversLicenseExpiryDate becomes DriverLicenceExpiryDate.
            // A null field name throws at the first equals call.
            if(update.getUpdatedField().equals("CPCCardExpiryDate")) {
                dbField = "CPCExpiryDate";
            } else if(update.getUpdatedField().equals("DBSCertificateExpiryDate")) {
                dbField = "DBSExpiryDate";
            } else if(update.getUpdatedField().equals("DigitalTachographCardExpiryDate")) {
                dbField = "DigitalTachographExpiryDate";
            } else if(update.getUpdatedField().contains("DriversLicense")) {
                dbField = update.getUpdatedField().replace("DriversLicense", "DriverLicence");
            } else {
                dbField = update.getUpdatedField();
            }

            Update pendingUpdate = new Update();
            pendingUpdate.newValue = update.getNewValue();
            pendingUpdate.updatedField = dbField;
            // Zero is treated like null, so Gson leaves documentTypeId out of the JSON; e.g. 0
            // gives no field, 5 gives 5.
            if (update.getDocumentTypeId() != null && update.getDocumentTypeId() != 0) {
                pendingUpdate.docTypeId = update.getDocumentTypeId();
            } else {
                pendingUpdate.docTypeId = null;
            }
            pendingUpdate.attachmentId = update.getAttachmentId();
            pendingUpdates.add(pendingUpdate);
        }
    }
}
