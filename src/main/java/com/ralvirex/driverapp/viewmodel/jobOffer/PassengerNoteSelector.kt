/*
 * Function object that returns a passenger's note, which may be null.
 */
package com.ralvirex.driverapp.viewmodel.jobOffer

import com.ralvirex.driverapp.businesslogic.jobhistory.models.Passenger

internal object PassengerNoteSelector : (Passenger) -> String? {
    override fun invoke(passenger: Passenger) = passenger.note
}
