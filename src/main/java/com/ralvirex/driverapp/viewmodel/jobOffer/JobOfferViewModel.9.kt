package com.ralvirex.driverapp.viewmodel.jobOffer

import androidx.lifecycle.MutableLiveData
import com.ralvirex.driverapp.adapter.OfferDetailsAdapter
import com.ralvirex.driverapp.businesslogic.jobhistory.models.GhostJob
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.controllers.JobOfferController
import com.ralvirex.driverapp.controllers.LocationController
import com.ralvirex.driverapp.controllers.UserEnquiryController
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.DirectionSubject
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.google.android.gms.maps.model.LatLng

/**
 * Implements several listener interfaces so the controllers, the direction subject and the web
 * connection can call back into this view model.
 */
class JobOfferViewModel : BaseInjectionViewModel(), JobOfferController.Listener,
    UserEnquiryController.Listener,
    DirectionSubject.Listener,
    LocationController.Listener,
    WebAPIConnection.CommandListener {

    /**
     * Created without a value, so observers read null until an address is set.
     */
    val pickUpAddress: MutableLiveData<String?> = MutableLiveData()
    val dropOffAddress: MutableLiveData<String?> = MutableLiveData()
    /**
     * Starts at None rather than null, so observers always get a dispatch source.
     */
    val dispatchSource: MutableLiveData<GhostJob.DispatchSource> =
        MutableLiveData(GhostJob.DispatchSource.None)

    /**
     * Plain mutable holder: optional fields stay null until set, and lists start empty, never
     * null.
     */
    class JobModel {
        var bookingId: Long? = null
        var passengers: String? = null
        var luggage: String? = null
        var isShowCashJob: Boolean = false
        var isShowCardJob: Boolean = false
        var isShowAccountJob: Boolean = false
        var paymentType: JobController.PaymentType = JobController.PaymentType.None
        var passengerHighlyRated: Boolean = false
        var hasVia: Boolean = false
        var viasLatLngs: List<LatLng> = ArrayList()
        var viasRouteLatLngs: List<LatLng> = ArrayList()
        var pickUpLatLng: LatLng? = null
        var dropOffLatLng: LatLng? = null
        var pickUpRouteLatLng: LatLng? = null
        var dropOffRouteLatLng: LatLng? = null
        var details: List<OfferDetailsAdapter.JobDetailUI> = ArrayList()
        var stageOnlyDetails: List<OfferDetailsAdapter.JobDetailUI> = ArrayList()
        var rejectPenaltyTime: Int = 0
        var showRejectButton: Boolean = false
        var followOnBooking: Boolean = false
        var hasSurge: Boolean = false
        var incentiveAmount: Long? = null
        var incentiveTotal: Int? = null
        var incentiveProgress: Int? = null
        var hasIncentive: Boolean = false
        var surgePercentage: Int? = null
        var cost: Long? = null
        var displayPrice: Long? = null
        var pickUpAddress: String? = null
        var dropOffAddress: String? = null
        var viaAddressList: MutableList<String> = mutableListOf()
        var flightNumber: String? = null
        var challengeInfo: ChallengeProgress? = null
        var dispatchSource: GhostJob.DispatchSource = GhostJob.DispatchSource.None

    }

    /**
     * Compared by value as a data class; only pickUp is required, while destination and finalStage
     * may be null.
     */
    data class JourneyUI(
        var pickUp: LatLng,
        val destination: LatLng?,
        val vias: List<LatLng>,
        val finalStage: LatLng?
    )

}
