package com.ralvirex.driverapp.data.responce

/**
 * The reply to a bid on an active booking: how the bid went. bookingId is the booking bid on,
 * set by the response handler, not read from the reply.
 */
class BidForActiveBookingResponse {
    var bookingId: Long = 0
    var result: Result? = null
}
