package com.ralvirex.driverapp.data

/**
 * One editable ("soft") property of the driver or vehicle record, or one licence name, as the
 * licences lookup returns it. Gson fills the fields by name.
 */
class SoftProperty {
    var propertyName: String? = null
    var currentValue: String? = null
    var translatedName: String? = null
    var docTypeId: Int? = null
    var isActionRequired: Boolean = false
    var licenseWarningDays: Int = 0
    var isAttachmentRequired: Boolean = false

    fun requiresAttachment(): Boolean = isAttachmentRequired
}
