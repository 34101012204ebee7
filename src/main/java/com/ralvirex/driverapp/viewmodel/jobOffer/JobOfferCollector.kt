/*
 * Flow collector that accepts the job offer for each Unit the flow emits.
 */
package com.ralvirex.driverapp.viewmodel.jobOffer

import kotlinx.coroutines.flow.FlowCollector

internal class JobOfferCollector(private val model: JobOfferViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        model.acceptJobOffer()
    }
}
