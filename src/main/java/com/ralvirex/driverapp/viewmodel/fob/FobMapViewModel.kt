/*
 * Drives a map screen showing the offered booking's pickup, the vehicle's position and the
 * distance between them, plus a countdown that auto-accepts the job. onMapLoaded unlocks marker
 * updates and starts the timer and locations; without Google Maps the timer starts from onCreate
 * instead. Location callbacks, zoom changes and camera moves all funnel into updateVehicleMarker,
 * which also refreshes the distance. Accept, reject and the timer all disable actions, call
 * JobOfferController and remove the FOB_MAP fragment. The timer is cancelled on manual choice,
 * destroy and clear so it cannot fire later.
 */
package com.ralvirex.driverapp.viewmodel.fob

import android.app.Activity
import android.location.LocationManager
import androidx.annotation.StringRes
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig
import com.ralvirex.driverapp.controllers.FobController
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.controllers.JobOfferController
import com.ralvirex.driverapp.controllers.LocationController
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.util.Timer
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.util.UtilMethods.asLocation
import com.ralvirex.driverapp.util.VehicleMarker
import com.ralvirex.driverapp.viewmodel.NavigationViewModel
import com.ralvirex.driverservice.RalvirexJob
import com.google.android.gms.maps.model.LatLng
import java.util.Locale
import java.util.TimerTask

class FobMapViewModel : ViewModel(), DefaultLifecycleObserver {

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        canUseMaps.postValue(Configuration.isGoogleMaps())
        FobController.finishedCurrentBooking()
        if(!Configuration.isGoogleMaps()) {
            setupTimer()
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        LocationController.attach(locationListener)
        // Actions are blocked while a rejection is in progress, and the screen then closes itself.
        canActionJob.postValue(!JobOfferController.isRejecting())

        if (JobOfferController.isRejecting()) {
            (MainApplication.getCurrentActivity() as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.FOB_MAP)
        }

        updateVehicleMarker()
    }

    override fun onStop(owner: LifecycleOwner) {
        LocationController.remove(locationListener)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        mapHasLoaded = false
        timer?.cancel()
        timer = null
    }

    override fun onCleared() {
        super.onCleared()
        timer?.cancel()
        timer = null
    }

    /**
     * units is a string resource id; amount is already formatted text.
     */
    data class DistanceToDisplay(@StringRes val units: Int, val amount: String)

    val pickUpAddress = MutableLiveData<String>()
    val distanceFromPickUp = MutableLiveData<DistanceToDisplay>()
    val latLongBoundary = MutableLiveData<List<LatLng>>()

    val canUseMaps = MutableLiveData<Boolean>()

    val taxiLocLiveData = MutableLiveData<VehicleMarker>()
    val timeOutLiveData = MutableLiveData<Long>()
    val canActionJob = MutableLiveData<Boolean>()

    /**
     * Both mapHasLoaded and a positive zoomLevel are required before any marker work happens.
     */
    private var mapHasLoaded = false
    private var timer: TimerTask? = null

    private val locationListener: LocationController.Listener = LocationController.Listener {
        updateVehicleMarker()
    }

    fun onMapLoaded() {
        mapHasLoaded = true
        setupTimer()
        setupLocations()
        updateVehicleMarker()
    }

    private fun setupTimer() {
        // Capped at 10 seconds: a 30 s limit yields 10,000 ms, while a 5 s limit yields 5,000 ms.
        val remainingTimeMs = (JobOfferController.maxSecondsBeforeRejecting * 1000L).coerceAtMost(10_000)
        timeOutLiveData.postValue(remainingTimeMs)
        // On expiry the job is accepted automatically, the same path onOkClicked takes.
        timer = Timer.schedule(remainingTimeMs) {
            canActionJob.postValue(false)
            JobOfferController.acceptJob()
            (MainApplication.getCurrentActivity() as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.FOB_MAP)
        }
    }

    /**
     * Starts at -1, so no marker is drawn until a positive zoom is reported.
     */
    private var zoomLevel = -1f
    fun onZoomLevelChanged(zoom: Float) {
        // -1 is ignored so the initial sentinel is not stored.
        if (zoom == -1f) return
        zoomLevel = zoom
        updateVehicleMarker()
    }

    fun onCameraMoved() {
        setupLocations()
        updateVehicleMarker()
    }

    private fun updateVehicleMarker() {
        // Before the map loads or a zoom is known, updates are dropped rather than queued.
        if (zoomLevel <= 0f || !mapHasLoaded) return

        val latLng = LocationController.gatLastKnownLocation() ?: return
        val loc = LocationController.location
        // Without a current bearing nothing is drawn, even when a last known position exists.
        val bearing: Float = loc?.bearing ?: return

        // An existing marker is moved in place; otherwise a new one is posted with the current
        // zoom.
        taxiLocLiveData.value?.let {
            it.updateMarker(LatLng(latLng.latitude, latLng.longitude), latLng.bearing)
        } ?: run {
            taxiLocLiveData.postValue(VehicleMarker(LatLng(latLng.latitude, latLng.longitude), bearing, zoomLevel))
        }
        JobController.getFirstStage()?.let { updateDistance(it) }
    }

    fun onOkClicked(activity: Activity) {
        canActionJob.postValue(false)
        // Cancelled so the countdown cannot accept the job again after a manual choice.
        timer?.cancel()
        timer = null
        JobOfferController.acceptJob()
        (activity as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.FOB_MAP)
    }

    fun onRejectClicked(activity: Activity) {
        canActionJob.postValue(false)
        timer?.cancel()
        timer = null
        // Unlike accept, rejection is initiated only by the user, never by the timer.
        JobOfferController.rejectJob(true)
        (activity as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.FOB_MAP)
    }

    private fun updateDistance(it: RalvirexJob.Stage) {
        val jobStageLocation = it.asLocation(LocationManager.GPS_PROVIDER)
        LocationController.gatLastKnownLocation()?.let { lastLocation ->
            val distance = lastLocation.distanceTo(jobStageLocation)
            val units = UtilMethods.distanceUnitString(LocaleConfig.useMiles)
            val localizedDistance = UtilMethods.distanceFromMetres(distance.toDouble(), LocaleConfig.useMiles)
            // Uses the default locale, so 1.5 shows as "1.50" or "1,50" depending on the device.
            distanceFromPickUp.postValue(DistanceToDisplay(units, "%.2f".format(Locale.getDefault(), localizedDistance)))
        }
    }

    private fun setupLocations() {
        JobController.getFirstStage()?.let {
            pickUpAddress.postValue(it.Address)
            updateDistance(it)
            // Null points are dropped, so the boundary may hold fewer than two points.
            latLongBoundary.postValue(listOfNotNull(
                UtilMethods.toLatLng(it),
                UtilMethods.toLatLng(LocationController.gatLastKnownLocation())
            ))
            updateVehicleMarker()
        }
    }
}
