package com.ralvirex.driverapp.viewmodel.jobOffer

import com.ralvirex.driverapp.controllers.JobOfferController
import com.ralvirex.driverapp.controllers.LocationController
import com.ralvirex.driverapp.controllers.UserEnquiryController
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.DirectionSubject
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import kotlinx.serialization.Serializable

/**
 * Implements the listener interfaces for job offers, user enquiries, direction, location and web
 * API commands. ChallengeProgress is nested rather than inner, so it holds no reference to this
 * view model.
 */
class JobOfferViewModel : BaseInjectionViewModel(),
    JobOfferController.Listener, UserEnquiryController.Listener, DirectionSubject.Listener,
    LocationController.Listener, WebAPIConnection.CommandListener {

    // Serializable challenge state: the challenge's name, its bookings goal,
    // its current progress and its icon identifiers.
    @Serializable
    data class ChallengeProgress  (
        var challengeName: String? = null,
        var bookingsGoal: Short? = 0,
        var currentProgress: Short? = 0,
        var iconIds: List<String> = mutableListOf<String>()
    ) {

    }

    companion object
}
