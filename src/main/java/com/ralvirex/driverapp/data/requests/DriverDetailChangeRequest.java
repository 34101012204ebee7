/*
 * Turns an array of driver detail changes into Update entries in the constructor, mapping each
 * change type to a server field path and carrying the new value across unchanged.
 */
package com.ralvirex.driverapp.data.requests;

import com.ralvirex.driverapp.data.DriverDetailChange;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DriverDetailChangeRequest extends BaseLicenceAndDetailRequest {
    @SerializedName("pendingUpdates")
    public List<Update> pendingUpdates = new ArrayList<>();

    /**
     * changes must not be null, since the for-each loop would throw; an empty array yields an
     * empty pendingUpdates list.
     */
    public DriverDetailChangeRequest(DriverDetailChange[] changes) {
        this.addPendingUpdates(changes);
    }

    private void addPendingUpdates(DriverDetailChange[] changes){

        for (DriverDetailChange change : changes) {

            String dbField;
            // A type without a case falls to default and is still added with an empty field name
            // rather than failing; e.g. ADDRESS_TOWN becomes PostalAddress.Town.
            switch(change.getType()){
                case FIRST_NAME: dbField = "Forename";break;
                case SECOND_NAME: dbField = "Surname";break;
                case EMAIL: dbField = "EmailAddresses";break;
                case MOBILE: dbField = "Mobile";break;
                case ADDRESS_LINE_1: dbField = "PostalAddress.AddressLine1";break;
                case ADDRESS_LINE_2: dbField = "PostalAddress.AddressLine2";break;
                case ADDRESS_TOWN: dbField = "PostalAddress.Town";break;
                case ADDRESS_REGION: dbField = "PostalAddress.Region";break;
                case ADDRESS_POSTCODE: dbField = "PostalAddress.Postcode";break;
                case DATE_OF_BIRTH: dbField = "DateOfBirth";break;
                default: dbField = "";break;
            }

            // Only newValue and updatedField are set, so docTypeId and attachmentId stay null and
            // Gson omits them.
            Update update = new Update();
            update.newValue = change.getValue();
            update.updatedField = dbField;
            pendingUpdates.add(update);
        }
    }
}
