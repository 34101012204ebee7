/*
 * Mutable enquiry data holder. Every field has a default, so an instance can start empty and be
 * filled in later.
 */
package com.ralvirex.driverapp.businesslogic.udp.models

data class EnquiryMessage (
    var sequenceNumber: Int = 0,
    var timeout: Int = 0,
    var enquiryType: Byte = 0,
    var title: String? = null,
    var text: String? = null)
