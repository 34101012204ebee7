/*
 * Function object that returns a passenger's drop-off time, which may be null.
 */
package com.ralvirex.driverapp.viewmodel.jobOffer

import com.ralvirex.driverapp.businesslogic.jobhistory.models.Passenger

internal object PassengerDropOffTimeSelector : (Passenger) -> String? {
    override fun invoke(passenger: Passenger) = passenger.dropOffTime
}
