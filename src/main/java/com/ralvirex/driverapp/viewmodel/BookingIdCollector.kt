/*
 * Each emission passes the model's booking id and override-dialog flag to onBid, and does nothing
 * while bookingId is null.
 */
package com.ralvirex.driverapp.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class BookingIdCollector<T>(private val model: BidDetailsViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        model.bookingId?.let { model.onBid(it, model.showingOverrideDialog) }
    }
}
