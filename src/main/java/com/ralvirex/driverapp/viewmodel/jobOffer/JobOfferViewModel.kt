package com.ralvirex.driverapp.viewmodel.jobOffer

import android.location.Location
import android.os.Bundle
import android.text.SpannableString
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.asLiveData
import com.ralvirex.driverapp.adapter.JobDetailsStagesAdapter
import com.ralvirex.driverapp.adapter.OfferDetailsAdapter
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController
import com.ralvirex.driverapp.businesslogic.jobhistory.models.GhostJob
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.controllers.JobOfferController
import com.ralvirex.driverapp.controllers.LocationController
import com.ralvirex.driverapp.controllers.MeterDeviceController
import com.ralvirex.driverapp.controllers.UserEnquiryController
import com.ralvirex.driverapp.data.FlightStats
import com.ralvirex.driverapp.data.Route
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.DirectionSubject
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import com.ralvirex.driverapp.util.VehicleMarker
import com.ralvirex.driverapp.util.post
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider
import com.google.android.gms.maps.model.LatLng
import java.util.TimerTask
import java.util.UUID
import org.koin.core.component.inject

class JobOfferViewModel : BaseInjectionViewModel(), JobOfferController.Listener,
                          UserEnquiryController.Listener,
                          DirectionSubject.Listener,
                          LocationController.Listener,
                          WebAPIConnection.CommandListener {

    companion object {
        /**
         * Also used as the second element of the initial jobVoiceTimerTick pair.
         */
        private const val VOICE_COMMAND_TIMEOUT = 5

        /**
         * Four distinct tags, one each for the map route, full ETA, pickup ETA and drop-off ETA.
         * All are prefixed with the class name, and they should stay distinct so the kinds can be
         * told apart.
         */
        private const val ROUTE_TAG_MAP = "JobOfferViewModel_Map"
        private const val ROUTE_TAG_ETA_FULL = "JobOfferViewModel_Eta_Full"
        private const val ROUTE_TAG_ETA_PICKUP = "JobOfferViewModel_Eta_Pickup"
        private const val ROUTE_TAG_ETA_DROP_OFF = "JobOfferViewModel_Eta_Drop_Off"

        /**
         * Each group is a Set, so the order of tags is irrelevant and a repeated tag collapses
         * into one entry.
         */
        private val headerTags = setOf(JobController.StageTag.IS_CASH_JOB,
                                       JobController.StageTag.IS_CARD_JOB,
                                       JobController.StageTag.IS_CUSTOMER_ACCOUNT_JOB,
                                       JobController.StageTag.PASSENGER_RELIABILITY_RATING,
                                       JobController.StageTag.PRICE,
                                       JobController.StageTag.COST,
                                       JobController.StageTag.LUGGAGE,
                                       JobController.StageTag.NUMBER_OF_PASSENGERS,
                                       JobController.StageTag.FLIGHT_NUMBER).toSet()

        private val addressTags = setOf(JobController.StageTag.POSTCODE_AND_ZONE,
                                        JobController.StageTag.PICKUP_ZONE).toSet()

        private val passengerTags = setOf(JobController.StageTag.PASSENGER_NAME,
                                          JobController.StageTag.PASSENGER_PHONE,
                                          JobController.StageTag.DROP_OFF_TIME,
                                          JobController.StageTag.YOUR_REFERENCE,
                                          JobController.StageTag.OUR_REFERENCE,
                                          JobController.StageTag.DRIVER_NOTE).toSet()
    }

    internal val incentiveController: IncentiveController by inject()
    private val meterController: MeterDeviceController by inject()

    private var jobModel: JobModel? = null
    private var speechTimer: TimerTask? = null
    private var speech: String? = null
    private var contextProvider: ContextProvider? = null
    private var retryProvider: RetryProvider? = null
    private var flightStatsUUID: UUID? = null
    private var voiceCommandTimeOut: TimerTask? = null
    var arguments: Bundle? = null

    val showLoading = MutableLiveData<Boolean>()
    val mapButtonVisible = MutableLiveData<Boolean>()
    val setTimerVisible = MutableLiveData<Boolean>()

    val setTimerMax = MutableLiveData<Int>()
    val setTimerProgress = MutableLiveData<Int>()
    val setEtaHolderVisible = MutableLiveData<Triple<Boolean, Boolean, Boolean>>()
    /**
     * Created with false, so a new observer gets the hidden state at once. Fields built without a
     * value deliver nothing until they are first set.
     */
    val setEtaLabelVisible = MutableLiveData(false)
    val setEtaLabelText = MutableLiveData<String>()
    val setPaymentTypeLabelVisible = MutableLiveData<Boolean>()
    val setPaymentTypeLabelText = MutableLiveData<String>()

    val setPenaltyTimeVisible = MutableLiveData<Boolean>()
    val setPenaltyTimeText = MutableLiveData<String>()
    val setPassengerIconVisible = MutableLiveData<Boolean>()
    val setPassengerHighRatedVisible = MutableLiveData<Boolean>()
    val setPassengerText = MutableLiveData<String>()
    val setPassengerVisible = MutableLiveData<Boolean>()
    val setLuggageText = MutableLiveData<String>()
    val setLuggageVisible = MutableLiveData<Boolean>()
    val setIncentiveHolderVisible = MutableLiveData<Boolean>()
    val setPartIncentiveHolderVisible = MutableLiveData<Boolean>()
    val setIncentiveAmountText = MutableLiveData<String>()
    val setIncentiveCountText = MutableLiveData<SpannableString>()
    val setIncentivePlusVisible = MutableLiveData<Boolean>()
    val setSurgePriceHolderVisible = MutableLiveData<Boolean>()
    val surgeAmountText = MutableLiveData<String>()
    val setPriceText = MutableLiveData<String>()
    val setPriceVisibility = MutableLiveData<Boolean>()
    val setAllowReject = MutableLiveData<Boolean>()
    val hasVias = MutableLiveData<Boolean>()
    val distanceTotal = MutableLiveData<String>()
    /**
     * Starts at false like setEtaLabelVisible, so the total distance stays hidden until a value is
     * set.
     */
    val distanceTotalVisible = MutableLiveData(false)

    var mapLocation = MutableLiveData<Pair<List<LatLng>, Boolean>>()
    var routeOnMap = MutableLiveData<Pair<Route, Boolean>>()
    var journeyMarkers = MutableLiveData<JourneyUI>()
    var showDriverLocationOnly = MutableLiveData<LatLng>()

    val addressPlateText = MutableLiveData<String>()
    val pickUpAddress = MutableLiveData<String>()
    val dropOffAddress = MutableLiveData<String>()

    val pickupMarkerVisible = MutableLiveData<Boolean>()
    val dropOffMarkerVisible = MutableLiveData<Boolean>()

    val addressPlateVisible = MutableLiveData<Boolean>()
    val pickUpDistance = MutableLiveData<String>()
    val pickUpDuration = MutableLiveData<String>()
    val dropOffDistance = MutableLiveData<String>()
    val dropOffDuration = MutableLiveData<String>()
    val taxiLoc = MutableLiveData<VehicleMarker>()

    val showExpandedDetails = MutableLiveData<Boolean>()
    val jobStages = MutableLiveData<List<JobDetailsStagesAdapter.JobDetailStagesUI>>()
    val jobDetails = MutableLiveData<List<OfferDetailsAdapter.JobDetailUI>>()
    val flightDataLiveData = MutableLiveData<Pair<FlightStats.FlightContent, String>>()

    val offerTitleText = MutableLiveData<String>()
    private var isMapLoaded = false

    val voiceCommandsAllowed: SingleObserverConsumableLiveData<Boolean> = SingleObserverConsumableLiveData()
    val jobAcceptedViaVoiceCommand: SingleObserverConsumableLiveData<Boolean> =
        SingleObserverConsumableLiveData()
    val jobRejectedViaVoiceCommand: SingleObserverConsumableLiveData<Boolean> =
        SingleObserverConsumableLiveData()
    private val jobAcceptingViaVoice: SingleObserverConsumableLiveData<Boolean> =
        SingleObserverConsumableLiveData()
    private val jobRejectingViaVoice: SingleObserverConsumableLiveData<Boolean> =
        SingleObserverConsumableLiveData()
    /**
     * Starts as (0, VOICE_COMMAND_TIMEOUT), which is (0, 5), so an observer receives a complete
     * pair before any tick is set.
     */
    private val jobVoiceTimerTick = MutableLiveData(Pair(0, VOICE_COMMAND_TIMEOUT))

    private val challenge = SingleObserverConsumableLiveData<ChallengeProgress>()
    /**
     * Reads incentiveController while the object is being built, so it must stay declared after
     * that property. Reading the injected delegate before its own declaration would find it not
     * yet initialized. Through asLiveData, the flow is collected only while this LiveData has an
     * active observer.
     */
    private val isSuperJob: LiveData<Pair<Boolean, String>?> = incentiveController.isSuperJob().asLiveData()
    private val dispatchSource = MutableLiveData<GhostJob.DispatchSource>()

    private var rejected: Boolean = false

    private var currentMapZoomLevel: Float = 14f

    /**
     * Each observer is kept as a field so the same instance given to observe can later be passed
     * to removeObserver. A new lambda at each call site would never match and would stay
     * registered.
     */
    private val timeOutObserver = Observer<Unit> { logTimeOut() }

    private val acceptVoiceObs = Observer<Boolean> { acceptVoice(it) }

    private val rejectVoiceObs = Observer<Boolean> { rejectVoice(it) }

    /**
     * The emitted value is ignored, and every emission cancels the voice command with true.
     */
    private val cancelVoiceObs = Observer<Boolean> { cancelVoiceCommand(true) }

    /**
     * Re-emits the incoming value unchanged on voiceCommandsAllowed.
     */
    private val isVoiceCommandsActiveObs = Observer<Boolean> { voiceCommandsAllowed.post(it) }

    private var prevLocation: Location? = null
}
