/*
 * Function object that returns a passenger's ourReference value, which may be null.
 */
package com.ralvirex.driverapp.viewmodel.jobOffer

import com.ralvirex.driverapp.businesslogic.jobhistory.models.Passenger

internal object PassengerOurReferenceSelector : (Passenger) -> String? {
    override fun invoke(passenger: Passenger) = passenger.ourReference
}
