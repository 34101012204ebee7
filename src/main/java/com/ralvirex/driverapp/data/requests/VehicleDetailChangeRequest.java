/*
 * Turns vehicle detail changes into Update entries in the constructor, mapping each change type to
 * a server field name, e.g. YEAR to YearOfManufacture.
 */
package com.ralvirex.driverapp.data.requests;

import com.ralvirex.driverapp.data.VehicleDetailChange;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class VehicleDetailChangeRequest extends BaseLicenceAndDetailRequest {
    @SerializedName("pendingUpdates")
    public List<Update> pendingUpdates = new ArrayList<>();

    public VehicleDetailChangeRequest(VehicleDetailChange[] changes) {
        this.addPendingUpdates(changes);
    }

    private void addPendingUpdates(VehicleDetailChange[] changes){

        for (VehicleDetailChange change : changes) {

            String dbField;
            // Types without a case fall to default and get an empty field name; the entry is still
            // added.
            switch(change.getType()){
                case MAKE: dbField = "Make";break;
                case MODEL: dbField = "Model";break;
                case REG: dbField = "Registration";break;
                case SIZE: dbField = "Size";break;
                case COLOUR: dbField = "Colour";break;
                case YEAR: dbField = "YearOfManufacture";break;
                default: dbField = "";break;
            }

            // Only newValue and updatedField are set; the other Update fields stay null and Gson
            // omits them.
            Update update = new Update();
            update.newValue = change.getValue();
            update.updatedField = dbField;
            pendingUpdates.add(update);
        }
    }
}
