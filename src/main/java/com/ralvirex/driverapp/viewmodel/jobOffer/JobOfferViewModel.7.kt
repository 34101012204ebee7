package com.ralvirex.driverapp.viewmodel.jobOffer

import android.location.Location
import androidx.lifecycle.MutableLiveData
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.controllers.JobOfferController
import com.ralvirex.driverapp.controllers.LocationController
import com.ralvirex.driverapp.controllers.UserEnquiryController
import com.ralvirex.driverapp.data.FlightData
import com.ralvirex.driverapp.data.FlightStats
import com.ralvirex.driverapp.data.Route
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.DirectionSubject
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import com.ralvirex.driverapp.util.Timer
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.util.isNullIsland
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider
import com.google.android.gms.maps.model.LatLng
import java.util.Calendar
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class JobOfferViewModel : BaseInjectionViewModel(), JobOfferController.Listener,
    UserEnquiryController.Listener, DirectionSubject.Listener, LocationController.Listener,
    WebAPIConnection.CommandListener {


    lateinit var jobModel: JobModel

    private var isMapLoaded: Boolean = false

    val setEtaHolderVisible = MutableLiveData<Triple<Boolean, Boolean, Boolean>>()
    val setEtaLabelVisible = MutableLiveData<Boolean>()
    val setEtaLabelText = MutableLiveData<String>()
    val distanceTotal = MutableLiveData<String>()
    val distanceTotalVisible = MutableLiveData<Boolean>()

    var mapLocation = MutableLiveData<Pair<List<LatLng>, Boolean>>()

    private var routeOnMap = MutableLiveData<Pair<Route, Boolean>>()

    val pickUpDistance = MutableLiveData<String>()
    val pickUpDuration = MutableLiveData<String>()
    val dropOffDistance = MutableLiveData<String>()
    val dropOffDuration = MutableLiveData<String>()
    var prevLocation: Location? = null

    private val flightDataLiveData = MutableLiveData<Pair<FlightStats.FlightContent?, String>>()

    private val jobAcceptedViaVoiceCommand = SingleObserverConsumableLiveData<Boolean>()
    private val jobRejectedViaVoiceCommand = SingleObserverConsumableLiveData<Boolean>()
    private var voiceCommandTimeOut: TimerTask? = null
    private val jobVoiceTimerTick = MutableLiveData<Pair<Int, Int>>()

    override fun result(tag: String, routeResult: Route?) {
        // A null route leaves every displayed value unchanged.
        if (routeResult == null) return

        if (tag == "JobOfferViewModel_Map") {
            // A follow-on booking starts from the final stage of the current job instead of the
            // vehicle's own position.
            val latLngList = if (isFollowOnBooking()) {
                listOfNotNull(
                    UtilMethods.toLatLng(JobController.getFinalStage()), jobModel.pickUpRouteLatLng,
                    jobModel.dropOffRouteLatLng,
                    *jobModel.viasRouteLatLngs.toTypedArray(),
                    *routeResult.points.toTypedArray()
                )
            } else {
                listOfNotNull(
                    UtilMethods.toLatLng(LocationController.prevLocation),
                    UtilMethods.toLatLng(LocationController.location), jobModel.pickUpRouteLatLng,
                    jobModel.dropOffRouteLatLng,
                    *jobModel.viasRouteLatLngs.toTypedArray(),
                    *routeResult.points.toTypedArray()
                )
            }

            mapLocation.postValue(
                Pair(
                    latLngList.filterNot { it.isNullIsland() }.toMutableList(),
                    isMapLoaded
                )
            )
            routeOnMap.postValue(Pair(routeResult, isMapLoaded))

            updateVehicleMarker()
        } else if (tag == "JobOfferViewModel_Eta_Pickup" || tag == "JobOfferViewModel_Eta_Drop_Off" || tag == "JobOfferViewModel_Eta_Full") {
            val showTime = driverSettings.showPickupDuration()
            val showDistance = driverSettings.showPickupDistance()
            val showViews = showTime || showDistance

            when (tag) {
                "JobOfferViewModel_Eta_Pickup" -> {
                    // The second slot is the pickup holder and the third is the drop-off holder.
                    // The first is only turned on by a full route.
                    setEtaHolderVisible.postValue(Triple(false, showViews, false))

                }
                "JobOfferViewModel_Eta_Drop_Off" -> {
                    setEtaHolderVisible.postValue(Triple(false, false, showViews))
                }
                "JobOfferViewModel_Eta_Full" -> {
                    setEtaHolderVisible.postValue(Triple(showViews, showViews, showViews))
                }
            }
            if (tag == "JobOfferViewModel_Eta_Full") {
                setEtaLabelVisible.postValue(showTime)
                // toMinutes truncates in the same way, so 179 s shows as 2 mins.
                setEtaLabelText.postValue(context.getString(R.string.format_time_mins, TimeUnit.SECONDS.toMinutes(routeResult.duration)))
                distanceTotalVisible.postValue(showDistance)
                distanceTotal.postValue(
                    "(" + UtilMethods.formatDistance(
                        routeResult.distance,
                        LocaleConfig.useMiles,
                        context
                    ) + ")"
                )
            }
            var pickUpTimeDistanceStrFull = ""

            if (tag == "JobOfferViewModel_Eta_Pickup" || tag == "JobOfferViewModel_Eta_Full") {
                // Assumes the route has at least two legs, with the pickup leg at index 1. A
                // shorter route throws IndexOutOfBoundsException here.
                val pickupLeg = routeResult.legs[1]
                val fDistance = pickupLeg.distance
                val fDuration = pickupLeg.duration
                val formatDistance = if (showDistance) {
                    UtilMethods.formatDistance(
                        fDistance.toLong(),
                        LocaleConfig.useMiles,
                        context
                    )
                } else ""
                pickUpDistance.postValue(formatDistance)
                val pickUpTimeStrIn = if (showTime) {
                    // Leg duration is in seconds and integer division drops the remainder, so 119
                    // s shows as 1 min.
                    context.getString(R.string.format_time_mins, fDuration.toLong() / 60)
                } else ""
                pickUpDuration.postValue(pickUpTimeStrIn)


                // Both parts give "time (distance)" and distance alone gives "(distance)". If both
                // settings are off, the string stays empty.
                if (pickUpTimeStrIn.isNotEmpty() && formatDistance.isNotEmpty()) {
                    pickUpTimeDistanceStrFull = "$pickUpTimeStrIn ($formatDistance)"
                } else if (pickUpTimeStrIn.isEmpty() && formatDistance.isNotEmpty()) {
                    pickUpTimeDistanceStrFull = "($formatDistance)"
                } else if (pickUpTimeStrIn.isNotEmpty() && formatDistance.isEmpty()) {
                    pickUpTimeDistanceStrFull = pickUpTimeStrIn
                }
            }

            var dropOffTimeDistanceStrFull = ""
            if (tag == "JobOfferViewModel_Eta_Drop_Off" || tag == "JobOfferViewModel_Eta_Full") {
                // A drop-off-only route is summed from its first leg, and a full route from leg 2
                // onward. For a full route with legs [a, b, c, d], only c and d count. With just
                // two legs, slice(2..1) is empty, so distance and duration come out as 0.
                val index = if (tag == "JobOfferViewModel_Eta_Drop_Off") {
                    0
                } else {
                    2
                }
                val legs = routeResult.legs.slice(index..routeResult.legs.lastIndex)

                var fDistance = 0.0
                legs.forEach {
                    fDistance += it.distance
                }

                var fDuration = 0.0
                legs.forEach {
                    fDuration += it.duration
                }

                val formatDistance = if (showDistance) {
                    UtilMethods.formatDistance(
                        fDistance.toLong(),
                        LocaleConfig.useMiles,
                        context
                    )
                } else ""
                dropOffDistance.postValue(formatDistance)
                val dropOffTimeStrIn = if (showTime) {
                    context.getString(R.string.format_time_mins, fDuration.toLong() / 60)
                } else {
                    ""
                }
                dropOffDuration.postValue(dropOffTimeStrIn)

                if (dropOffTimeStrIn.isNotEmpty() && formatDistance.isNotEmpty()) {
                    dropOffTimeDistanceStrFull = "$dropOffTimeStrIn ($formatDistance)"
                } else if (dropOffTimeStrIn.isEmpty() && formatDistance.isNotEmpty()) {
                    dropOffTimeDistanceStrFull = "($formatDistance)"
                } else if (dropOffTimeStrIn.isNotEmpty() && formatDistance.isEmpty()) {
                    dropOffTimeDistanceStrFull = dropOffTimeStrIn
                }
            }
            setupStagesAddresses(pickUpTimeDistanceStrFull, dropOffTimeDistanceStrFull)
            updateVehicleMarker()
        }
    }

    override fun onUserEnquiryCanceled() {
        //no op
    }

    override fun onLocationUpdated(location: Location?) {
        val prevLocation = this.prevLocation
        // Moves under 50 m are ignored. The distance is measured from the last accepted fix, not
        // the last update, so slow drift still triggers once it adds up to 50 m. While
        // prevLocation is null this method never recalculates, because it only assigns it after
        // the check passes.
        if (prevLocation == null || location == null || (location.distanceTo(prevLocation) < 50.0f)) {
            return
        }
        this.prevLocation = location
        // prevLocation has already moved on here, so a skipped follow-on update is not retried on
        // the next small move.
        if (isFollowOnBooking() && UserEnquiryController.job == null) {
            return
        }
        calculateRoutes()
        updateVehicleMarker()
    }

    private var retryProvider: RetryProvider? = null
    private var flightStatsUUID: UUID? = null

    private fun handleFlightStats(flightData: FlightData) {
        val flightStats: FlightStats? = flightData.flightStats

        var bestFlightContent: FlightStats.FlightContent? = null
        if (flightStats != null) {
            // find appropriate flight content
            val flightLocation =
                UtilMethods.toLocation("flightData", flightData.latitude, flightData.longitude)
            // -1 marks "no candidate yet" for both the time and distance trackers.
            var timeDiffTmp: Long = -1L

            /* find any suitable flightInfo. in order to determine which flightInfo is most suitable:
               1) smallest distance between airport and pickup point
               2) smallest time between arrivalTime and pickupTime
             */
            val contentFil = flightStats.content.filter { it.scheduledArrivalTime != null }.toList()

            var distanceTmp: Double = -1.0
            for (content in contentFil) {
                val distance = flightLocation.distanceTo(
                    UtilMethods.toLocation(
                        "airport",
                        content.latitude,
                        content.longitude
                    )
                )
                val timeDiff =
                    abs(flightData.pickupTime.timeInMillis - content.scheduledArrivalTime.timeInMillis)

                // && binds tighter than ||, so the first candidate is always taken. After that, a
                // strictly nearer airport wins, and on an exact distance tie the closer arrival
                // time wins. For example, 800 m at 30 min beats 800 m at 2 h.
                if (distanceTmp == -1.0 || distance < distanceTmp || distance.toDouble() == distanceTmp && timeDiff < timeDiffTmp) {
                    bestFlightContent = content
                    timeDiffTmp = timeDiff
                    distanceTmp = distance.toDouble()
                }
            }
        }

        flightDataLiveData.postValue(Pair(bestFlightContent, flightData.flightNumber))
    }

    override fun doAfter(responseObject: WebAPIConnection.ResponseObject): Boolean {
        // Only the response to the pending flight-stats request is handled. The id is cleared
        // first so a repeated response is ignored, and a retry stores a new id. Returning true
        // marks the response as consumed.
        if (UtilMethods.isMessage(flightStatsUUID, responseObject)) {
            flightStatsUUID = null

            if (responseObject.isSuccess) {
                if (responseObject.isSuccess) {
                    val flightData = FlightData()
                    flightData.flightStats = responseObject.response as FlightStats
                    flightData.flightNumber = flightData.flightStats.flightNumber
                    val latLng = jobModel.pickUpLatLng
                    // A missing pickup falls back to 0,0, so distances are then measured from
                    // there. The pickup time is the current time, not the job's booked time.
                    flightData.latitude = latLng?.latitude ?: 0.0
                    flightData.longitude = latLng?.longitude ?: 0.0
                    flightData.pickupTime = Calendar.getInstance()

                    handleFlightStats(flightData)
                }
            } else if (responseObject.isRetry) {
                val retryProvider = this.retryProvider
                if (retryProvider != null) {
                    flightStatsUUID = retryProvider.retry(responseObject)
                }
            }

            return true
        }

        return false
    }

    private fun logTimeOut() {
        getAnalyticsController().logAction(this, "TimeOut")
    }

    /**
     * This starts a 5-second countdown, ticking once per second from 0/5, while the offer timeout
     * is paused.
     */
    private fun startVoiceCancelTimeout(forAccept: Boolean) {
        jobVoiceTimerTick.postValue(Pair(0, 5))
        getController().pauseTimeOutTimer()
        voiceCommandTimeOut = Timer.schedule(1000L) { cancelTimerTick(forAccept) }
    }

    private fun cancelTimerTick(forAccept: Boolean) {
        val secondsPassed = (jobVoiceTimerTick.value?.first ?: 0) + 1
        jobVoiceTimerTick.postValue(Pair(secondsPassed, 5))
        // On the fifth tick no further tick is scheduled and the accept or reject is carried out.
        if (secondsPassed != 5) {
            voiceCommandTimeOut = Timer.schedule(1000L) { cancelTimerTick(forAccept) }
        } else {
            // swipe direction: 2 accepts the job, 1 rejects it
            if (forAccept) {
                jobAcceptedViaVoiceCommand.postValue(true)
                onSwipeAction(2, true)
            } else {
                jobRejectedViaVoiceCommand.postValue(true)
                onSwipeAction(1, true)
            }
        }
    }
}
