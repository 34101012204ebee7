/*
 * Holds a booking's id, row version and flag byte, all defaulting to zero.
 */
package com.ralvirex.driverapp.businesslogic.bids.models

data class ActiveBidBooking(var id: Long = 0, var rowVersion: Int = 0, var flags: Byte = 0)
