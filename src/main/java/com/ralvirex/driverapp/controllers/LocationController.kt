/*
 * Collects device positions from the Play Services fused client, or from the platform location
 * manager when Play Services are missing or the fused request fails, filters them, and passes
 * accepted fixes to registered listeners. Every fix goes through onLocationChanged, which runs the
 * mock and accuracy checks, reports the fix to GpsController and applies an accuracy-based wait.
 * It then corrects the heading and calls checkLocation, which throttles by distance, bearing and
 * time before storing location and prevLocation and notifying observers. While the device stands
 * still, accelerometer and magnetometer readings are averaged into a compass heading that can push
 * a copy of the stored fix through checkLocation. All state lives in this singleton, and
 * checkLocation builds up busy and clear totals that sendLogging reports and then clears.
 */
package com.ralvirex.driverapp.controllers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.gps.controllers.GpsController
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.util.UtilMethods
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin

/**
 * Implements both the platform and the Play Services location listener interfaces, so one
 * onLocationChanged handles fixes from either source; it also receives the sensor callbacks used
 * for the compass heading.
 */
object LocationController : SensorEventListener, LocationListener, com.google.android.gms.location.LocationListener {

    /**
     * Fixes accepted by timePassed must be more than this many milliseconds apart.
     */
    private const val INTERVAL = 1000L
    /**
     * FAST_UPDATES is used while highRate is set, that is while working; SLOW_UPDATES is used
     * otherwise.
     */
    private const val FAST_UPDATES = 1000L
    private const val SLOW_UPDATES = 30000L

    /**
     * checkLocation drops a fix that is within 10 m of the stored fix and whose bearing differs
     * from it by 36 degrees or less.
     */
    private const val MIN_DISTANCE = 10f
    private const val MIN_BEARING = 36f
    /**
     * MIN_TIME is the number of seconds stopped before a compass heading may produce a fix.
     * MIN_SPEED, in metres per second, separates moving from stopped in calculateHeading.
     */
    private const val MIN_TIME = 30
    private const val MIN_SPEED = 3.0f

    /**
     * Largest accepted accuracy radius, in metres, when network locations are not allowed.
     */
    private const val GPS_ACCURACY = 50f

    private const val SECONDS_120 = 120000L
    private const val SECONDS_30 = 30000L

    /**
     * start compares started and highRate with the wanted rate to skip a restart that would change
     * nothing.
     */
    private var started = false
    private var highRate = false
    private var locationSentToService = false

    // Used when Google Play Services are not available
    private var useLocationManager: Boolean = false
    /**
     * Fetched once, when the object loads, from the application context.
     */
    private val locationManager = MainApplication.getContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Guards startLocationUpdates against a second request and tells updateRate whether a restart
     * is needed. stop clears it.
     */
    private var requestingLocationUpdates = false
    private var fusedLocationClient: FusedLocationProviderClient
    private var locationCallback: LocationCallback

    /**
     * Wall-clock time of the last fix that passed checkLocation's filters. checkLocation adds the
     * gap since then to the busy or clear duration.
     */
    private var timeLog = 0L

    /**
     * Time of the last acceptance in timePassed.
     */
    private var prevTime = 0L

    /**
     * Latest accepted fix, written only by checkLocation. prevLocation holds the fix accepted
     * before it.
     */
    @JvmStatic
    var location: Location? = null
        private set
    var prevLocation: Location? = null
        private set
    /**
     * Set by calculateHeading. While it is true, onSensorChanged ignores every event.
     */
    private var moving = false

    /**
     * Time the device was first seen stopped, or 0 while it is moving.
     */
    private var stopMovingTime = 0L

    /**
     * Last compass azimuth kept by onSensorChanged, compared against new averages. bearings
     * buffers raw readings until there are 8, and gravity holds the latest accelerometer values.
     */
    private var bearing = 0f
    private val bearings = mutableListOf<Float>()
    private var gravity: FloatArray? = null
    /**
     * Nano time at which isValidLocation began holding back a less accurate fix, or 0 when no wait
     * is running.
     */
    private var startWaitTime = 0L

    /**
     * Totals split by StatusController.isBusy, added to by checkLocation only while working, and
     * cleared by sendLogging. Accuracy and distance are in metres, durations in milliseconds.
     */
    private var clearAccuracy = 0f
    private var clearAccuracyCount = 0L
    private var busyAccuracy = 0f
    private var busyAccuracyCount = 0L
    private var clearDistance = 0f
    private var busyDistance = 0f
    private var clearDuration = 0L
    private var busyDuration = 0L

    private val observers = mutableListOf<LocationController.Listener>()
    private val mockObservers = mutableListOf<LocationController.MockLocationListener>()

    /**
     * isMocked calls these when fixes switch between mock and real, relative to
     * Configuration.isMockLocations.
     */
    interface MockLocationListener {
        fun onMockLocation()
        fun onMockLocationFinished()
    }

    fun interface Listener {
        fun onLocationUpdated(location: Location?)
    }

    /**
     * Logs averages only after more than 100 accepted fixes in either state, but clears all totals
     * on every call, so each report covers one period.
     */
    fun sendLogging() {
        if ((clearAccuracyCount > 100) || (busyAccuracyCount > 100)) {
            // Fractional hours; for example, 5,400,000 ms gives 1.5.
            val clearDurationInHours = clearDuration.toFloat() / TimeUnit.HOURS.toMillis(1)
            val busyDurationInHours = busyDuration.toFloat() / TimeUnit.HOURS.toMillis(1)

            val clearDistanceKm = clearDistance / 1000f
            val busyDistanceKm = busyDistance / 1000f

            // Average speed in km/h; for example, 12 km over 0.5 h gives 24.
            val averageSpeedClear = clearDistanceKm / clearDurationInHours
            val averageSpeedBusy = busyDistanceKm / busyDurationInHours

            // Mean accuracy radius in metres per counted fix.
            val averageAccuracyClear = clearAccuracy / clearAccuracyCount
            val averageAccuracyBusy = busyAccuracy / busyAccuracyCount

            val bundle = bundleOf(
                "Average_Speed_Busy" to averageSpeedBusy,
                "Average_Speed_Clear" to averageSpeedClear,
                "Distance_Traveled_Busy" to busyDistanceKm,
                "Distance_Traveled_Clear" to clearDistanceKm,
                "Average_Accuracy_Busy" to averageAccuracyBusy,
                "Average_Accuracy_Clear" to averageAccuracyClear
            )

            MainApplication.getAnswers().logEvent("Location", bundle)
        }

        //Reseting everything

        clearDistance = 0f
        busyDistance = 0f

        clearAccuracy = 0f
        busyAccuracy = 0f

        clearAccuracyCount = 0L
        busyAccuracyCount = 0L

        clearDuration = 0
        busyDuration = 0
    }

    /**
     * Both location sources end up here. Mock fixes and fixes that fail isAccurate are dropped
     * before GpsController sees them. isValidLocation only holds back the local pipeline, so
     * GpsController still receives the less accurate fixes held back during a wait. Any exception
     * is recorded and swallowed.
     */
    override fun onLocationChanged(location: Location) {
        try {
            if (isMocked(location))
                return

            if (!isAccurate(location))
                return

            // Fixes without accuracy were already rejected by isAccurate, so this value is not
            // null here.
            val accuracy = if (location.hasAccuracy()) abs(location.accuracy) else null

            GpsController.onLocationReceived(
                location.time,
                location.latitude,
                location.longitude,
                accuracy,
                location.speed,
                location.bearing.toDouble()
            )

            if (!isValidLocation(location))
                return

            // calculateHeading runs before checkLocation so that a bearing derived from movement
            // is the one compared against the stored fix.
            calculateHeading(location)
            checkLocation(location)
            // Runs after checkLocation, so it sees any fix just stored.
            ZoneDistanceController.calculateDistances()

            checkArrivedLocation()

            if (!locationSentToService && useLocationManager) return

            locationSentToService = true
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private var arrivedLocation: Location? = null
    private var pickupLocation: Location? = null

    /**
     * Drives the meter-on reminder. While the setting is on, the ringback is done and the meter in
     * use is not running, the first call records the current fix as arrivedLocation and the pickup
     * point from the current job stage. Later calls flash the swipe bar once the device is at
     * least the tolerance away from both points, and the sound plays only once. When the condition
     * fails, flashing stops and both anchor points are cleared, so the next job starts fresh.
     */
    @JvmStatic
    fun checkArrivedLocation() {
        val status = StatusController.status

        if (ApiConfiguration._driverSettings != null && ApiConfiguration.getDriverSettings().useMeterOnReminder() && status != null && status.RingbackDone && ((MeterController.isUsingInternalMeter() && !MeterController.isInternalMeterActive()) || (MeterController.isUsingExternalMeter() && !MeterController.isExternalMeterActive()))) {
            val locationNow = location

            // Each missing anchor is filled and the distance check waits for a later call. If the
            // pickup stays null, it is looked up again on each call.
            if (arrivedLocation == null || pickupLocation == null || locationNow == null) {
                if (locationNow == null)
                    return

                if (arrivedLocation == null)
                    arrivedLocation = locationNow

                if (pickupLocation == null) {
                    pickupLocation = UtilMethods.toLocation("pickupLocation", JobController.getCurrentStage())
                }
                return
            }

            val meterOnTolerance = ApiConfiguration.driverSettings.meterOnReminderTolerance.toFloat()
            // Example: with a tolerance of 200, a fix 250 m from the arrival point and 300 m from
            // the pickup triggers the reminder, while a fix 150 m from either does not.
            if (arrivedLocation!!.distanceTo(locationNow) >= meterOnTolerance && pickupLocation!!.distanceTo(locationNow) >= meterOnTolerance) {
                TaxiStateController.startFlashingSwipeBar()
                if (!MeterController.meterOnReminderSoundPlayed) {
                    SoundController.playSound(SoundController.SoundType.METER_NOT_STARTED)
                    MeterController.meterOnReminderSoundPlayed = true
                }
            }
        } else {
            TaxiStateController.stopFlashingSwipeBar()
            MeterController.meterOnReminderSoundPlayed = false
            arrivedLocation = null
            pickupLocation = null
        }
    }

    /**
     * updateRate restarts only when updates are already being requested, and start then returns
     * early unless the working status changed the wanted rate.
     */
    @JvmStatic
    fun attach(observer: LocationController.Listener) {
        observers.add(observer)
        updateRate()
    }

    @JvmStatic
    fun attach(observer: LocationController.MockLocationListener) {
        mockObservers.add(observer)
    }

    @JvmStatic
    fun remove(observer: LocationController.Listener) {
        observers.remove(observer)
        updateRate()
    }

    @JvmStatic
    fun remove(observer: LocationController.MockLocationListener) {
        mockObservers.remove(observer)
    }

    @JvmStatic
    fun gatLastKnownLocation(): Location? {
        location?.let { return it }

        locationManager?.let { manager ->
            if (permissionsGranted()) {
                val gpsLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                return gpsLocation ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            }
        }

        return null
    }

    @JvmStatic
    fun start() {
        val highAccurate = StatusController.isWorking

        if (started && highRate == highAccurate)
            return

        stop()
        started = true
        highRate = highAccurate
        this.startLocationUpdates()
        registerSensors()
    }

    /**
     * Both sensors feed onSensorChanged at the normal delay.
     */
    private fun registerSensors() {
        val sensorManager = MainApplication.getContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager? ?: return
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL)
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL)
    }

    @JvmStatic
    fun stop() {
        try {
            started = false
            requestingLocationUpdates = false
            (MainApplication.getContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager?)?.unregisterListener(this)

            if (useLocationManager)
                locationManager?.removeUpdates(this)

            fusedLocationClient.removeLocationUpdates(locationCallback)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    @JvmStatic
    fun reset() {
        stop()
        useLocationManager = false
    }

    /**
     * A fix without accuracy is always rejected. With network locations allowed any radius passes;
     * otherwise 45 m passes and 60 m fails.
     */
    private fun isAccurate(newLocation: Location): Boolean {
        if (!newLocation.hasAccuracy())
            return false

        return Configuration.allowNetworkLocations || newLocation.accuracy <= GPS_ACCURACY
    }

    /**
     * A wait applies only when network locations are allowed and the new fix is no more accurate
     * than the stored one. The first such fix starts the timer and is refused, and later ones are
     * refused until getWaitTime seconds have passed. For example, 150 m gives 5 s. Any fix that
     * gets through resets the timer.
     */
    private fun isValidLocation(newLocation: Location): Boolean {
        val newAccuracy = newLocation.accuracy
        val isLessAccurate = location != null && newAccuracy >= location!!.accuracy

        if (Configuration.allowNetworkLocations && isLessAccurate) {
            val waitTime = getWaitTime(newAccuracy)
            if (waitTime > 0L) {
                if (startWaitTime == 0L) {
                    startWaitTime = System.nanoTime()
                    return false
                }

                val duration = System.nanoTime() - startWaitTime
                if (TimeUnit.NANOSECONDS.toSeconds(duration) < waitTime)
                    return false
            }
        }

        startWaitTime = 0L

        return true
    }

    /**
     * Nothing is checked when mocks are allowed. Listeners hear only of a change relative to
     * Configuration.isMockLocations, which this method reads but never writes.
     */
    private fun isMocked(newLocation: Location): Boolean {
        if (Configuration.allowMockLocations)
            return false

        val mocked = newLocation.isFromMockProvider
        if (mocked && !Configuration.isMockLocations) {
            for (item in mockObservers) {
                item.onMockLocation()
            }
        } else if (!mocked && Configuration.isMockLocations) {
            for (item in mockObservers) {
                item.onMockLocationFinished()
            }
        }

        return mocked
    }

    /**
     * Iterating over a copy lets a listener attach or remove itself during the callback without a
     * concurrent-modification error.
     */
    private fun notifyAllObservers() {
        for (item in observers.toList()) {
            item.onLocationUpdated(location)
        }
    }

    private fun isPlayServicesEnabled(): Boolean {
        val result = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(MainApplication.getContext())

        return result == ConnectionResult.SUCCESS
    }

    /**
     * Reached from onLocationChanged and from the compass path. The first fix skips the distance
     * test, because distance is null. While working, the distance, accuracy and elapsed time of
     * each accepted fix are added to the busy or clear totals.
     */
    private fun checkLocation(newLocation: Location) {

        val distance = location?.distanceTo(newLocation)
        val angularDistance = if (location != null) UtilMethods.bearingDiff(location!!.bearing, newLocation.bearing) else 0f

        if (distance != null && distance <= MIN_DISTANCE && angularDistance <= MIN_BEARING) {
            return
        }

        // timePassed advances prevTime as a side effect, so it is checked only after the distance
        // test has passed.
        if (!timePassed())
            return

        if (location != null && StatusController.isWorking) {
            if (StatusController.isBusy) {
                busyDistance += location!!.distanceTo(newLocation)

                busyAccuracy += newLocation.accuracy
                busyAccuracyCount += 1

                busyDuration += (System.currentTimeMillis() - timeLog)

            } else {
                clearDistance += location!!.distanceTo(newLocation)

                clearAccuracy += newLocation.accuracy
                clearAccuracyCount += 1

                clearDuration += (System.currentTimeMillis() - timeLog)
            }
        }

        timeLog = System.currentTimeMillis()

        prevLocation = location
        location = newLocation
        notifyAllObservers()
    }

    /**
     * Returns true and moves prevTime forward only when more than 1000 ms have passed; for
     * example, 1001 ms after the last acceptance.
     */
    private fun timePassed(): Boolean {
        val time = System.currentTimeMillis()
        if (time > prevTime + INTERVAL) {
            prevTime = time
            return true
        }

        return false
    }

    /**
     * When moving, the fix's bearing is overwritten with the direction from the stored fix and the
     * stop time is cleared. When stopped, only the first stationary fix records the stop time,
     * which onSensorChanged then waits on.
     */
    private fun calculateHeading(newLocation: Location) {
        if (location == null)
            return

        val locationTimeDiffSeconds = (newLocation.time - location!!.time) / 1000f
        // Moving means faster than 3 m/s. For example, 40 m over 10 s is 4 m/s. The time gap is
        // kept in fractional seconds.
        moving = location!!.distanceTo(newLocation) / locationTimeDiffSeconds > MIN_SPEED
        if (moving) {
            newLocation.bearing = location!!.bearingTo(newLocation)
            stopMovingTime = 0
        } else {
            if (stopMovingTime == 0L) {
                stopMovingTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * Acts only while stopped and after a first fix. Accelerometer events just store gravity, and
     * each magnetometer event pairs with the latest gravity to give an azimuth from
     * getOrientation. Every 8 readings are averaged and the buffer is cleared. A heading more than
     * 10 away from the last one is kept, and after more than 30 s stopped, a copy of the stored
     * fix carrying that heading minus the magnetic declination goes to checkLocation.
     */
    override fun onSensorChanged(event: SensorEvent) {
        val R = FloatArray(9)
        val outR = FloatArray(9)
        val I = FloatArray(9)
        val orientVals = FloatArray(3)

        try {
            if (moving || location == null)
                return

            if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                gravity = event.values.clone()
                return
            }

            val magneticField = event.values

            if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                val gravityValues = gravity ?: return
                // getRotationMatrix returns false when the readings cannot give a matrix, such as
                // in free fall, and the reading is then skipped.
                if (!SensorManager.getRotationMatrix(R, I, gravityValues, magneticField))
                    return

                SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Y, outR)
                SensorManager.getOrientation(outR, orientVals)

                bearings.add(orientVals[0])

                if (bearings.size == 8) {

                    val azimuth = averageBearing(bearings).toFloat()

                    bearings.clear()

                    // bearing is updated on any change above 10, even when the stop-time check
                    // below then returns.
                    if (UtilMethods.bearingDiff(azimuth, bearing) <= 10) {
                        return
                    }

                    bearing = azimuth

                    val time = System.currentTimeMillis()

                    // Example: stopped 20 s ago gives 20, which is not above 30, so no fix is
                    // made; at 31 s it goes on.
                    if (TimeUnit.MILLISECONDS.toSeconds(time - stopMovingTime) <= MIN_TIME) {
                        return
                    }

                    val geomagneticField = GeomagneticField(
                        location!!.latitude.toFloat(), location!!.longitude.toFloat(),
                        location!!.altitude.toFloat(), time
                    )

                    var newLocation = Location(location!!)
                    newLocation.bearing = azimuth - geomagneticField.declination
                    // The copy keeps the stored position, so checkLocation accepts it only when
                    // the bearing moved more than 36 degrees and more than a second has passed.
                    checkLocation(newLocation)
                }
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Provider and accuracy callbacks are required by the interfaces but not used.
     */
    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    /**
     * Both coarse and fine permission must be granted.
     */
    private fun permissionsGranted(): Boolean {
        val coarseLocationState = ContextCompat.checkSelfPermission(MainApplication.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
        val fineLocationState = ContextCompat.checkSelfPermission(MainApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)

        return coarseLocationState == PackageManager.PERMISSION_GRANTED &&
                fineLocationState == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Restarts only while updates are being requested; start compares the rate again.
     */
    private fun updateRate() {
        if (!requestingLocationUpdates) {
            return
        }

        start()
    }

    /**
     * The flag is set before the request, so a failed request still counts as requesting until
     * stop.
     */
    private fun startLocationUpdates() {
        if (requestingLocationUpdates)
            return

        requestingLocationUpdates = true
        if (useLocationManager) {
            startWithLocationManager()
        } else {
            startWithFusedClient()
        }
    }

    /**
     * Fast mode asks for high-accuracy updates every 1 s and slow mode for low-power updates every
     * 30 s, delivered on the main looper. If the request throws, the failure is recorded and the
     * location manager path is used.
     */
    private fun startWithFusedClient() {
        try {
            val intervalMilis = if (highRate) FAST_UPDATES else SLOW_UPDATES
            val fasterMilis = if (!highRate) SLOW_UPDATES else FAST_UPDATES

            val locationRequest = LocationRequest().apply {
                interval = intervalMilis
                fastestInterval = fasterMilis
                priority = if (highRate) LocationRequest.PRIORITY_HIGH_ACCURACY
                else LocationRequest.PRIORITY_LOW_POWER
            }

            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())

            useLocationManager = false
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            startWithLocationManager()
        }
    }

    /**
     * Requests GPS and network updates, for each provider that exists, at the same 1 s or 30 s
     * interval with no distance threshold. It then drops any fused request, so only one source
     * feeds onLocationChanged, and sets useLocationManager so that stop later removes these
     * updates.
     */
    private fun startWithLocationManager() {
        try {
            if (hasGpsModule()) {
                locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, if (highRate) FAST_UPDATES else SLOW_UPDATES, 0f, this)
            }
            if (hasNetworkModule()) {
                locationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, if (highRate) FAST_UPDATES else SLOW_UPDATES, 0f, this)
            }

            useLocationManager = true

            fusedLocationClient.removeLocationUpdates(locationCallback)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * True only when the manager lists the GPS provider; the network check below works the same
     * way.
     */
    private fun hasGpsModule(): Boolean {
        val list = locationManager?.allProviders

        if (list != null)
            return list.any { it == LocationManager.GPS_PROVIDER }

        return false
    }

    private fun hasNetworkModule(): Boolean {
        val list = locationManager?.allProviders

        if (list != null)
            return list.any { it == LocationManager.NETWORK_PROVIDER }

        return false
    }

    /**
     * azimuthCos collects the sines and azimuthSin the cosines of all values. The arctangent of
     * their mean ratio, in degrees, is shifted by 180 or 360 according to the signs. Example:
     * eight readings of 0.5 give means of 0.479 and 0.878, and atan of 0.546 is about 28.6
     * degrees, returned as is. A zero cosine mean, or a zero sine mean with a positive cosine
     * mean, gives 0.
     */
    private fun averageBearing(numbers: MutableList<Float>): Double {
        //Convert azimuth to unit vector
        var azimuthCos: MutableList<Double> = mutableListOf()
        for (azimuth in numbers) {
            azimuthCos.add(sin(azimuth.toDouble()))
        }
        var avgCos = azimuthCos.average()

        var azimuthSin: MutableList<Double> = mutableListOf()
        for (azimuth in numbers) {
            azimuthSin.add(cos(azimuth.toDouble()))
        }
        var avgSin = azimuthSin.average()

        var atan: Double
        if (avgSin == 0.0) {
            return 0.0;
        }

        atan = Math.toDegrees(atan(avgCos / avgSin))

        if (avgCos > 0 && avgSin > 0) {        //First Quadrant
            atan = atan
        } else if ((avgSin < 0)) {             //Second and Third Quadrant
            atan = atan + 180
        } else if ((avgCos < 0) && (avgSin > 0)) { //Fourth Quadrant
            atan = atan + 360
        } else {
            return 0.0
        }

        return atan
    }

    /**
     * Seconds to hold back a less accurate fix, by accuracy radius in metres: above 400 gives 20,
     * above 200 gives 10, above 100 gives 5, above 50 gives 3, otherwise 0 and no wait. For
     * example, 250 m gives 10.
     */
    private fun getWaitTime(accuracy: Float): Long {
        if (accuracy > 400)
            return 20

        if (accuracy > 200)
            return 10

        if (accuracy > 100)
            return 5

        if (accuracy > 50)
            return 3

        return 0
    }

    /**
     * Runs once when the object is first used. It picks the location manager when Play Services
     * are unavailable, creates the fused client, and builds the callback that passes the most
     * accurate fix of each batch to onLocationChanged.
     */
    init {

        // Sensor listeners are registered when the object first loads; stop unregisters them and
        // start registers them again.
        val sensorManager = MainApplication.getContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        if (sensorManager != null) {
            val accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL)
            val magneticFieldSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
            sensorManager.registerListener(this, magneticFieldSensor, SensorManager.SENSOR_DELAY_NORMAL)
        }

        useLocationManager = !isPlayServicesEnabled()

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(MainApplication.getContext())
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {

                // The smallest accuracy radius wins, and an empty batch is ignored.
                val mostAccurate = locationResult.locations.minByOrNull { it.accuracy }

                if (mostAccurate != null)
                    onLocationChanged(mostAccurate)
            }
        }
    }
}
