/*
 * Groups two SoftProperty lists, license type strings and a warning-day count that defaults to 0.
 */
package com.ralvirex.driverapp.data.responce

import com.ralvirex.driverapp.data.SoftProperty

data class GetLicensesResponse(
    var editableProperties: List<SoftProperty>,
    var licenseNames: List<SoftProperty>,
    var licenseTypes: List<String>,
    var licenseExpiryWarningDays: Short = 0)
