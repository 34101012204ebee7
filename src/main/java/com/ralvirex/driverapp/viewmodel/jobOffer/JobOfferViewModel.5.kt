package com.ralvirex.driverapp.viewmodel.jobOffer

import androidx.lifecycle.MutableLiveData
import com.ralvirex.driverapp.adapter.JobDetailsStagesAdapter
import com.ralvirex.driverapp.businesslogic.jobhistory.models.GhostJob
import com.ralvirex.driverapp.businesslogic.jobhistory.models.JobStage
import com.ralvirex.driverapp.businesslogic.jobhistory.models.PaymentType
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.controllers.JobOfferController
import com.ralvirex.driverapp.controllers.LocationController
import com.ralvirex.driverapp.controllers.UserEnquiryController
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.DirectionSubject
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.util.isNullIsland
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel

class JobOfferViewModel : BaseInjectionViewModel(),
    JobOfferController.Listener,
    UserEnquiryController.Listener,
    DirectionSubject.Listener,
    LocationController.Listener,
    WebAPIConnection.CommandListener {

    private lateinit var jobModel: JobModel
    val jobStages: MutableLiveData<List<JobDetailsStagesAdapter.JobDetailStagesUI>> = MutableLiveData()

    /**
     * Set up the passengers and jobs
     */
    private fun setupJobData() {
        // Follow-on bookings read from UserEnquiryController.job; all other offers read from
        // JobController.
        if (isFollowOnBooking()) {
            // Without a follow-on job nothing else is set up
            UserEnquiryController.job?.let { job ->
                val pickUpStage =
                    job.stagesNotNull.find { it.stageType === JobStage.StageType.PICKUP }
                // The first PICKUP stage and the last DESTINATION stage are taken, so with several
                // of each the extra ones are treated as vias.
                val dropOffStage = job.stagesNotNull.findLast { it.stageType === JobStage.StageType.DESTINATION }

                jobModel.bookingId = job.bookingID
                // A null-island point (0,0) counts as no location, so the map gets null instead of
                // a marker at 0,0.
                UtilMethods.toLatLng(pickUpStage?.jobAddress).isNullIsland().let {
                    jobModel.pickUpLatLng = if (it) null else UtilMethods.toLatLng(pickUpStage?.jobAddress)
                }

                UtilMethods.toLatLng(dropOffStage?.jobAddress).isNullIsland().let {
                    jobModel.dropOffLatLng = if (it) null else UtilMethods.toLatLng(dropOffStage?.jobAddress)
                }

                jobModel.pickUpAddress = UserEnquiryController.getStageAddress(pickUpStage)
                jobModel.dropOffAddress = UserEnquiryController.getStageAddress(dropOffStage)
                // Unlike the other branch, route points here are not gated on
                // ShowAddressBeforeAccept; they always mirror the map points.
                jobModel.pickUpRouteLatLng = jobModel.pickUpLatLng
                jobModel.dropOffRouteLatLng = jobModel.dropOffLatLng
                jobModel.viasLatLngs = job.stagesNotNull.filter {
                    it != pickUpStage && it != dropOffStage
                }.mapNotNull {
                    UtilMethods.toLatLng(it.jobAddress).takeUnless { it.isNullIsland() }
                }.toMutableList()
                // This assigns the same list object, so changing one list also changes the other.
                jobModel.viasRouteLatLngs = jobModel.viasLatLngs
                jobModel.viaAddressList = job.stagesNotNull.filter {
                    it != pickUpStage && it != dropOffStage
                }.mapNotNull {
                    // Vias with a null or empty address are dropped, so hasVia depends on
                    // addresses rather than on coordinates.
                    it.jobAddress.address.takeIf { !it.isNullOrEmpty() }
                }.toMutableList()
                jobModel.hasVia = jobModel.viaAddressList.isNotEmpty()

                jobModel.details.addAll(buildJobStage(job))
                jobModel.details.addAll(buildJobPassengers(job.passengersNotNull))

                jobModel.passengers = job.passengerCount?.toString()
                jobModel.luggage = job.luggage?.toString()
                jobModel.showCashJob = job.paymentType == PaymentType.CASH
                jobModel.showCardJob = job.paymentType == PaymentType.PREPAY
                jobModel.showAccountJob = job.paymentType == PaymentType.ACCOUNT
                jobModel.flightNumber = job.flightNumber
                // A loyalty prepay job is shown as Reward even though its raw paymentType still
                // sets the flags above.
                jobModel.paymentType = when {
                    job.isLoyaltyPrePay() -> JobController.PaymentType.Reward
                    else -> JobController.PaymentType[job.paymentType]
                }
                jobModel.passengerHighlyRated = job.isPassengerReliability

                challengeUI(job)
            } ?: return
        } else {
            val pickUpStage = JobController.getFirstStage()
            val dropOffStage = JobController.getFinalStage()
            val job = JobController.getJob()

            jobModel.bookingId = job?.BookingID
            jobModel.pickUpLatLng = UtilMethods.toLatLng(pickUpStage).takeUnless { it.isNullIsland() }
            // The pickup point is always on the map, but it feeds the route only if its address
            // may be shown before accepting.
            jobModel.pickUpRouteLatLng = if (pickUpStage?.ShowAddressBeforeAccept == true) jobModel.pickUpLatLng else null
            // The drop-off stays hidden (null) unless its address may be shown before accepting.
            jobModel.dropOffLatLng =
                if (dropOffStage?.ShowAddressBeforeAccept == true) UtilMethods.toLatLng(dropOffStage)
                    .takeUnless { it.isNullIsland() } else null
            jobModel.dropOffRouteLatLng = jobModel.dropOffLatLng
            jobModel.pickUpAddress = pickUpStage?.let { JobOfferController.getStageAddress(it).second }
            jobModel.dropOffAddress = dropOffStage?.let { JobOfferController.getStageAddress(it).second }
            jobModel.viasLatLngs = JobController.getJobStages()?.filter {
                it != pickUpStage && it != dropOffStage
            }?.map {
                UtilMethods.toLatLng(it).takeUnless { it.isNullIsland() }
            }?.mapNotNull {
                it
            }?.toMutableList() ?: arrayListOf()
            // Only vias that may be shown before accepting go into the route, so this list can be
            // shorter than viasLatLngs.
            jobModel.viasRouteLatLngs = JobController.getJobStages()?.filter {
                it != pickUpStage && it != dropOffStage && it.ShowAddressBeforeAccept
            }?.map {
                UtilMethods.toLatLng(it).takeUnless { it.isNullIsland() }
            }?.mapNotNull {
                it
            }?.toMutableList() ?: arrayListOf()
            jobModel.viaAddressList = JobController.getJobStages()?.filter {
                it != pickUpStage && it != dropOffStage
            }?.mapNotNull {
                JobOfferController.getStageAddress(it).second
            }?.toMutableList() ?: arrayListOf()
            jobModel.hasVia = jobModel.viaAddressList.isNotEmpty()

            val stageDetailsItems = buildRalvirexJobStage()
            // Stage items go into both lists; in details they come before the passenger items.
            jobModel.stageOnlyDetails.addAll(stageDetailsItems)
            jobModel.details.addAll(stageDetailsItems)
            jobModel.details.addAll(buildRalvirexJobPassengers(JobController.getJob()))
            // Passengers, luggage and flight number are null unless the item is flagged to show
            // before accepting and is non-empty.
            jobModel.passengers = JobController.getStageItem(pickUpStage, JobController.StageTag.NUMBER_OF_PASSENGERS)
                ?.takeIf { it.isShowBeforeAccept && it.value.isNotEmpty() }?.value
            jobModel.luggage = JobController.getStageItem(pickUpStage, JobController.StageTag.LUGGAGE)
                ?.takeIf { it.isShowBeforeAccept && it.value.isNotEmpty() }?.value
            // Each payment flag is true only when the item exists and is flagged to show before
            // accepting; its value is not checked.
            jobModel.showCashJob = JobController.getJobItem(JobController.StageTag.IS_CASH_JOB)
                ?.takeIf { it.isShowBeforeAccept }?.value != null
            jobModel.showCardJob = JobController.getJobItem(JobController.StageTag.IS_CARD_JOB)
                ?.takeIf { it.isShowBeforeAccept }?.value != null
            jobModel.showAccountJob = JobController.getJobItem(JobController.StageTag.IS_CUSTOMER_ACCOUNT_JOB)
                ?.takeIf { it.isShowBeforeAccept }?.value != null
            jobModel.paymentType = JobController.getPaymentType()
            jobModel.passengerHighlyRated = JobController.isPassengerHighlyRated()
            jobModel.flightNumber = JobController.getStageItem(pickUpStage, JobController.StageTag.FLIGHT_NUMBER)
                ?.takeIf { it.isShowBeforeAccept && it.value.isNotEmpty() }?.value
            jobModel.dispatchSource =
                GhostJob.DispatchSource.fromShort(JobController.getJob()?.dispatchSource?.toShort())

            challengeUI(JobController.getJob())
        }
        setUpRejectData()
        setUpInventiveData()
        setupSuperJob()
    }
}
