/*
 * Sends fare details through `Connection.sendFare` and returns its result.
 */
package com.ralvirex.driverapp.commands

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.util.Connection

class SendFare(
    private val fare: Int,
    private val distanceTenths: Int,
    private val waitingTimeMinutes: Int,
    private val extras: Int,
    private val gratuity: Int,
    private val docket: Int
) : BaseCommand(R.string.send_fare) {
    override fun execute(): Boolean {
        // The argument order differs from the constructor's order: `docket` comes before `extras`
        // and `gratuity`.
        return Connection.sendFare(fare, distanceTenths, waitingTimeMinutes, docket, extras, gratuity)
    }
}
