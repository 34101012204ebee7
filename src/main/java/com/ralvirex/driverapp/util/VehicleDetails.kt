/*
 * Holds one vehicle's details as a Serializable bean, with expiry dates stored as strings and
 * turned into Calendar values when they are first read.
 */
package com.ralvirex.driverapp.util

import com.ralvirex.driverapp.data.Licence
import com.ralvirex.driverapp.data.PendingDetailUpdate
import com.ralvirex.driverapp.data.SoftProperty
import com.ralvirex.driverapp.services.WebAPIConnection
import java.io.Serializable
import java.util.Calendar

class VehicleDetails : Serializable
{
    var callSign: String = ""
    var make: String = ""
    var id: Int? = null
    var model: String = ""
    var registration: String = ""
    var plateNumber: String = ""
    var ownerDriverId: String = ""
    var comments: WebAPIConnection.Comments? = null
    var colour: String = ""
    var passengers: String = ""
    var insuranceExpiryDate: String = ""
    var motExpiryDate: String = ""
    var plateExpiryDate: String = ""
    var roadTaxExpiryDate: String = ""
    var size: Byte = 0
    var yearOfManufacture: Short = 0
    var licences: Array<Licence>? = null
    var pendingUpdates: Array<PendingDetailUpdate>? = null

    // @JvmField exposes softProperties to Java as a public field with no getter or setter.
    @JvmField
    var softProperties: Array<SoftProperty>? = null

    // the Calendar values are parsed lazily from their date strings
    var insuranceExpiry: Calendar? = null
        get() {
            // Parsing happens only while the cached value is null. A date that parses to null is
            // therefore parsed again on every read, and a value set directly is returned without
            // parsing.
            if (field == null) field = UtilMethods.parseDate(insuranceExpiryDate)
            return field
        }

    var motExpiry: Calendar? = null
        get() {
            // Changing motExpiryDate after the first non-null read does not change motExpiry,
            // because the cached Calendar is kept.
            if (field == null) field = UtilMethods.parseDate(motExpiryDate)
            return field
        }

    var plateExpiry: Calendar? = null
        get() {
            if (field == null) field = UtilMethods.parseDate(plateExpiryDate)
            return field
        }

    var roadTaxExpiry: Calendar? = null
        get() {
            if (field == null) field = UtilMethods.parseDate(roadTaxExpiryDate)
            return field
        }
}
