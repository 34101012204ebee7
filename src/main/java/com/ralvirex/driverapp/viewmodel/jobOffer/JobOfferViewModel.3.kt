package com.ralvirex.driverapp.viewmodel.jobOffer

import android.app.Application
import android.location.Location
import androidx.lifecycle.MutableLiveData
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.JobDetailsStagesAdapter.JobDetailStagesUI
import com.ralvirex.driverapp.adapter.JobDetailsStagesAdapter.StageType.DROP_OFF
import com.ralvirex.driverapp.adapter.JobDetailsStagesAdapter.StageType.PICK_UP
import com.ralvirex.driverapp.adapter.JobDetailsStagesAdapter.StageType.VIA
import com.ralvirex.driverapp.adapter.OfferDetailsAdapter.JobDetailUI
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.controllers.JobOfferController
import com.ralvirex.driverapp.controllers.LocationController
import com.ralvirex.driverapp.controllers.UserEnquiryController
import com.ralvirex.driverapp.data.FlightStats
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.DirectionSubject
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.util.UtilMethods.toLatLng
import com.ralvirex.driverapp.util.isNullIsland
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.google.android.gms.maps.model.LatLng
import java.util.TimerTask
import java.util.UUID

class JobOfferViewModel(application: Application) : BaseInjectionViewModel(application),
  JobOfferController.Listener,
  UserEnquiryController.Listener,
  DirectionSubject.Listener,
  LocationController.Listener,
  WebAPIConnection.CommandListener {

  /**
   * Must be set before any setup method runs, since they all read it.
   */
  internal lateinit var jobModel: JobModel
  private var isMapLoaded: Boolean = false
  private val setEtaHolderVisible: MutableLiveData<Triple<Boolean, Boolean, Boolean>> =
    MutableLiveData()
  private val setPaymentTypeLabelVisible: MutableLiveData<Boolean> = MutableLiveData()
  private val setPaymentTypeLabelText: MutableLiveData<String> = MutableLiveData()
  private val setPenaltyTimeVisible: MutableLiveData<Boolean> = MutableLiveData()
  private val setPenaltyTimeText: MutableLiveData<String> = MutableLiveData()
  private val setPassengerIconVisible: MutableLiveData<Boolean> = MutableLiveData()
  private val setPassengerHighRatedVisible: MutableLiveData<Boolean> = MutableLiveData()
  private val setPassengerText: MutableLiveData<String> = MutableLiveData()
  private val setPassengerVisible: MutableLiveData<Boolean> = MutableLiveData()
  private val setLuggageText: MutableLiveData<String> = MutableLiveData()
  private val setLuggageVisible: MutableLiveData<Boolean> = MutableLiveData()
  private val setAllowReject: MutableLiveData<Boolean> = MutableLiveData()
  private val hasVias: MutableLiveData<Boolean> = MutableLiveData()
  private var mapLocation: MutableLiveData<Pair<List<LatLng>, Boolean>> = MutableLiveData()
  private val jobStages: MutableLiveData<List<JobDetailStagesUI>> = MutableLiveData()
  private val jobDetails: MutableLiveData<List<JobDetailUI>> = MutableLiveData()
  private val flightDataLiveData = MutableLiveData<Pair<FlightStats.FlightContent?, String?>>()
  private val jobAcceptingViaVoice: SingleObserverConsumableLiveData<Boolean> = SingleObserverConsumableLiveData()
  private val jobRejectingViaVoice: SingleObserverConsumableLiveData<Boolean> = SingleObserverConsumableLiveData()
  private var voiceCommandTimeOut: TimerTask? = null
  private var flightStatsUUID: UUID? = null
  private var prevLocation: Location? = null

  private fun setUpRejectPenalty() {
    setAllowReject.postValue(jobModel.showRejectButton)
    if (jobModel.rejectPenaltyTime > 0) {
      setPenaltyTimeVisible.postValue(true)
      // Under 60 seconds the penalty is shown in seconds, otherwise in whole minutes rounded up:
      // 61 gives 2, and 120 gives 2.
      setPenaltyTimeText.postValue(
        if (jobModel.rejectPenaltyTime < 60) getContext().getString(
          R.string.reject_penalty_new_offer_second,
          jobModel.rejectPenaltyTime
        )
        else getContext().getString(
          R.string.reject_penalty_new_offer_minute,
          Math.ceil(jobModel.rejectPenaltyTime / 60.toDouble()).toInt()
        )
      )
    } else setPenaltyTimeVisible.postValue(false)
  }

  /**
   * Rows are appended to jobModel.details, not replaced, so each call adds them again.
   */
  private fun setupJobDetailsCard() {
    calculateRoutes()
    hasVias.postValue(jobModel.hasVia)
    buildInfo(jobModel.luggage, setLuggageText, setLuggageVisible)
    val showPassenger = buildInfo(jobModel.passengers, setPassengerText, setPassengerVisible)
    setPassengerHighRatedVisible.postValue(jobModel.passengerHighlyRated)
    // A highly rated passenger always gets the icon. Otherwise the row and icon follow what
    // buildInfo returned for the passenger count.
    if (jobModel.passengerHighlyRated) {
      setPassengerIconVisible.postValue(true)
    } else {
      setPassengerVisible.postValue(showPassenger)
      setPassengerIconVisible.postValue(showPassenger)
    }
    val jobPayText = jobModel.isShowCashJob || jobModel.isShowCardJob || jobModel.isShowAccountJob
    // For a payment type other than None, the text is set even when it stays hidden. It shows only
    // if one of the cash, card or account flags is set.
    if (jobModel.paymentType == JobController.PaymentType.None) setPaymentTypeLabelVisible.postValue(false)
    else {
      setPaymentTypeLabelText.postValue("(" + getContext().getString(jobModel.paymentType.textId) + ")")
      setPaymentTypeLabelVisible.postValue(jobPayText)
    }
    if (jobModel.paymentType != JobController.PaymentType.None && jobPayText)
      jobModel.details.add(
        JobDetailUI(
          R.string.job_offer_payment,
          getContext().getString(jobModel.paymentType.textId),
          null,
          jobModel.paymentType.icon
        )
      )
    if (jobModel.luggage != null)
      jobModel.details.add(
        JobDetailUI(
          R.string.luggage,
          jobModel.luggage!!,
          "faw-suitcase"
        )
      )
    if (jobModel.passengers != null)
      jobModel.details.add(
        JobDetailUI(
          R.string.job_offer_passenger,
          jobModel.passengers!!,
          highlyRated = jobModel.passengerHighlyRated
        )
      )

    jobDetails.postValue(jobModel.details)
  }

  /**
   * The flag passed to startVoiceCancelTimeout is true for accept and false for reject.
   */
  private fun acceptVoice(accepted: Boolean) {
    jobAcceptingViaVoice.postValue(accepted)
    startVoiceCancelTimeout(true)
    getController().listenForCancelVoiceCommand()
  }

  private fun rejectVoice(rejected: Boolean) {
    jobRejectingViaVoice.postValue(rejected)
    startVoiceCancelTimeout(false)
    getController().listenForCancelVoiceCommand()
  }

  /**
   * Stops the voice timeout, resumes the offer timeout and clears both voice states. It listens
   * for commands again only while the offer is still open.
   */
  private fun cancelVoiceCommand(voice: Boolean) {
    analyticsController.logAction(this, "Cancel", Pair("Voice_Command", voice.toString()))
    voiceCommandTimeOut?.cancel()
    getController().resumeTimeOutTimer()
    jobAcceptingViaVoice.postValue(false)
    jobRejectingViaVoice.postValue(false)
    if (!isOffering()) return
    getController().listenForVoiceCommand(jobModel.showRejectButton)
  }

  /**
   * Follow-on bookings are offered through UserEnquiryController, other jobs through
   * JobOfferController.
   */
  private fun isOffering() =
    if (isFollowOnBooking()) UserEnquiryController.isOffering() else JobOfferController.isOffering()

  private fun calculateRoutes() {
    // Map and ETA Routing
    val driverToPickupPoint = JobController.getFinalStage().toLatLng().let {
      // Null island (0,0) counts as no location.
      if (it.isNullIsland()) null else it
    }
    // For a follow-on booking the route starts at the final stage of the current job. Otherwise it
    // starts at the previous then the current position, and both are the current position when
    // there is no previous one.
    val lastKnownLocation =
      if (isFollowOnBooking()) listOf(driverToPickupPoint) else listOf(
        (LocationController.prevLocation ?: LocationController.getLocation()).toLatLng(),
        LocationController.getLocation().toLatLng()
      )
    // When the pickup point is null island the map gets no route at all. Null and null island
    // points are dropped from the rest.
    val allAddresses = if (jobModel.pickUpRouteLatLng.isNullIsland()) emptyList() else listOfNotNull(
      *lastKnownLocation.toTypedArray(),
      jobModel.pickUpRouteLatLng,
      *jobModel.viasRouteLatLngs.toTypedArray(),
      jobModel.dropOffRouteLatLng
    ).filterNot { it.isNullIsland() }.toMutableList()

    // A route needs at least two points. With fewer, the map shows only the current location, if
    // there is one.
    if (allAddresses.size > 1) {
      if (driverSettings.isDirectionsEnabled)
        directionSubject.route("JobOfferViewModel_Map", allAddresses)
      mapLocation.postValue(allAddresses to isMapLoaded)
    } else LocationController.getLocation().toLatLng()?.let {
      mapLocation.postValue(listOf(it) to isMapLoaded)
    }

    // ETA labels
    val positions: Pair<String, List<LatLng>>? = if (driverSettings.showPickupDuration() ||
      driverSettings.showPickupDistance()
    ) {
      // ETA labels need directions enabled and a known pickup, and at least one of duration or
      // distance shown.
      if (driverSettings.isDirectionsEnabled && !jobModel.pickUpLatLng.isNullIsland()) {
        val (driverLatLng, pickupLatLng) = if (isFollowOnBooking())
          Pair(driverToPickupPoint, driverToPickupPoint)
        else {
          val lastKnown = LocationController.prevLocation ?: LocationController.getLocation()
          Pair(
            lastKnown.toLatLng(),
            LocationController.getLocation().toLatLng()
          )
        }
        val driverToPickUp =
          if (driverLatLng.isNullIsland() || jobModel.dropOffLatLng.isNullIsland()) null else listOfNotNull(
            driverLatLng,
            pickupLatLng,
            jobModel.pickUpLatLng,
            *jobModel.viasLatLngs.toTypedArray(), jobModel.dropOffLatLng
          ).filterNot { it.isNullIsland() }.toMutableList()
        // Tried in order: the full route when the driver and drop-off are both known, then the
        // driver to pickup and vias, then pickup through vias to drop-off.
        when {
          //Full Routing  ETA labels
          driverToPickUp != null -> "JobOfferViewModel_Eta_Full" to driverToPickUp
          //Driver to pickup ETA labels
          !driverLatLng.isNullIsland() -> "JobOfferViewModel_Eta_Pickup" to listOfNotNull(
            driverLatLng,
            pickupLatLng,
            jobModel.pickUpLatLng,
            *jobModel.viasLatLngs.toTypedArray()
          ).filterNot { it.isNullIsland() }.toMutableList()
          //Drop off ETA labels if driver is NullIsland
          !jobModel.dropOffLatLng.isNullIsland() -> "JobOfferViewModel_Eta_Drop_Off" to listOfNotNull(
            jobModel.pickUpLatLng,
            *jobModel.viasLatLngs.toTypedArray(), jobModel.dropOffLatLng
          ).filterNot { it.isNullIsland() }.toMutableList()
          else -> null
        }
      } else null
    } else null
    // The third argument is false here, unlike the map route. With no ETA route, all three ETA
    // holders are hidden.
    if (positions != null) directionSubject.route(positions.first, positions.second, false)
    else setEtaHolderVisible.postValue(Triple(false, false, false))
    // EOF ETA labels
    if (jobStages.value == null) setupStagesAddresses("", "")
  }

  private fun setupStagesAddresses(pickupETA: String, dropOffETA: String) {
    val tempModel: MutableList<JobDetailStagesUI> = mutableListOf()
    jobModel.pickUpAddress?.let { tempModel.add(JobDetailStagesUI(it, pickupETA, PICK_UP)) }
    jobModel.viaAddressList.forEach { tempModel.add(JobDetailStagesUI(it, "", VIA)) }
    jobModel.dropOffAddress?.let { tempModel.add(JobDetailStagesUI(it, dropOffETA, DROP_OFF)) }
    // Placeholder pickup and destination rows are added only when some other stage exists. With no
    // addresses the posted list is empty, and with only vias both placeholders are added.
    if (jobModel.pickUpAddress == null && tempModel.isNotEmpty())
      tempModel.add(0, JobDetailStagesUI(getContext().getString(R.string.pickup), pickupETA, PICK_UP))
    if (jobModel.dropOffAddress == null && tempModel.isNotEmpty())
      tempModel.add(JobDetailStagesUI(getContext().getString(R.string.destination), dropOffETA, DROP_OFF))
    jobStages.postValue(tempModel)
  }

  private fun setupFlight() {
    UtilMethods.getFlightNumber(jobModel.flightNumber)?.let {
      flightStatsUUID = WebAPIConnection.getFlightStats(it)
    } ?: run {
      flightDataLiveData.postValue(null to null)
    }
  }
}
