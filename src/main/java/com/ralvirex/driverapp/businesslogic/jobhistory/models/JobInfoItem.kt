/*
 * Describes one serializable job-info line: its text, whether it shows before acceptance, and a
 * JobInfoField tag. Derived flags classify the tag as an address or payment type and decide
 * whether the line is worth keeping, and a companion check groups passenger-detail fields.
 */
package com.ralvirex.driverapp.businesslogic.jobhistory.models

import com.ralvirex.driverapp.businesslogic.jobhistory.models.GhostJob.JobInfoField
import kotlinx.serialization.Serializable

@Serializable
class JobInfoItem(var text: String = "", val showBeforeAccept: Boolean = false,
    val fieldId: JobInfoField = JobInfoField.Unknown
) {
    // Computed on each access so they are not serialized and follow changes to text
    val isAddress: Boolean
        get() = fieldId == JobInfoField.Pickup ||
            fieldId == JobInfoField.Via ||
            fieldId == JobInfoField.AndVia ||
            fieldId == JobInfoField.Destination ||
            fieldId == JobInfoField.PickupWithCoordinates ||
            fieldId == JobInfoField.ViaWithCoordinates ||
            fieldId == JobInfoField.DestinationWithCoordinates


    val isPaymentType: Boolean
        get() = fieldId == JobInfoField.CashJob ||
            fieldId == JobInfoField.AccountJob ||
            fieldId == JobInfoField.CardJob

    /**
     * Payment-type and SignatureMode items count as needed even with empty text; any other item
     * only when its text is non-empty, so an empty Note is not needed.
     */
    val isNeeded: Boolean
        get() = isPaymentType || fieldId == JobInfoField.SignatureMode || text.isNotEmpty()

    companion object {
        // Payment fields count here as passenger details as well as payment types, while address
        // fields never do.
        fun isPassengerDetail(item: JobInfoItem): Boolean {
            return item.fieldId == JobInfoField.Time ||
                    item.fieldId == JobInfoField.CashJob ||
                    item.fieldId == JobInfoField.CardJob ||
                    item.fieldId == JobInfoField.AccountJob ||
                    item.fieldId == JobInfoField.Note ||
                    item.fieldId == JobInfoField.CustomerPhone ||
                    item.fieldId == JobInfoField.YourReference ||
                    item.fieldId == JobInfoField.CustomerName ||
                    item.fieldId == JobInfoField.DropOffTime ||
                    item.fieldId == JobInfoField.OurReference
        }
    }

}
