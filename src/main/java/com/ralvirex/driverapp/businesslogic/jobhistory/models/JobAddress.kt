/*
 * Holds a job's nullable address, zone and integer coordinates, with getters substituting zero or
 * an empty string for null.
 */
package com.ralvirex.driverapp.businesslogic.jobhistory.models

// Model for History Log Job
data class JobAddress(
    var address: String?,
    var zone: Short?,
    var latitude: Int?,
    var longitude: Int?
) {
    fun getMultiLineAddress(): String? {
        // "1 High St, Town" becomes two lines; a null address stays null.
        return address?.replace(", ", ",\n")
    }

    fun getZoneNotNull(): Short {
        return zone ?: 0
    }

    fun getAddressNotNull(): String {
        return address ?: ""
    }

    fun getLatitudeNotNull(): Int {
        return latitude ?: 0
    }

    fun getLongitudeNotNull(): Int {
        return longitude ?: 0
    }
}
