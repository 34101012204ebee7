package com.ralvirex.driverapp.offers

import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.controllers.JobOfferController
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverservice.RalvirexJob
import com.ralvirex.driverservice.RalvirexStatus
import stubs.mono.DriverService

/**
 * What the job offer tests share: the app bound to the Mono stand-in (as StartServiceStage binds it),
 * and an offered job as the base sends it.
 */
object OffersTestSupport {

    /** Binds the app's ForegroundService, whose MainService is the Mono stand-in, and waits for its observer. */
    fun connect(): DriverService {
        StartHarness.startStandIns()
        StartHarness.app.bindService()
        check(StartHarness.pumpUntil { DriverService.get().observer != null }) { "driver service not connected" }
        return DriverService.get()
    }

    fun stage(type: RalvirexJob.StageType, address: String, showAddress: Boolean, vararg data: Triple<JobController.StageTag, String, Boolean>) =
        RalvirexJob.Stage().apply {
            Type = type
            Address = address
            ShowAddressBeforeAccept = showAddress
            Latitude = 186_000_000   // 51.67 degrees in milli-arc-seconds
            Longitude = -360_000
            data.forEach { (tag, value, show) ->
                Data.add(RalvirexJob.Info().apply { Tag = tag.tag; Value = value; ShowBeforeAccept = show })
            }
        }

    fun job(sequence: Byte, bookingId: Long, vararg stages: RalvirexJob.Stage) = RalvirexJob().apply {
        SequenceNumber = sequence
        BookingID = bookingId
        DispatchType = 1
        PickupDateTime = java.util.Date()
        Stages.addAll(stages)
    }

    /**
     * The base offers booking [bookingId] from 1 High St to 9 Low Rd, the driver accepts it, and the base has the
     * passenger on board ([status] adds to that status).
     */
    fun acceptedJobOnBoard(service: DriverService, bookingId: Long, status: RalvirexStatus.() -> Unit = {}) {
        service.offerJob(job(2, bookingId, stage(RalvirexJob.StageType.PICKUP, "1 High St", true),
            stage(RalvirexJob.StageType.DESTINATION, "9 Low Rd", true)), 30)
        StartHarness.pump()
        JobOfferController.acceptJob()
        service.status(RalvirexStatus().apply { Status = RalvirexStatus.StatusType.BUSY_POB; RingbackDone = true; status() })
    }
}
