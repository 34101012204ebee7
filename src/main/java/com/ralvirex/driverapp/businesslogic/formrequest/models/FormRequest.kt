/*
 * Holds a form request header and the list of fields parsed after it.
 */
package com.ralvirex.driverapp.businesslogic.formrequest.models

data class FormRequest(
    val messageId: UByte,
    val versionNumber: UByte,
    val sequenceNumber: UByte
) {
    val requests: MutableList<FormRequestData> = arrayListOf()
}
