/*
 * Function object that returns a passenger's telephone number, which may be null.
 */
package com.ralvirex.driverapp.viewmodel.jobOffer

import com.ralvirex.driverapp.businesslogic.jobhistory.models.Passenger

internal object PassengerTelephoneSelector : (Passenger) -> String? {
    override fun invoke(passenger: Passenger) = passenger.telephone
}
