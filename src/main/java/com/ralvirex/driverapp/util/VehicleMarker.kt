/*
 * Keeps a vehicle icon on a Google Map in step with incoming position and heading updates, and
 * animates moves of up to 500 m. updateMarker sets the target through the position and rotation
 * setters, which write each value into a shared MarkerOptions and, once the marker exists, into
 * the live Marker. Two ValueAnimators then replay the move from the previous values by writing
 * back through the same setters. The heading picks one of 24 car images 15 degrees apart plus a
 * small residual rotation, and zoom sets the image size. getMarkerIcon returns null until
 * addMarker has run, and onDestroy drops the marker and stops the animations.
 */
package com.ralvirex.driverapp.util

import android.animation.TypeEvaluator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlin.math.pow

class VehicleMarker(
    incomingPosition: LatLng,
    incomingRotation: Float,
    incomingZoom: Float,
) : DefaultLifecycleObserver {
    /**
     * Declared before markerOptions, so it is already false while markerOptions is built; the
     * first icon is therefore null, and addMarker sets the real one.
     */
    var isAddedToMap = false
    var position: LatLng = incomingPosition
        set(value) {
            field = value
            // Writing into markerOptions as well means a marker added later starts at the latest
            // position.
            markerOptions.position(value)
            marker?.position = markerOptions.position
        }
    var rotation: Float = getSafeRotation(incomingRotation)
        set(value) {
            // RotationEvaluator can produce values outside [0, 360), and they are folded back into
            // range here.
            field = getSafeRotation(value)
            markerOptions.rotation(getMarkerRotation(rotation))
            // A new heading may select a different car image, so the icon is rebuilt along with
            // the residual rotation.
            markerOptions.icon(getMarkerIcon(rotation, zoom))
            marker?.rotation = markerOptions.rotation
            marker?.setIcon(markerOptions.icon)
        }
    private var zoom = incomingZoom
        set(value) {
            field = value
            markerOptions.icon(getMarkerIcon(rotation, value))
            marker?.setIcon(markerOptions.icon)
        }

    private var marker: Marker? = null
    private val markerOptions = MarkerOptions().apply {
        // Each marker gets a random z-index in [1, 2), which fixes its stacking order among
        // overlapping vehicle markers.
        zIndex((1 + Math.random()).toFloat())
        position(this@VehicleMarker.position)
        rotation(getMarkerRotation(this@VehicleMarker.rotation))
        icon(getMarkerIcon(this@VehicleMarker.rotation, this@VehicleMarker.zoom))
        // A centred anchor makes the residual rotation turn the image about its middle.
        anchor(CENTRE, CENTRE)
    }
    private var size: Int = 0
    private var positionAnimation: ValueAnimator? = null
    private var rotationAnimation: ValueAnimator? = null
    private var bitmapDescriptor: BitmapDescriptor? = null
    private var vehicleNumber = 0

    fun updateMarker(
        incomingPosition: LatLng,
        incomingRotation: Float,
        incomingDuration: Long = -1,
    ) {
        // Measured before the setters below replace position. Both points are non-null here, so
        // distanceTo cannot return null.
        val distance = position.distanceTo(incomingPosition)!!

        val previousPosition = position
        val previousRotation = rotation
        // The setters move the marker straight to the target, and any animation started below then
        // replays the move from the previous values.
        position = incomingPosition
        rotation = incomingRotation

        // A jump of more than 500 m, or having no marker on the map yet, skips animation and
        // leaves the marker at the new values.
        if ((distance > 500f) || (marker == null)) {
            cancelAnimation()
            return // 500 meters
        }

        if (distance > 1) {
            // Cancelling first stops the older animators from writing stale values over the new
            // ones.
            cancelAnimation()

            val newPositionAnimation = ValueAnimator().apply {
                setObjectValues(previousPosition, incomingPosition)
                setEvaluator(LatLngEvaluator())
                addUpdateListener {
                    position = it.animatedValue as LatLng
                }
                duration = getSafeDuration(incomingDuration, distance)
                interpolator = LinearInterpolator()
            }

            newPositionAnimation.start()
            positionAnimation = newPositionAnimation

            // For moves over 10 m, the heading follows the direction travelled from the previous
            // point to the new one. Shorter moves use the reported rotation.
            val newRotation = if ((distance > MIN_DISTANCE_TO_ROTATE)) {
                previousPosition.bearingTo(incomingPosition)
            } else {
                incomingRotation
            }

            val newRotationAnimation = ValueAnimator().apply {
                setObjectValues(previousRotation, newRotation)
                setEvaluator(RotationEvaluator())
                addUpdateListener {
                    rotation = it.animatedValue as Float
                }
                // Example: turning from 350 to 10 degrees covers 20 degrees, which takes 100 ms.
                duration = getRotationDuration(previousRotation, newRotation)
                interpolator = AccelerateDecelerateInterpolator()
            }

            newRotationAnimation.start()
            rotationAnimation = newRotationAnimation
        }
    }

    /**
     * A non-positive duration means none was given. In that case the duration is 50 ms per metre,
     * clamped to 1 to 15 s, so 100 m gives 5000 ms and 10 m gives 1000 ms.
     */
    private fun getSafeDuration(duration: Long, distance: Float): Long {
        return if (duration <= 0L) {
            (distance * DURATION_PER_METER).toLong().coerceIn(
                MARKER_ANIMATION_DURATION_MIN,
                MARKER_ANIMATION_DURATION_MAX
            )

        } else {
            duration
        }
    }

    /**
     * Example: 370 becomes 10, and -30 becomes 330.
     */
    private fun getSafeRotation(rotation: Float) = rotation.mod(CIRCLE).let { safeRotation ->
        if (safeRotation < 0) safeRotation + CIRCLE else safeRotation
    }

    /**
     * Takes the shorter arc between the two headings at 5 ms per degree, so a turn lasts at most
     * 900 ms.
     */
    private fun getRotationDuration(oldRotation: Float, newRotation: Float): Long {
        val rotationDifference = Math.abs(oldRotation - newRotation).mod(CIRCLE).let { safeRotationDifference ->
            if (safeRotationDifference > HALF_CIRCLE) CIRCLE - safeRotationDifference else safeRotationDifference
        }

        return (rotationDifference * DURATION_PER_DEGREE).toLong()
    }

    /**
     * Returns the distance in metres from Location.distanceBetween, or null if either point is
     * null.
     */
    fun LatLng?.distanceTo(lastLocation: LatLng?): Float? {
        return if (lastLocation != null && this != null) {
            val results = FloatArray(1)
            Location.distanceBetween(
                this.latitude,
                this.longitude,
                lastLocation.latitude,
                lastLocation.longitude,
                results
            )
            results[0]
        } else {
            null
        }
    }

    /**
     * Location.bearingTo gives degrees east of true north in the range -180 to 180, and the
     * rotation setter folds this into [0, 360).
     */
    private fun LatLng.bearingTo(lastLocation: LatLng): Float {
        return this.toLocation().bearingTo(lastLocation.toLocation())
    }

    fun LatLng.toLocation(): Location {
        val location = Location("Latlng")
        location.latitude = this.latitude
        location.longitude = this.longitude
        return location
    }

    /**
     * Full size at zoom 10 and above. Below that, the size shrinks by (zoom / 10)^1.2, so zoom 5
     * gives about 0.44 of full size.
     */
    private fun getVehicleSize(zoom: Float): Int {
        return   if(zoom >= minZoom){
            VEHICLE_SIZE.toInt()
        }
        else (VEHICLE_SIZE * (zoom / minZoom).pow(shrinkRate)).toInt()

    }

    // Residual rotation left after picking the nearest 15-degree car image
    private fun getMarkerRotation(rotation: Float): Float {
        // Example: 20 degrees leaves +5 on top of the 15-degree image, and 10 degrees leaves -5 on
        // top of the same image.
        return (rotation + 7.5f) % 15f - 7.5f
    }

    // Maps the heading to one of the 24 car images, 15 degrees apart
    private fun getVehicleNumber(rotation: Float): Int {
        // Headings round to the nearest 15 degrees, and image numbers run against the heading: 0
        // selects 1, 15 selects 24, and 345 selects 2. For instance, 7.4 selects 1 and 7.6 selects
        // 24.
        return ((367.5 - rotation) / 15).toInt() % 24 + 1
    }

    /**
     * Only the first call with a non-null map adds the marker. The flag is set before the icon is
     * built because getMarkerIcon returns null until it is true.
     */
    fun addMarker(map: GoogleMap?) {
        if (map != null && !isAddedToMap) {
            isAddedToMap = true
            markerOptions.icon(getMarkerIcon(rotation, zoom))
            marker = map.addMarker(markerOptions)
        }
    }

    /**
     * Clearing the reference and the flag lets a later addMarker add a fresh marker. Cancelling
     * stops the animators from updating position and rotation.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        marker = null
        isAddedToMap = false

        cancelAnimation()
    }

    private fun getMarkerIcon(rotation: Float, zoom: Float): BitmapDescriptor? {

        if (isAddedToMap.not()) {
            return null
        }

        val newVehicleNumber = getVehicleNumber(rotation)

        val newVehicleSize = getVehicleSize(zoom)

        vehicleNumber = newVehicleNumber
        size = newVehicleSize

        // A new scaled bitmap is made on every call, whether the heading or the zoom changed.
        bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(
            getDefaultBitmap(newVehicleNumber).let { bitmap ->
                Bitmap.createScaledBitmap(
                    bitmap,
                    newVehicleSize,
                    newVehicleSize,
                    false,
                )
            }
        )

        return bitmapDescriptor
    }

    private fun getDefaultBitmap(number: Int): Bitmap {
        val context = MainApplication.getContext()
        // getIdentifier returns 0 when no drawable with this name exists, and in that case
        // car_white_1 is used instead.
        val resourceId = context.resources.getIdentifier("car_white_$number", "drawable", context.packageName)
        val drawableId = if (resourceId == 0) R.drawable.car_white_1 else resourceId
        val drawable = ContextCompat.getDrawable(context, drawableId)
        // The drawable must be a BitmapDrawable, otherwise this cast throws.
        return (drawable as BitmapDrawable).bitmap
    }

    private fun cancelAnimation() {
        positionAnimation?.run {
            if (isRunning) {
                cancel()
            }
        }

        rotationAnimation?.run {
            if (this.isRunning) {
                cancel()
            }
        }
    }

    private class LatLngEvaluator : TypeEvaluator<LatLng> {
        override fun evaluate(fraction: Float, startValue: LatLng, endValue: LatLng): LatLng {
            // A straight blend of latitude and longitude. For example, from (10, 20) to (12, 24)
            // at fraction 0.5 gives (11, 22).
            val lat = startValue.latitude * (1 - fraction) + endValue.latitude * fraction
            val lng = startValue.longitude * (1 - fraction) + endValue.longitude * fraction
            return LatLng(lat, lng)
        }
    }

    private class RotationEvaluator : TypeEvaluator<Float> {
        // Interpolates between two angles along the shorter way round the circle.
        override fun evaluate(fraction: Float, startValue: Float, endValue: Float): Float {
            val difference = endValue - startValue
            val direction = when {
                // Example: from 350 to 10 the difference is -340, which is below -180, so 360 is
                // added and the turn becomes +20. At fraction 0.5 this returns 360, which the
                // rotation setter folds to 0.
                difference > HALF_CIRCLE -> -CIRCLE
                difference < -HALF_CIRCLE -> CIRCLE
                else -> 0f
            }

            return startValue + fraction * (difference   + direction )
        }
    }

    companion object {
        private const val MIN_DISTANCE_TO_ROTATE = 10
        /**
         * Milliseconds of animation per metre moved, since ValueAnimator durations are in
         * milliseconds.
         */
        private const val DURATION_PER_METER = 50
        private const val DURATION_PER_DEGREE = 5
        private const val CIRCLE = 360f
        private const val HALF_CIRCLE = 180f
        const val MARKER_ANIMATION_DURATION_MIN = 1000L
        const val MARKER_ANIMATION_DURATION_MAX = 15000L

        private val VEHICLE_SIZE = UtilMethods.getDPToPixels(60)

        const val CENTRE = 0.5f
    }

    private val minZoom = 10f
    private val shrinkRate = 1.2f
}
