package com.ralvirex.driverapp.fragment.jobOffer

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.view.Gravity
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.doOnNextLayout
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.RalvirexMessenger
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.util.UtilMethods.asLocation
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider
import com.ralvirex.driverapp.viewmodel.jobOffer.JobOfferViewModel
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics

class JobOfferFragment : BaseFragment(), ContextProvider, OnMapReadyCallback, RetryProvider {
    companion object {
        /**
         * These dp values are converted to pixels once, when the class is loaded.
         */
        private val MARKER_PADDING = UtilMethods.dpToPx(20).toFloat()
        private val LEFT_MARKER_EDGE = UtilMethods.dpToPx(28).toFloat()
        private val MARKER_EDGE = UtilMethods.dpToPx(35).toFloat()
    }

    private lateinit var viewModel: JobOfferViewModel
    private var supportMapFragment: SupportMapFragment? = null
    private lateinit var titleTextBackground: View
    private lateinit var rootView: View
    private lateinit var mapViewGroup: View
    private lateinit var pickupMarkerAddress: View
    private var mapView: GoogleMap? = null
    private var pickupAddressPoint: Point? = null
    private var destinationAddressPoint: Point? = null
    private lateinit var mapHolder: View
    private lateinit var destinationMarkerAddress: View

    private fun setupMap(){
        mapViewGroup = rootView.findViewById(R.id.google_map)
        // Any other map configuration hides the map and both address labels.
        if (Configuration.isGoogleMaps()) {
            supportMapFragment =  childFragmentManager.findFragmentById(R.id.google_map) as SupportMapFragment?
            supportMapFragment?.getMapAsync(this)
        } else {
            mapViewGroup.visibility  = View.GONE
            pickupMarkerAddress.visibility = View.GONE
            destinationMarkerAddress.visibility = View.GONE
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mapView = googleMap

        // The title background's height is only valid after layout; otherwise the padding waits
        // for the next layout so it is not set from a zero height.
        if(ViewCompat.isLaidOut(titleTextBackground) && !titleTextBackground.isLayoutRequested) {
            // Top padding keeps map content out from under the title; the 12dp bottom padding
            // applies in portrait only.
            mapView?.setPadding(0, titleTextBackground.height, 0, if(UtilMethods.isLandscape()) 0 else UtilMethods.dpToPx(12))
        }
        else {
            titleTextBackground.doOnNextLayout {
                googleMap.setPadding(0, titleTextBackground.height, 0, if(UtilMethods.isLandscape()) 0 else UtilMethods.dpToPx(12))
            }
        }

        try {
            // Customise the styling of the base map using a JSON object defined in a raw resource file.
            if (!googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(requireContext(), if(resources.getBoolean(R.bool.isNightModeResUsed)) R.raw.night_style_json else R.raw.day_style_json ))) {
                MainApplication.log( "Style parsing failed.")
            }
        } catch (e: Exception) {
            // A missing or unreadable style resource is recorded and the map keeps its default
            // style.
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        mapView?.uiSettings?.apply {
            isAllGesturesEnabled = false
            isIndoorLevelPickerEnabled = false
            isZoomControlsEnabled = false
            isRotateGesturesEnabled = false
            isMyLocationButtonEnabled = false
            isScrollGesturesEnabledDuringRotateOrZoom = false
            isScrollGesturesEnabled = false
        }
        // Returning true consumes marker taps, so the map neither recentres nor opens an info
        // window.
        mapView?.setOnMarkerClickListener { true }

        // Without fine or coarse location permission, setup stops here, so the zoom listener and
        // onMapLoaded are not reached.
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
            ) {
            return

        }
        mapView?.isMyLocationEnabled = false
        mapView?.isIndoorEnabled = false
        mapView?.isTrafficEnabled = false

        mapView?.setMaxZoomPreference(18f)

        //Listen to zoom level of maps
        mapView?.setOnCameraIdleListener {
            viewModel.onZoomLevelChanged(mapView?.cameraPosition?.zoom)
        }

        viewModel.onMapLoaded()
    }


    private fun setupMarkerPoints(journey: JobOfferViewModel.JourneyUI) {
        val pickupLocation = journey.pickUp.asLocation("")
        val destinationLocation = journey.destination?.asLocation("")
        if(destinationLocation == null) {
            // With no destination only the pickup label is placed; CENTER matches neither
            // TOP/BOTTOM nor LEFT/RIGHT in getXY, so its offset is (0, 0).
            pickupAddressPoint = getXY(pickupMarkerAddress, Gravity.CENTER)
            setupMapStageIcons(journey.vias, journey.pickUp, journey.destination, journey.finalStage)
            return
        }
        // bearingTo returns -180..180 degrees; adding 360 and taking the remainder maps it to
        // 0..360, so -45 becomes 315.
        val bearing = (pickupLocation.bearingTo(destinationLocation) + 360) % 360
        val pickupGravity: Int
        val destinationGravity: Int
        // When the destination lies roughly north of the pickup, the pickup label goes below its
        // marker and the destination label above, so the two labels point away from each other.
        if(bearing < 90 || bearing > 270) {
            pickupGravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            destinationGravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        }
        else {
            pickupGravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            destinationGravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        }
        pickupAddressPoint = getXY(pickupMarkerAddress, pickupGravity)
        destinationAddressPoint = getXY(destinationMarkerAddress, destinationGravity)
        setupMapStageIcons(journey.vias, journey.pickUp, journey.destination, journey.finalStage)
    }
    private fun setupMapStageIcons(vias: List<LatLng>, pickUp: LatLng?, dropOff: LatLng?, finalStage: LatLng?) {
        // One descriptor is shared by every via marker.
        var viaMarker: BitmapDescriptor = bitmapFromVector(R.drawable.job_offer_via_map_icon)
        vias.forEach { pointLat ->
            val viaMarkerOptions  = MarkerOptions()
                .position(pointLat)
                .icon(viaMarker)
            mapView?.addMarker(viaMarkerOptions)
        }

        if(pickUp!=null) {
            var pickUpMarker: BitmapDescriptor = bitmapFromVector(R.drawable.job_offer_pick_up)
            val pickUpMarkerOptions = MarkerOptions()
                .position(pickUp)
                .icon(pickUpMarker)
            mapView?.addMarker(pickUpMarkerOptions)
        }

        if(dropOff!=null) {
            var dropOffMarker: BitmapDescriptor = bitmapFromVector(R.drawable.job_offer_drop_off)
            val dropOffMarkerOptions = MarkerOptions()
                .position(dropOff)
                .icon(dropOffMarker)
            mapView?.addMarker(dropOffMarkerOptions)
        }

        if(finalStage!=null) {
            var finalStageMarker: BitmapDescriptor = bitmapFromVector(R.drawable.job_offer_final_stage)
            val finalStageMarkerOptions = MarkerOptions()
                .position(finalStage)
                .icon(finalStageMarker)
            mapView?.addMarker(finalStageMarkerOptions)
        }
    }

    private fun bitmapFromVector(vectorResId: Int): BitmapDescriptor {

        // below line is use to generate a drawable.
        val vectorDrawable = ContextCompat.getDrawable(requireContext(), vectorResId)

        // below line is use to set bounds to our vector drawable.
        vectorDrawable!!.setBounds(
            0,
            0,
            vectorDrawable.intrinsicWidth,
            vectorDrawable.intrinsicHeight
        )

        // below line is use to create a bitmap for our
        // drawable which we have added.
        val bitmap = Bitmap.createBitmap(
            vectorDrawable.intrinsicWidth,
            vectorDrawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )

        // below line is use to add bitmap in our canvas.
        val canvas = Canvas(bitmap)

        // below line is use to draw our
        // vector drawable in canvas.
        vectorDrawable.draw(canvas)

        // after generating our bitmap we are returning a descriptor built from it.
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    private fun getXY(markerAddress: View?, gravity: Int): Point {
        // Marker icons are taken as 40dp square; the offsets are half that, e.g. -40px each at
        // density 2.
        val width = UtilMethods.getDPToPixels(40).toInt().toFloat()
        val height = UtilMethods.getDPToPixels(40).toInt().toFloat()
        val offsetX = -(width / 2)
        val offsetY = -(height / 2)

        var y = 0f
        var x = 0f
        // A null view leaves the offset at (0, 0).
        if(markerAddress != null) {
            val w: Float = markerAddress.width.toFloat()
            val h: Float = markerAddress.height.toFloat()

            when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                // TOP lifts the label by its own height plus a 12dp gap so it sits above the
                // marker.
                Gravity.TOP -> y = offsetY - (h + UtilMethods.getDPToPixels(12))
                Gravity.BOTTOM -> y = offsetY + UtilMethods.getDPToPixels(8)
                else -> {}
            }

            // Callers pass CENTER_HORIZONTAL, so x stays 0 for them.
            when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.RIGHT -> x = offsetX - UtilMethods.getDPToPixels(8)
                Gravity.LEFT -> x = offsetX + width - w + UtilMethods.getDPToPixels(8)
                else -> {}
            }
        }

        return Point(x.toInt(), y.toInt())
    }

    private fun updateMarkerForPoint(mPoint: Point?, markerAddress: View?, addressPoint: Point?) {
        // No screen point hides the label but keeps its layout space.
        if(mPoint == null) {
            markerAddress?.visibility = View.INVISIBLE
            return
        }
        // Zero width means the label has not been laid out yet, so its position is left unchanged.
        if(markerAddress == null || addressPoint == null || markerAddress.width == 0) {
            return
        }
        markerAddress.visibility = View.VISIBLE

        var firstPoint = addressPoint.x.toFloat() + mPoint.x
        val secondPoint = addressPoint.y.toFloat() + mPoint.y
        val lastPoint = firstPoint + markerAddress.width
        val width = mapHolder.width
        // Labels whose own x offset is within MARKER_PADDING are only checked against the right
        // edge.
        val leftSide = addressPoint.x > MARKER_PADDING

        when  {
            // A label start just inside the left edge snaps to LEFT_MARKER_EDGE; one further
            // off-screen is shifted right by padding plus edge.
            leftSide && firstPoint < LEFT_MARKER_EDGE && firstPoint > -MARKER_PADDING -> firstPoint = LEFT_MARKER_EDGE
            leftSide && firstPoint <= -MARKER_PADDING -> firstPoint += MARKER_PADDING + LEFT_MARKER_EDGE
            // A label that would run past the right edge is aligned to end MARKER_EDGE plus
            // MARKER_PADDING (55dp) short of the map's width.
            !leftSide && lastPoint > width - MARKER_EDGE - MARKER_PADDING -> firstPoint = width - markerAddress.width - MARKER_EDGE - MARKER_PADDING
        }

        if(markerAddress.translationX != firstPoint) {
            markerAddress.translationX = firstPoint
        }
        if(markerAddress.translationY != secondPoint) {
            markerAddress.translationY = secondPoint
        }
    }

    override fun retry(response: WebAPIConnection.ResponseObject) = baseActivity?.retryDialog(response)
    override fun retry(response: RalvirexMessenger.ResponseObject) = baseActivity?.retryDialog(response)
}
