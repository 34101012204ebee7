/*
 * Shows a static, non-interactive route map with a pickup address label, an arch drawn through the
 * route's screen points, and an accept card whose fade overlay grows as a countdown runs. The view
 * model drives everything through LiveData. canUseMaps either requests the Google map or hides the
 * map views. Once the map is ready and laid out, onMapReady reports back through onMapLoaded.
 * latLongBoundary then fits the camera with setupPoints and picks the label's corner offset with
 * setupMarkerPoints. The views must be bound before the observers are attached. mapView stays null
 * until onMapReady, so map calls made before then do nothing.
 */
package com.ralvirex.driverapp.fragment.fob

import android.Manifest
import android.animation.ValueAnimator
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Point
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProvider

import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.util.UtilMethods.asLocation
import com.ralvirex.driverapp.util.UtilMethods.getDPToPixels
import com.ralvirex.driverapp.view.ArchView
import com.ralvirex.driverapp.viewmodel.fob.FobMapViewModel
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics

class FobMapFragment : BaseFragment(), OnMapReadyCallback, GoogleMap.OnCameraMoveListener, ContextProvider {

    companion object {
        private val MARKER_PADDING = getDPToPixels(58)
        private val MARKER_EDGE = getDPToPixels(8)
        private val LEFT_MARKER_EDGE = getDPToPixels(66)
    }

    private lateinit var viewModel: FobMapViewModel

    private lateinit var root: View

    private lateinit var addressPickUp: TextView
    private lateinit var pickUpValue: TextView
    private lateinit var pickUpUnits: TextView
    internal lateinit var okCard: CardView
    internal lateinit var fadeView: View
    private lateinit var arch: ArchView
    private lateinit var reject: TextView
    private lateinit var pickupMarkerAddress: View
    private lateinit var pickUpEta: View
    /**
     * Offset of the pickup label from its anchor point, built by getXY in setupMarkerPoints and
     * read by updateMarkerForPoint. It stays null until the first boundary emission has been
     * handled.
     */
    private var pickupAddressPoint: Point? = null
    /**
     * Set only in onMapReady; every map call before that goes through a safe call and does
     * nothing.
     */
    private var mapView: GoogleMap? = null
    private var mapLayoutMapListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Held so that onDestroyView can cancel the countdown before the views it resizes are gone.
     */
    private var countDownAnimator: ValueAnimator? = null
    private lateinit var mapViewGroup: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The value returned by the base class is ignored; this fragment's own inflated layout is
        // what gets returned.
        super.onCreateView(inflater, container, savedInstanceState)

        root = inflater.inflate(R.layout.fragment_fob_map, container, false)

        viewModel = ViewModelProvider(this)[FobMapViewModel::class.java]
        // Registering the view model as a lifecycle observer lets it react to this fragment's
        // lifecycle events directly.
        lifecycle.addObserver(viewModel)

        // Views must be bound first, because the observers and click listeners set up next write
        // to these lateinit fields.
        setupViews()
        setupObservers()
        setupButtons()

        return root
    }

    override fun onStart() {
        super.onStart()
        // The status bar takes the eligible colour only while the fragment is started; onStop sets
        // it back to transparent.
        requireActivity().window.statusBarColor =
            ContextCompat.getColor(requireContext(), R.color.fob_eligible_background)
    }

    override fun onStop() {
        super.onStop()
        requireActivity().window.statusBarColor =
            ContextCompat.getColor(requireContext(), R.color.transparent)
    }

    private fun setupViews() {
        pickupMarkerAddress = getRootView().findViewById(R.id.pickupMarkerAddress)
        pickUpEta = pickupMarkerAddress.findViewById(R.id.eta)
        pickUpEta.visibility = View.GONE
        pickUpUnits = pickupMarkerAddress.findViewById(R.id.units)
        pickUpValue = pickupMarkerAddress.findViewById(R.id.value)
        addressPickUp = pickupMarkerAddress.findViewById(R.id.address)

        okCard = root.findViewById(R.id.fob_map_count_down_card)
        fadeView = root.findViewById(R.id.fob_map_fade)
        mapViewGroup = getRootView().findViewById(R.id.google_map)
        arch = getRootView().findViewById(R.id.arch)

        reject = root.findViewById(R.id.fob_reject)
        val content = reject.text
        val underlinedContent = SpannableString(content)
        // The span covers the whole text, from 0 to its length, so the entire reject link is
        // underlined.
        underlinedContent.setSpan(UnderlineSpan(), 0, underlinedContent.length, 0)
        reject.text = underlinedContent

        mapLayoutMapListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                getRootView().viewTreeObserver.removeOnGlobalLayoutListener(this)

                val width: Int = mapViewGroup.width
                val height: Int = mapViewGroup.height
                // A zero width or height means the map has no size yet, so the camera fit is left
                // to the existing observer. Once sizes are real, observing again makes LiveData
                // redeliver its current boundary to this new observer, so the fit runs again.
                if (width > 0 && height > 0) {
                    viewModel.latLongBoundary.observe(viewLifecycleOwner) { latLngs ->
                        setupPoints(latLngs)
                        setupMarkerPoints(latLngs)
                    }
                }
            }

        }
        mapViewGroup.viewTreeObserver.addOnGlobalLayoutListener(mapLayoutMapListener)

        mapView?.setOnCameraMoveListener(this)
        mapView?.setOnCameraIdleListener {
            // A zoom of -1 is reported when there is no map or no camera position to read.
            val zoom = mapView?.cameraPosition?.zoom ?: -1.0f
            viewModel.onZoomLevelChanged(zoom)
        }
    }

    private fun setupButtons() {
        okCard.setOnClickListener {
            viewModel.onOkClicked(requireActivity())
        }

        reject.setOnClickListener {
            viewModel.onRejectClicked(requireActivity())
        }
    }

    private fun setupMap(isGoogleMaps: Boolean) {
        // When maps are allowed, the SupportMapFragment child calls onMapReady later. Otherwise
        // the map, the label and the arch are hidden and no map is ever set.
        if (isGoogleMaps) {
            val map =
                childFragmentManager.findFragmentById(R.id.google_map) as SupportMapFragment?
            map?.getMapAsync(this)
        } else {
            mapViewGroup.visibility = View.GONE
            pickupMarkerAddress.visibility = View.GONE
            arch.visibility = View.GONE
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mapView = googleMap

        try {
            val isNightMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
            // The style follows the app-wide default night mode, not the current configuration. If
            // the raw style resource is missing, the exception is recorded and the map keeps its
            // default style.
            mapView?.setMapStyle(
                MapStyleOptions.loadRawResourceStyle(requireContext(),
                    if (isNightMode) R.raw.night_style_json else R.raw.day_style_json
                )
            )
        } catch (ex: Resources.NotFoundException) {
            FirebaseCrashlytics.getInstance().recordException(ex)
        }

        // Every gesture and control is turned off, so the camera moves only when setupPoints moves
        // it.
        mapView?.uiSettings?.setAllGesturesEnabled(false)
        mapView?.uiSettings?.isIndoorLevelPickerEnabled = false
        mapView?.uiSettings?.isZoomControlsEnabled = false
        mapView?.uiSettings?.isRotateGesturesEnabled = false
        mapView?.uiSettings?.isMyLocationButtonEnabled = false
        mapView?.uiSettings?.isZoomGesturesEnabled = false

        // Without either fine or coarse location permission the method returns here. In that case
        // the camera-move listener is not attached and onMapLoaded is never called.
        if ((ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            )
                    != PackageManager.PERMISSION_GRANTED)
            && (ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED)
        ) {
            return
        }

        mapView?.setOnCameraMoveListener(this)
        mapView?.isMyLocationEnabled = false
        mapView?.isIndoorEnabled = false
        mapView?.isTrafficEnabled = false

        // If the map view already has a settled layout, the view model is told at once. Otherwise
        // a one-shot layout listener removes itself and tells it after the next layout pass.
        if (ViewCompat.isLaidOut(mapViewGroup) && !mapViewGroup.isLayoutRequested) {
            viewModel.onMapLoaded()
        } else {
            mapViewGroup.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int,
                    bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    viewModel.onMapLoaded()
                }
            })
        }
    }

    override fun getRootView(): View {
        return root
    }

    private fun setupObservers() {

        viewModel.canActionJob.observe(viewLifecycleOwner) { canAction ->
            okCard.visibility =
                if (canAction) View.VISIBLE else View.GONE
            // The accept card and the reject link are always shown or hidden together.
            reject.visibility = if (canAction) View.VISIBLE else View.GONE
        }

        viewModel.latLongBoundary.observe(viewLifecycleOwner) { latLngs ->
            setupPoints(latLngs)
            setupMarkerPoints(latLngs)
        }

        viewModel.pickUpAddress.observe(viewLifecycleOwner) { address ->
            addressPickUp.text = address
            addressPickUp.setTextColor(ContextCompat.getColor(requireContext(), R.color.eta_text))
            pickupMarkerAddress.visibility = View.VISIBLE
        }

        viewModel.distanceFromPickUp.observe(viewLifecycleOwner) { distanceAway ->
            pickUpEta.visibility = if (distanceAway.amount.isNotEmpty()) View.VISIBLE else View.GONE
            pickUpValue.text = distanceAway.amount
            pickUpUnits.setText(distanceAway.units)
        }

        viewModel.canUseMaps.observe(viewLifecycleOwner) { canUse ->
            setupMap(canUse)
        }

        viewModel.taxiLocLiveData.observe(viewLifecycleOwner) { booking ->
            booking.addMarker(mapView)
            // The booking is added as a lifecycle observer each time a value arrives, and its
            // marker is placed on mapView, which may still be null.
            lifecycle.addObserver(booking)
        }

        viewModel.timeOutLiveData.observe(viewLifecycleOwner) { timeOutMillis ->
            if (ViewCompat.isLaidOut(okCard) && !okCard.isLayoutRequested) {
                // Only the newest animator is kept in countDownAnimator, and that is the one
                // onDestroyView cancels.
                val animator = ValueAnimator.ofInt(0, okCard.width).also { countDownAnimator = it }
                animator.addUpdateListener { valueAnimator ->
                    val value = valueAnimator.animatedValue as Int
                    fadeView.layoutParams.width = value
                    fadeView.layoutParams.height = (okCard.height)
                    fadeView.requestLayout()
                }
                animator.duration = timeOutMillis
                animator.start()
            } else {
                okCard.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View, left: Int, top: Int, right: Int,
                        bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                    ) {
                        v.removeOnLayoutChangeListener(this)
                        val animator = ValueAnimator.ofInt(0, okCard.width).also { countDownAnimator = it }
                        animator.addUpdateListener { valueAnimator ->
                            val value = valueAnimator.animatedValue as Int
                            fadeView.layoutParams.width = value
                            fadeView.layoutParams.height = (okCard.height)
                            fadeView.requestLayout()
                        }
                        animator.duration = timeOutMillis
                        animator.start()
                    }
                })
            }
        }
    }

    internal fun setupPoints(latLngs: List<LatLng>) {
        val horizontal = getDPToPixels(16).toInt()
        val top = getDPToPixels(130).toInt()
        val bottom = getDPToPixels(200).toInt()

        // This padding keeps the fitted bounds clear of the 130 dp top area and the 200 dp bottom
        // area drawn over the map.
        mapView?.setPadding(horizontal, top, horizontal, bottom)

        mapView?.cameraPosition
        val projection = mapView?.projection
        // A null projection means the map is not ready yet, so the label and the arch are hidden
        // until a later emission.
        if (projection == null) {
            pickupMarkerAddress.visibility = View.GONE
            arch.visibility = View.GONE
            return
        }

        val latLongBoundsBuilder = LatLngBounds.Builder()
        // latLngs must not be empty, because building bounds with no points included throws.
        for (latLng in latLngs) {
            latLongBoundsBuilder.include(latLng)
        }

        val width = resources.displayMetrics.widthPixels
        // The padding is sized from the screen, not the map view. For a 1080 x 2340 screen, height
        // is 780, smallerEdge is 780 and minSize is 156. Since 312 is below both 1080 and 780, the
        // padding is 156; otherwise it would be 0.
        val height = resources.displayMetrics.heightPixels / 3

        if (width > 0 && height > 0) {
            val smallerEdge = width.coerceAtMost(height)
            val padding = 5
            val minSize = smallerEdge / padding
            val padding2 = minSize * 2
            val finalPadding = if (padding2 < width && padding2 < height) minSize else 0

            mapView!!.moveCamera(
                CameraUpdateFactory.newLatLngBounds(
                    latLongBoundsBuilder.build(),
                    finalPadding
                )
            )
        }

        // The idle listener is set again on each call, so zoom changes keep reaching the view
        // model once the map exists.
        mapView?.setOnCameraIdleListener {
            val zoom = mapView?.cameraPosition?.zoom ?: -1.0f
            viewModel.onZoomLevelChanged(zoom)
        }

        // The projection is read again after moveCamera so the screen points match the new camera.
        // If it cannot be read, the older projection is used.
        val movedProjection = mapView?.projection ?: projection
        val mapPoints = latLngs.map {
            movedProjection.toScreenLocation(it)
        }

        if (mapPoints.isNotEmpty()) {
            // The arch is drawn through every route point, and the first point anchors the pickup
            // label.
            arch.setPoints(mapPoints.toTypedArray())

            val mPoint = mapPoints.first()

            // pickupAddressPoint is only computed later, in setupMarkerPoints. So on the first
            // emission it is null and the label is not moved; after that, the previous emission's
            // offset is used.
            updateMarkerForPoint(mPoint, pickupMarkerAddress, pickupAddressPoint)
        }
    }

    private fun updateMarkerForPoint(mPoint: Point, markerAddress: View, addressPoint: Point?) {
        // Only the vertical part of the offset is applied; the label's X position is left to the
        // layout.
        if (addressPoint == null) return

        markerAddress.visibility = View.VISIBLE

        // For example, an anchor at y = 600 with an offset of -70 gives a translationY of 530.
        val newY: Float = (addressPoint.y + mPoint.y).toFloat()

        // Update Y
        if (markerAddress.translationY != newY) {
            // The write is skipped when the value is unchanged, which avoids extra invalidation
            // when the same boundary arrives again.
            markerAddress.translationY = newY
        }
    }

    internal fun setupMarkerPoints(booking: List<LatLng>) {
        // first() throws on an empty list, so there must be at least one point. With a single
        // point, the bearing is taken from a location to itself.
        val first = booking.first()
        val last = booking.last()

        val location1 = first.asLocation("")
        val location2 = last.asLocation("")

        // Bearing in degrees east of true north
        var bearing: Float = location1.bearingTo(location2)
        // bearingTo gives -180..180, so -90 becomes 270 here: LEFT, and TOP because 270 is not
        // above 270. A bearing of -30 becomes 330, which gives LEFT|BOTTOM.
        bearing = (bearing + 360.0f) % 360.0f // Normalise to 0..360

        val leftRight = if (bearing < 180.0f) {
            Gravity.RIGHT
        } else {
            Gravity.LEFT
        }

        val finalGrav = if (bearing < 90.0f || bearing > 270.0f) { //North / South
            (leftRight or Gravity.BOTTOM)
        } else {
            (leftRight or Gravity.TOP)
        }

        // getXY reads the label's current measured size, which is 0 until it has been laid out.
        pickupAddressPoint = pickupMarkerAddress.getXY(finalGrav)
    }

    /**
     * Works from a 40 dp box centred on the anchor. Measured in dp, TOP gives y = -20 minus the
     * view height, which puts the label above the anchor, and BOTTOM gives y = +20. LEFT gives x =
     * 28 minus the view width, and RIGHT gives x = -28. A null receiver, or gravity with no
     * matching bits, leaves the offset at 0,0.
     */
    private fun View?.getXY(gravity: Int): Point {
        val width = getDPToPixels(40).toInt()
        val height = getDPToPixels(40).toInt()
        val fWidth = width.toFloat()
        val fHeight = height.toFloat()

        val centerX = -(fWidth / 2)
        val centerY = -(fHeight / 2)

        var yValue = 0f
        var xValue = 0f
        if (this != null) {
            val myWidth = this.width.toFloat()
            val myHeight = this.height.toFloat()

            // The masks isolate each axis. For example, LEFT|BOTTOM keeps BOTTOM here and LEFT in
            // the horizontal check below.
            if (gravity and Gravity.VERTICAL_GRAVITY_MASK > 0) {
                yValue = when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                    Gravity.TOP -> {
                        centerY - myHeight
                    }
                    Gravity.BOTTOM -> {
                        centerY + fHeight
                    }
                    else -> {
                        0f
                    }
                }
            }

            if (gravity and Gravity.HORIZONTAL_GRAVITY_MASK > 0) {
                xValue = when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
                    Gravity.LEFT -> {
                        centerX + fWidth - myWidth + getDPToPixels(8)
                    }
                    Gravity.RIGHT -> {
                        centerX - getDPToPixels(8)
                    }
                    else -> {
                        0f
                    }
                }
            }
        }

        return Point(xValue.toInt(), yValue.toInt())
    }

    override fun onCameraMove() {
        viewModel.onCameraMoved()
    }

    override fun log(msg: String) {
        MainApplication.log(msg)
    }

    override fun onDestroyView() {
        // Cancelling before the view is destroyed stops update callbacks from resizing fadeView
        // after its view is gone.
        countDownAnimator?.cancel()
        countDownAnimator = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The map's camera listeners are cleared so the map no longer calls back into this
        // fragment or its view model.
        mapView?.setOnCameraMoveListener(null)
        mapView?.setOnCameraIdleListener(null)
    }
}
