/*
 * Enquiry answers, each with the single byte it puts in a reply.
 */
package com.ralvirex.driverapp.businesslogic.userenquiry.models

enum class EnquiryResponse(val value: Byte) {
    YES(0x01),
    N0(0x02),
    TIMEOUT(0x03)
}
