/*
 * A command that answers a user enquiry by its sequence number; execute gives Connection the
 * chosen answer's byte code and returns its result.
 */
package com.ralvirex.driverapp.commands

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.util.Connection

class SendEnquiryResponse(private val sequenceNumber: Int, private val response: EnquiryResponse) : BaseCommand(R.string.enquiry_response) {
    /**
     * The byte values are fixed: YES sends 1, N0 sends 2, and TIMEOUT sends 3.
     */
    enum class EnquiryResponse(val value: Byte) {
        YES(1),
        N0(2),
        TIMEOUT(3)
    }
    override fun execute(): Boolean {
        return Connection.sendUserEnquiryResponse(sequenceNumber, response.value)
    }
}
