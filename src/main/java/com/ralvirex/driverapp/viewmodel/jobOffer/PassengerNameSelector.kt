/*
 * Function object that returns a passenger's name, which may be null.
 */
package com.ralvirex.driverapp.viewmodel.jobOffer

import com.ralvirex.driverapp.businesslogic.jobhistory.models.Passenger

internal object PassengerNameSelector : (Passenger) -> String? {
    override fun invoke(passenger: Passenger) = passenger.name
}
