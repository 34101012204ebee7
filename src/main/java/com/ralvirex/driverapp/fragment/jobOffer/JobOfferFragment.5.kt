package com.ralvirex.driverapp.fragment.jobOffer

import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.data.FlightStats.FlightContent
import com.ralvirex.driverapp.data.FlightStats.FlightStatus
import com.ralvirex.driverapp.data.Route
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider
import com.ralvirex.driverapp.viewmodel.jobOffer.JobOfferViewModel
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolylineOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.text.DateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class JobOfferFragment : BaseFragment(), ContextProvider, OnMapReadyCallback, RetryProvider {

    private lateinit var viewModel: JobOfferViewModel

    private var mapView: GoogleMap? = null
    private var lastUserCircleFade: Circle? = null
    private var lastUserCircleSolid: Circle? = null

    private lateinit var timerBar: View
    private lateinit var timerProgress: View
    private lateinit var timerBarEmpty: View
    private lateinit var timerProgressEmpty: View
    private lateinit var timerBarDetail: ViewGroup
    private lateinit var timerProgressDetail: View
    private lateinit var flightNumber: TextView
    private lateinit var flightStatus: TextView
    private lateinit var flightTerminal: TextView
    private lateinit var flightTime: TextView

    private lateinit var pickupMarkerAddress: View
    private lateinit var destinationMarkerAddress: View
    private var pickupAddressPoint: Point = Point()
    private var destinationAddressPoint: Point = Point()

    /**
     * Draws a pulsing circle at the user's location. The first call only creates the two circles.
     * Later calls fade one out while fading the other in, so their alpha values always add up to
     * totalAlpha. animatedValue must be a Float, or the casts throw.
     */
    private fun pulsatingEffectUpdate(fragment: JobOfferFragment, totalAlpha: Int, color:Int, userLatlng: LatLng, animation: ValueAnimator) {
        //Blinking circle for pickup/user location
        if (fragment.lastUserCircleFade != null) {

            // For example, totalAlpha 100 at fraction 0.25 gives fade 75 and solid 25.
            val fadePercent = (totalAlpha * (1 - animation.animatedFraction)).toInt()
            val solidPercent = totalAlpha - fadePercent

            fragment.lastUserCircleFade?.apply {
                fillColor = ColorUtils.setAlphaComponent(color, fadePercent)
            }
            fragment.lastUserCircleSolid?.apply {
                fillColor = ColorUtils.setAlphaComponent(color, solidPercent)
            }
            fragment.lastUserCircleFade?.radius = (animation.animatedValue as Float).toDouble()
        } else {
            // If mapView is null, both circles stay null and the next frame tries to create them
            // again.
            fragment.lastUserCircleFade = fragment.mapView?.addCircle(
                CircleOptions()
                    .center(userLatlng)
                    .radius((animation.animatedValue as Float).toDouble())
                    .fillColor(color)
                    .strokeColor(0))
            // The solid circle keeps a fixed radius in metres. Only the fading circle's radius
            // follows the animation.
            fragment.lastUserCircleSolid = fragment.mapView?.addCircle(
                CircleOptions()
                    .center(userLatlng)
                    .radius(250.0)
                    .fillColor(color)
                    .strokeColor(0))
        }
    }

    /**
     * timerProgress.tag holds the maximum as an Int. With no tag or a zero maximum, nothing is
     * resized, which also avoids dividing by zero.
     */
    private fun setTimerProgress(progress: Int) {
        if(timerProgress.tag == null) return
        val max: Int = timerProgress.tag as Int
        if (max == 0) return

        // The same fraction sizes all three bars. For example, progress 15 of 30 on a 600 px bar
        // gives 300 px.
        val percentage = progress.toFloat() / max

        var progressWidth = (timerBar.width * percentage).toInt()
        timerProgress.layoutParams =
            FrameLayout.LayoutParams(progressWidth, timerBar.height)

        progressWidth = (timerBarDetail.width * percentage).toInt()
        timerProgressDetail.layoutParams =
            FrameLayout.LayoutParams(progressWidth, timerBarDetail.height)

        progressWidth = (timerBarEmpty.width * percentage).toInt()
        timerProgressEmpty.layoutParams =
            FrameLayout.LayoutParams(progressWidth, timerBarEmpty.height)
    }

    @Suppress("SameParameterValue")
    private fun setVoiceCommandTimerProgress(
        timerProgress: View,
        timerBar: View,
        progress: Int,
        max: Int
    ) {
        // max must be non-zero for the width to be meaningful.
        val percentage = progress.toFloat() / max
        val progressWidth = (timerBar.width * percentage).toInt()
        timerProgress.layoutParams = FrameLayout.LayoutParams(
            progressWidth,
            timerBar.height
        )
    }

    private fun drawFlightStats(flight: FlightContent, flightNumberString:String) {
        var friendlyStatus = ""
        var friendlyColor = -1
        flightNumber.text = flightNumberString
        when(flight.status) {
            FlightStatus.Scheduled -> {
                friendlyStatus = getString(R.string.flight_scheduled)
                friendlyColor = ContextCompat.getColor(requireContext(),R.color.flight_good)
            }
            FlightStatus.Boarding, FlightStatus.EnRoute, FlightStatus.Arrived, FlightStatus.Active -> {
                // diff is positive when the flight is late and negative when it is early. With no
                // estimated time, diff is 0 and the flight counts as on time.
                val diff = flight.estimatedArrivalTime?.let {
                    it.timeInMillis - flight.scheduledArrivalTime.timeInMillis
                } ?: 0L

                var absoluteDiff = abs(diff)

                val hours = TimeUnit.MILLISECONDS.toHours(absoluteDiff)
                // minutes is the total duration, not the remainder. So 95 minutes gives hours 1
                // and remainingMinutes 35.
                val minutes = TimeUnit.MILLISECONDS.toMinutes(absoluteDiff)

                val timeDiff = if(hours > 0) {
                    val remainingMinutes = minutes - (hours * 60)
                    getString(R.string.format_time_hours_mins,hours,remainingMinutes)
                } else {
                    getString(R.string.format_time_mins,minutes)
                }

                // Over 10 minutes - late
                if (diff > TimeUnit.MINUTES.toMillis(10)) {
                    friendlyStatus = getString(R.string.flight_delayed, timeDiff)
                    friendlyColor = ContextCompat.getColor(requireContext(),R.color.flight_bad)
                }
                // >60 seconds, <10 minutes - minor delay
                else if (diff > TimeUnit.MINUTES.toMillis(1)) {
                    friendlyStatus = getString(R.string.flight_delayed, timeDiff)
                    friendlyColor = ContextCompat.getColor(requireContext(),R.color.flight_minor_delay)
                }
                // 0 to 60 seconds late - on schedule
                else if (diff >= 0 && absoluteDiff <= TimeUnit.MINUTES.toMillis(1)) {
                    friendlyStatus = getString(R.string.flight_on_time)
                    friendlyColor = ContextCompat.getColor(requireContext(),R.color.flight_good)
                }
                // less than 0 diff - early
                else {
                    friendlyStatus = getString(R.string.flight_early, timeDiff)
                    friendlyColor = ContextCompat.getColor(requireContext(),R.color.flight_good)
                }
            }
            FlightStatus.Unmonitored -> {
                friendlyStatus =
                    if(flight.originalStatus.isNullOrEmpty())
                        getString(R.string.flight_unknown)
                    else
                        flight.originalStatus
                friendlyColor = ContextCompat.getColor(requireContext(),R.color.flight_bad)
            }
            FlightStatus.Redirected -> {
                friendlyStatus = getString(R.string.flight_redirected)
                friendlyColor = ContextCompat.getColor(requireContext(),R.color.flight_bad)
            }
            FlightStatus.Landed -> {
                friendlyStatus = getString(R.string.flight_landed)
                friendlyColor = ContextCompat.getColor(requireContext(),R.color.flight_good)
            }
            FlightStatus.Diverted -> {
                friendlyStatus = getString(R.string.flight_diverted)
                friendlyColor = ContextCompat.getColor(requireContext(),R.color.flight_bad)
            }
            FlightStatus.Cancelled -> {
                friendlyStatus = getString(R.string.flight_cancelled)
                friendlyColor = ContextCompat.getColor(requireContext(),R.color.flight_bad)
            }
            FlightStatus.NotOperational -> {
                friendlyStatus = getString(R.string.flight_not_operational)
                friendlyColor = ContextCompat.getColor(requireContext(),R.color.flight_bad)
            }
        }
        flightStatus.text = friendlyStatus
        flightStatus.setTextColor(friendlyColor)

        val terminal = if(flight.terminal.isNullOrEmpty())
            getString(R.string.default_terminal)
        else
            flight.terminal
        flightTerminal.text = getString(R.string.flight_terminal,terminal)

        // The estimated arrival time is preferred, falling back to the scheduled time. It is shown
        // in the device locale's short time style.
        val arrivalTime =
            (flight.estimatedArrivalTime ?: flight.scheduledArrivalTime).time

        flightTime.text = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(arrivalTime)
    }

    private fun setupRoute(routeModel: Route?) {
        // With no route, no line is drawn.
        if (routeModel == null) return
        mapView?.apply {
            // The line colour contrasts with the night or day map theme.
            val color = if (resources.getBoolean(R.bool.isNightModeResUsed)) Color.WHITE else Color.BLACK

            addPolyline(PolylineOptions()
                .addAll(routeModel.points)
                .color(color)
                .width(10f))
        }
    }

    private fun setupInitialCameraPosition(latLngs: List<LatLng>) {
        mapView?.let {
            try {
                // Two or more points are fitted inside bounds with 92 dp padding. A single point
                // is centred at zoom 14.
                if (latLngs.size > 1) {
                    val bounds = LatLngBounds.builder()
                    latLngs.forEach { latLng ->
                        bounds.include(latLng)
                    }
                    // newLatLngBounds throws if the map has not been laid out yet. The catch below
                    // records this and any other failure instead of crashing.
                    it.moveCamera(
                        CameraUpdateFactory.newLatLngBounds(
                            bounds.build(),
                            UtilMethods.dpToPx(92)
                        )
                    )
                } else if (latLngs.size == 1) {
                    it.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngs.first(), 14f))
                }
                else{
                    // With an empty list, the camera does not move and no markers are placed.
                    return
                }
                setupMarkersOnMap()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    private fun setupOnCameraMove() {
        // The address views sit over the map, not on it. They are repositioned on every camera
        // move so they follow their coordinates.
        mapView?.setOnCameraMoveListener {
            setupMarkersOnMap()
        }
    }

    private fun setupMarkersOnMap() {
        // Does nothing until journeyMarkers holds a value.
        viewModel.journeyMarkers.value?.let {journeyMarker ->
            setupMarkerPoints(journeyMarker)
            /* Place markers **************************************************************/
            journeyMarker.pickUp.apply {
                mapView?.projection?.toScreenLocation(this)?.let { screenPoint ->
                    updateMarkerForPoint(screenPoint, pickupMarkerAddress, pickupAddressPoint)
                }
            }

            // The destination is optional. Its address view is only updated when a destination
            // exists and the projection is available.
            journeyMarker.destination?.run {
                mapView?.projection?.toScreenLocation(this)
            }?.apply {
                updateMarkerForPoint(this, destinationMarkerAddress, destinationAddressPoint)
            }
        }
    }

}
