/*
 * Groups helpers the driver app calls from Kotlin and, through @JvmStatic, from Java. They cover
 * calendar arithmetic that truncates both ends to a unit and then counts steps, and conversion of
 * coordinates into LatLng and Location from degrees or milliarcsecond integers. They also cover
 * distance and time formatting, serialized cache files in the app files directory, and dialog,
 * clipboard, keyboard and overlay helpers. A few members read live state from the job, meter,
 * taxi-state and settings controllers to decide whether the meter area is shown and how big it is,
 * so their answers change as those controllers change. Many failures are recorded to Crashlytics
 * and replaced by a fallback value instead of being thrown.
 */
package com.ralvirex.driverapp.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.location.Location
import android.media.ThumbnailUtils
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidmads.library.qrgenearator.QRGEncoder

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.os.bundleOf

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.ralvirex.apkupdate.apkpatch.PatchingApkTask
import com.ralvirex.driverapp.BaseActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.SystemTimeExt
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.jobhistory.models.JobAddress
import com.ralvirex.driverapp.businesslogic.jobhistory.models.JobStage
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.controllers.JobController.StageTag
import com.ralvirex.driverapp.controllers.JobOfferController
import com.ralvirex.driverapp.controllers.MeterController
import com.ralvirex.driverapp.controllers.StatusController
import com.ralvirex.driverapp.controllers.TaxiStateController
import com.ralvirex.driverapp.controllers.TaxiStateController.TaxiState
import com.ralvirex.driverapp.controllers.ZoneDistanceController
import com.ralvirex.driverapp.controllers.ZonesController
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.services.WebAPIConnection.VehicleGpsTrack
import com.ralvirex.driverapp.state.StateArrivedAtDestination
import com.ralvirex.driverapp.state.StateMain
import com.ralvirex.driverservice.RalvirexJob.Stage
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.maps.android.SphericalUtil

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.io.UnsupportedEncodingException
import java.math.BigDecimal
import java.net.URLEncoder
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.ISODateTimeFormat

object UtilMethods {
    private const val AZURE = "azure"
    @JvmStatic
    val isNotFromStore = true
    /**
     * Evaluated once, when the object is first initialised, by calling canDrawOverlays and reading
     * bringAppToFrontOnBid; later changes to either are not seen through this property, while
     * canDrawOverlays() answers afresh on each call.
     */
    val canShowActiveBidOverlay = canDrawOverlays() && SettingsController.bringAppToFrontOnBid

    @JvmStatic
    fun parseDate(dateString: String?): Calendar? = SystemTimeExt.parseDateToCalendar(dateString)

    /**
     * Pattern has no fraction or zone part, so formatDate drops milliseconds and writes the
     * instant in this formatter's default time zone, not the zone held by the Calendar.
     */
    @SuppressLint("SimpleDateFormat")
    private val OLD_GHOST_DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)

    private val NEW_GHOST_DATE_FORMATTER: DateTimeFormatter = ISODateTimeFormat.dateTimeParser()

    @JvmStatic
    fun formatDate(cal: Calendar?): String? = cal?.let {
        OLD_GHOST_DATE_FORMAT.format(cal.time)
    }

    /**
     * Counts whole calendar days by truncating both ends to midnight and stepping the start
     * forward one day at a time until it is no longer before the end: 23:00 to 01:00 the next day
     * gives 1, while 00:01 to 23:59 on the same day gives 0. An end on or before the start's day
     * gives 0, never a negative count, and the loop runs once per day of the gap.
     */
    @JvmStatic
    fun daysBetween(startDate: Calendar, endDate: Calendar): Int {
        var startDate = startDate
        var endDate = endDate
        var count = 0
        // getDayPart returns a clone, so the add() in the loop never changes the Calendars the
        // caller passed in.
        startDate = getDayPart(startDate)
        endDate = getDayPart(endDate)
        while (startDate.before(endDate)) {
            startDate.add(Calendar.DATE, 1)
            count++
        }
        return count
    }

    /**
     * Returns a copy set to midnight in the Calendar's own time zone; the input is left unchanged.
     */
    @JvmStatic
    fun getDayPart(date: Calendar): Calendar {
        val dayPart = date.clone() as Calendar
        dayPart[Calendar.HOUR_OF_DAY] = 0
        dayPart[Calendar.MINUTE] = 0
        dayPart[Calendar.SECOND] = 0
        dayPart[Calendar.MILLISECOND] = 0
        return dayPart
    }

    /**
     * Counts week boundaries crossed: both ends snap back to the configured first day of their
     * week, then the start advances 7 days per count. Two days in the same week give 0 even when 6
     * days apart, and with a start-of-week offset of 1 a Sunday followed by the next day, a
     * Monday, gives 1.
     */
    @JvmStatic
    fun weeksBetween(startDate: Calendar, endDate: Calendar): Int {
        var startDate = startDate
        var endDate = endDate
        var count = 0
        startDate = getWeekPart(startDate)
        endDate = getWeekPart(endDate)
        while (startDate.before(endDate)) {
            startDate.add(Calendar.DATE, 7)
            count++
        }
        return count
    }

    /**
     * Returns a copy moved back to the configured first day of its week, at midnight.
     */
    @JvmStatic
    fun getWeekPart(date: Calendar): Calendar {
        val weekPart = date.clone() as Calendar
        // dow runs from 0 for Sunday to 6 for Saturday, so the offset is counted in the same
        // 0-based scale.
        val dow = weekPart[Calendar.DAY_OF_WEEK] - 1
        // Step back to the configured first day of the week
        val dif = (dow - ApiConfiguration.driverSettings.getStartOfWeekOffset()) % 7
        // Kotlin % keeps the sign of the dividend, so a day earlier in the week than the offset
        // gives a negative dif that is corrected by 7. With offset 1, a Sunday has dif -1 and
        // steps back 6 days to the previous Monday, and a Wednesday has dif 2 and steps back 2.
        weekPart.add(Calendar.DATE, if (dif < 0) -(dif + 7) else -dif)
        weekPart[Calendar.HOUR_OF_DAY] = 0
        weekPart[Calendar.MINUTE] = 0
        weekPart[Calendar.SECOND] = 0
        weekPart[Calendar.MILLISECOND] = 0
        return weekPart
    }

    /**
     * Counts month boundaries crossed: the last day of one month to the first of the next gives 1,
     * the 1st to the 30th of one month gives 0. Both ends are pinned to day 1, so add(MONTH, 1) in
     * the loop never meets the clamping that would shorten a step taken from the 31st.
     */
    @JvmStatic
    fun monthsBetween(startDate: Calendar, endDate: Calendar): Int {
        var startDate = startDate
        var endDate = endDate
        var count = 0
        startDate = getMonthPart(startDate)
        endDate = getMonthPart(endDate)
        while (startDate.before(endDate)) {
            startDate.add(Calendar.MONTH, +1)
            count++
        }
        return count
    }

    @JvmStatic
    fun getMonthPart(date: Calendar): Calendar {
        val monthPart = date.clone() as Calendar
        // Day 1 is set before the time fields; the copy keeps the year and month of the input.
        monthPart[Calendar.DATE] = 1
        monthPart[Calendar.HOUR_OF_DAY] = 0
        monthPart[Calendar.MINUTE] = 0
        monthPart[Calendar.SECOND] = 0
        monthPart[Calendar.MILLISECOND] = 0
        return monthPart
    }

    /**
     * Counts calendar-year boundaries crossed: the last day of one year to the first day of the
     * next gives 1, while two dates inside one year give 0.
     */
    @JvmStatic
    fun yearsBetween(startDate: Calendar, endDate: Calendar): Int {
        var startDate = startDate
        var endDate = endDate
        var count = 0
        startDate = getYearPart(startDate)
        endDate = getYearPart(endDate)
        while (startDate.before(endDate)) {
            startDate.add(Calendar.YEAR, +1)
            count++
        }
        return count
    }

    /**
     * Returns a copy set to midnight on the first of January of the same year.
     */
    private fun getYearPart(date: Calendar): Calendar {
        val yearPart = date.clone() as Calendar
        yearPart[Calendar.MONTH] = Calendar.JANUARY
        yearPart[Calendar.DATE] = 1
        yearPart[Calendar.HOUR_OF_DAY] = 0
        yearPart[Calendar.MINUTE] = 0
        yearPart[Calendar.SECOND] = 0
        yearPart[Calendar.MILLISECOND] = 0
        return yearPart
    }

    /**
     * Counts hour boundaries crossed rather than elapsed hours: 10:59 to 11:01 gives 1, 10:01 to
     * 10:59 gives 0.
     */
    @JvmStatic
    fun hoursBetween(startDate: Calendar, endDate: Calendar): Int {
        var startDate = startDate
        var endDate = endDate
        var count = 0
        startDate = getHourPart(startDate)
        endDate = getHourPart(endDate)
        while (startDate.before(endDate)) {
            startDate.add(Calendar.HOUR_OF_DAY, 1)
            count++
        }
        return count
    }

    @JvmStatic
    fun getHourPart(date: Calendar): Calendar {
        val hourPart = date.clone() as Calendar
        hourPart[Calendar.MINUTE] = 0
        hourPart[Calendar.SECOND] = 0
        hourPart[Calendar.MILLISECOND] = 0
        return hourPart
    }

    /**
     * Counts minute boundaries crossed, one loop step per minute, so a full day between the
     * arguments takes 1440 steps.
     */
    @JvmStatic
    fun minutesBetween(startDate: Calendar, endDate: Calendar): Int {
        var startDate = startDate
        var endDate = endDate
        var count = 0
        startDate = getMinutePart(startDate)
        endDate = getMinutePart(endDate)
        while (startDate.before(endDate)) {
            startDate.add(Calendar.MINUTE, 1)
            count++
        }
        return count
    }

    private fun getMinutePart(date: Calendar): Calendar {
        val minutePart = date.clone() as Calendar
        minutePart[Calendar.SECOND] = 0
        minutePart[Calendar.MILLISECOND] = 0
        return minutePart
    }

    /**
     * 11 to 13 are tested first because they take "th" even though they end in 1, 2 or 3: 1 gives
     * "st", 11 gives "th", 21 gives "st", 22 gives "nd", 23 gives "rd", 30 gives "th".
     */
    @JvmStatic
    fun getDayOfMonthSuffix(n: Int): String = when {
        n in 11..13 -> "th"
        n % 10 == 1 -> "st"
        n % 10 == 2 -> "nd"
        n % 10 == 3 -> "rd"
        else -> "th"
    }

    /**
     * URLEncoder produces form encoding, so a space becomes + rather than %20: "AB 12" becomes
     * "AB+12".
     */
    @JvmStatic
    fun getEncode(callSign: String?): String? = try {
        // Returns null when callSign is null or when UTF-8 is reported unsupported.
        callSign?.let { URLEncoder.encode(it, "UTF-8") }
    } catch (ex: UnsupportedEncodingException) {
        FirebaseCrashlytics.getInstance().recordException(ex)
        null
    }

    /**
     * Reports connected when the active network has a Wi-Fi, cellular or Ethernet transport; it
     * does not check that the network can actually reach a server. No service, no active network
     * or no capabilities give false.
     */
    @JvmStatic
    fun isConnectedToTheInternet(context: Context): Boolean = try {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val networkCapabilities =
            connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
        networkCapabilities?.let {
            it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } ?: false
    } catch (exc: Exception) {
        // Any failure while querying is recorded and answered with true, so a query error is
        // treated as being connected.
        FirebaseCrashlytics.getInstance().recordException(exc)
        true
    }

    /**
     * False when either argument is null, including when both are. Equality uses Calendar.equals,
     * which compares calendar settings such as the time zone as well as the instant.
     */
    @JvmStatic
    fun afterOrEqual(date1: Calendar?, date2: Calendar?): Boolean = date1?.let { first ->
        date2?.let { second ->
            val areEqual = first == second
            first.after(second) || areEqual
        }
    } ?: false

    /**
     * Mirrors afterOrEqual with before(), under the same null and equality rules.
     */
    @JvmStatic
    fun beforeOrEqual(date1: Calendar?, date2: Calendar?): Boolean = date1?.let { first ->
        date2?.let { second ->
            val areEqual = first == second
            first.before(second) || areEqual
        }
    } ?: false

    /**
     * Each isMessage overload matches a reply to its request by comparing the caller's UUID with
     * the uuid carried by the response or holder; a null uuid argument always gives false, even
     * when the other side's uuid is null too.
     */
    @JvmStatic
    fun isMessage(uuid: UUID?, responseObject: RalvirexMessenger.ResponseObject): Boolean =
        uuid?.equals(responseObject.uuid) ?: false

    @JvmStatic
    fun isMessage(uuid: UUID?, responseObject: AzureConnection.ResponseObject): Boolean =
        uuid?.equals(responseObject.uuid) ?: false

    @JvmStatic
    fun isMessage(uuid: UUID?, responseObject: WebAPIConnection.ResponseObject): Boolean =
        uuid?.equals(responseObject.uuid) ?: false

    @JvmStatic
    fun isMessage(uuid: UUID?, responseObject: PatchingApkTask.ResponseObject): Boolean =
        uuid?.equals(responseObject.uuid) ?: false

    @JvmStatic
    fun isMessage(uuid: UUID?, holder: AzureConnection.Holder): Boolean =
        uuid?.equals(holder.uuid) ?: false

    @JvmStatic
    fun isMessage(uuid: UUID?, holder: PatchingApkTask.Holder): Boolean =
        uuid?.equals(holder.uuid) ?: false

    /**
     * A null activity answers true, so a missing activity is treated the same as one whose state
     * has already been saved.
     */
    @JvmStatic
    fun isAfterOnSaveInstanceState(activity: BaseActivity?): Boolean =
        activity?.isAfterOnSaveInstanceState ?: true

    /**
     * Extracts a flight number from free text by testing the first space-separated word, then the
     * first two words joined. "XY 123 arriving" fails on "xy" alone, matches "xy123" and returns
     * "XY123", while "AB1234" matches as a single word. Matching uses the lowercase form, but the
     * original casing is returned; null, blank or unmatched text gives null.
     */
    @JvmStatic
    fun getFlightNumber(stringValueFromTag: String?): String? {
        stringValueFromTag?.takeIf { it.trim().isNotEmpty() }?.let {
            // Splits on single spaces, so a double space yields an empty piece: "XY  123" gives
            // "XY", "", "123", and the joined try is just "XY", which fails.
            val strippedStringValue = it.trim().split(" ")
            if (strippedStringValue.isNotEmpty() && Pattern.matches(
                    FLIGHT_NUMBER_REGEX,
                    strippedStringValue[0].lowercase(Locale.ROOT)
                )
            ) return strippedStringValue[0]

            return strippedStringValue.takeIf { it.size > 1 }?.let { pieces ->
                if (Pattern.matches(
                        FLIGHT_NUMBER_REGEX, (pieces[0] + pieces[1]).lowercase(Locale.ROOT)
                    )
                ) pieces[0] + pieces[1] else null
            }
        }

        return null
    }

    /**
     * Method returns version (in String representation) created from passed in integers
     */
    @JvmStatic
    fun getVersion(
        aSoftwareMajorVersion: Int,
        aSoftwareMinorVersion: Int,
        aSoftwareRevision: Int
    ) =
        "${aSoftwareMajorVersion}_${aSoftwareMinorVersion}_$aSoftwareRevision"

    /**
     * Method deletes files with give root
     *
     * @param fileOrDirectory
     */
    @JvmStatic
    fun deleteRecursive(fileOrDirectory: File) {
        // A path that does not exist returns at once; otherwise a directory is removed together
        // with everything beneath it.
        if (!fileOrDirectory.exists()) return

        fileOrDirectory.deleteRecursively()
    }

    /**
     * Recomputed on every read, and the first matching rule wins. A meter companion always shows
     * the meter, and an open job offer hides it. Outside StateMain, meterVisibility decides when
     * the internal meter is in use without recalculation, and whenever the fare was recalculated.
     * StateMain and StateArrivedAtDestination then hide it, and otherwise it shows only when the
     * job has a PRICE item.
     */
    @JvmStatic
    val isMeterVisible: Boolean
        get() {
            val stateMachine = TaxiStateController.state
            val currentState = TaxiStateController.currentState

            when {
                MeterController.isUsingMeterCompanion() -> return true
                JobOfferController.isOffering() -> return false
                stateMachine !is StateMain && !JobController.isFareRecalculated() && MeterController.isUsingInternalMeter() -> return meterVisibility(
                    currentState,
                )

                stateMachine !is StateMain && JobController.isFareRecalculated() -> return meterVisibility(
                    currentState,
                )

                // Reached outside StateMain only when the internal meter is off and the fare has
                // not been recalculated, so in StateArrivedAtDestination even a job with a PRICE
                // item hides the meter.
                stateMachine is StateMain || stateMachine is StateArrivedAtDestination -> return false
                showFixedMeter() -> return true
            }

            return false
        }

    /**
     * Shown in any taxi state other than ARRIVED_AT_DESTINATION, PAYMENT_REQUIRED and MAIN. In
     * those three states it stays shown only while the internal meter is running, the fare was
     * recalculated, or a meter was used and payment is not yet required.
     */
    private fun meterVisibility(currentState: TaxiState) =
        currentState != TaxiState.ARRIVED_AT_DESTINATION && currentState != TaxiState.PAYMENT_REQUIRED && currentState != TaxiState.MAIN
                || (MeterController.isUsingInternalMeter() && MeterController.isInternalMeterActive()) || JobController.isFareRecalculated() || (JobController.meterUsed && !StatusController.paymentRequired())

    /**
     * True whenever the current job holds any value under the PRICE tag, whatever that value is.
     */
    @JvmStatic
    fun showFixedMeter(): Boolean = JobController.getJobItemValue(StageTag.PRICE) != null

    /**
     * @return Latitude/longitude converted to [LatLng] or `null`, if [stage] is null
     */
    @JvmStatic
    fun toLatLng(stage: Stage?): LatLng? = stage?.run { toLatLng(Latitude, Longitude) }

    /**
     * @return Latitude/longitude converted to [LatLng] or `null`, if [JobAddress.getLatitude]/[jobStage.getJobAddress.getLongitude] is null
     */
    @JvmStatic
    fun toLatLng(jobStage: JobStage?): LatLng? = toLatLng(jobStage?.jobAddress)

    /**
     * @return Latitude/longitude converted to [LatLng] or `null`, if [JobAddress.getLatitude]/[JobAddress.getLongitude] is null
     */
    @JvmStatic
    fun toLatLng(jobAddress: JobAddress?): LatLng? = jobAddress?.latitude?.let {
        // A missing longitude makes the whole call return null through the labelled return, so a
        // half-filled address never becomes a point on longitude 0.
        toLatLng(it, jobAddress.longitude ?: return@toLatLng null)
    }

    /**
     * @return Latitude/longitude converted to [LatLng] or `null`, if [location] is null
     */
    @JvmStatic
    fun toLatLng(location: Location?): LatLng? = location?.run { toLatLng(latitude, longitude) }

    /**
     * @return Latitude/longitude converted to [LatLng]
     */
    fun Location.asLatLng() = toLatLng(latitude, longitude)

    /**
     * @return Latitude/longitude converted to [LatLng] or `null`, if [node] is null
     */
    @JvmStatic
    fun toLatLng(node: VehicleGpsTrack?): LatLng? =
        node?.run { toLatLng(latitude, longitude) }

    /**
     * @return Latitude/longitude converted to [LatLng]
     */
    @JvmStatic
    fun toLatLng(latitude: Int, longitude: Int): LatLng = toLatLng(masToDeg(latitude), masToDeg(longitude))

    /**
     * @return Latitude/longitude converted to [LatLng]
     */
    @JvmStatic
    fun toLatLng(latitude: Double, longitude: Double): LatLng = LatLng(latitude, longitude)

    /**
     * A null stage gives null; name becomes the provider string of the created Location.
     */
    @JvmStatic
    fun toLocation(name: String?, stage: Stage?): Location? = stage?.run { toLocation(name, Latitude, Longitude) }

    /**
     * @return Latitude/longitude converted to [Location]
     */
    fun Stage.asLocation(name: String?) = toLocation(name, Latitude, Longitude)

    /**
     * @return Latitude/longitude converted to [Location] or `null`, if [latLng] is null
     */
    @JvmStatic
    fun toLocation(name: String?, latLng: LatLng?): Location? =
        latLng?.run { toLocation(name, latitude, longitude) }

    /**
     * @return Latitude/longitude converted to [Location]
     */
    fun LatLng.asLocation(name: String?) = toLocation(name, latitude, longitude)

    /**
     * @return Latitude/longitude converted to [Location]
     */
    @JvmStatic
    fun toLocation(name: String?, latitude: Int, longitude: Int): Location = toLocation(name, masToDeg(latitude), masToDeg(longitude))

    /**
     * @return Latitude/longitude converted to [Location]
     */
    @JvmStatic
    fun toLocation(name: String?, latitude: Double, longitude: Double): Location = Location(name).apply {
        // Only the coordinates are set, so the result carries no time, accuracy or altitude.
        this.latitude = latitude
        this.longitude = longitude
    }

    /**
     * Compresses and returns the bitmap into a png format.
     *
     * @param aBitmap    The bitmap.
     * @param aMaxWidth  Designated width to compress to.
     * @param aMaxHeight Designated height to compress to.
     */
    @JvmStatic
    fun compressBitmapToByteArray(aBitmap: Bitmap, aMaxWidth: Int, aMaxHeight: Int): ByteArray? {
        val orignalWidth = aBitmap.width
        val originalHeight = aBitmap.height
        val widthThumbnail: Int
        val heightThumbnail: Int

        // Scales down only, keeping the aspect ratio by pinning the side that overflows more to
        // its limit, and cross-multiplying avoids float division. A 4000x3000 bitmap with limits
        // 1000x1000 gives 3000*1000 < 4000*1000, so width 1000 and height 3000*1000/4000 = 750.
        if (originalHeight > aMaxHeight || orignalWidth > aMaxWidth) {
            if (originalHeight * aMaxWidth < orignalWidth * aMaxHeight) {
                widthThumbnail = aMaxWidth;
                heightThumbnail = originalHeight * aMaxWidth / orignalWidth
            } else {
                widthThumbnail = orignalWidth * aMaxHeight / originalHeight
                heightThumbnail = aMaxHeight
            }
        } else {
            widthThumbnail = orignalWidth
            heightThumbnail = originalHeight
        }

        // extractThumbnail scales and centre-crops to the exact target size; since the target
        // keeps the source ratio up to integer rounding, almost nothing is cropped.
        val thumbnailScaledImage = ThumbnailUtils.extractThumbnail(aBitmap, widthThumbnail, heightThumbnail);
        val stream = ByteArrayOutputStream()
        val result = thumbnailScaledImage.compress(Bitmap.CompressFormat.PNG, 50, stream)
        thumbnailScaledImage.recycle()

        // Null means compress reported failure; otherwise the bytes of the encoded PNG are
        // returned.
        return if (result) stream.toByteArray() else null
    }

    @JvmStatic
    fun generateViewId(): Int = View.generateViewId()

    /**
     * Does nothing when no view in the activity has focus, because the window token is taken from
     * the focused view.
     */
    @JvmStatic
    fun closeSoftKeyboard(activity: Activity) {
        closeSoftKeyboard(activity.currentFocus, activity)
    }

    @JvmStatic
    fun closeSoftKeyboard(currentFocusView: View?, context: Context) {
        currentFocusView?.let {
            (context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                it.windowToken,
                0
            )
        }
    }

    /**
     * The tint is applied to the given drawable instance itself, which is also the one returned.
     */
    @JvmStatic
    fun setIconColor(icon: Drawable, color: Int): Drawable {
        DrawableCompat.wrap(icon)
        DrawableCompat.setTint(icon, color)

        return icon;
    }

    /**
     * Read from the main application on every access, so it tracks readiness as it changes.
     */
    @JvmStatic
    val isAppReadyForWork: Boolean
        get() = DataStore.getMainApplication().isApplicationReady

    /**
     * Smallest angle between two bearings, from 0 to 180. For 350 and 10 the raw difference is
     * 340, which folds to 20. Larger spans are reduced by the modulo first, so 0 and 725 give 5.
     */
    @JvmStatic
    fun bearingDiff(alpha: Float, beta: Float): Float {
        return (abs((beta - alpha)) % 360f)
            .let { diff -> if (diff > 180f) 360f - diff else diff }
    }

    /**
     * Finds an installed system application, other than this one, that requests ACCESS_MOCK_LOCATION.
     *
     * @param context A context
     * @return The first such application, or `null` if there is none
     */
    @JvmStatic
    fun getMockPermissionApp(context: Context): ApplicationInfo? {
        val pkgMgr = context.packageManager
        val packages = pkgMgr.getInstalledApplications(PackageManager.GET_META_DATA)

        // Only apps carrying the system flag are examined; user-installed apps are skipped.
        packages
            .filter { it.flags and ApplicationInfo.FLAG_SYSTEM != 0 }
            .forEach { applicationInfo ->
                try {
                    pkgMgr.getPackageInfo(
                        applicationInfo.packageName,
                        PackageManager.GET_PERMISSIONS
                    )
                } catch (e: PackageManager.NameNotFoundException) {
                    // A package that cannot be found when looked up is recorded and skipped, and
                    // the search continues with the next one.
                    FirebaseCrashlytics.getInstance().recordException(e)

                    return@forEach
                }
                    .requestedPermissions
                    ?.firstOrNull { it == Manifest.permission.ACCESS_MOCK_LOCATION && applicationInfo.packageName != context.packageName }
                    ?.let { return applicationInfo }
            }

        return null
    }

    /**
     * Turns a 24-hour "HH:mm" string into the default locale's short time, for example "14:05"
     * becomes "2:05 PM" in US English. Text that does not parse is returned unchanged, and
     * characters after the minutes are ignored because parse reads only a leading match.
     */
    @JvmStatic
    fun reformatTime(value: String): String = try {
        TIME_PARSER.parse(value)?.let { TIME_FORMAT.format(it) } ?: value
    } catch (exception: Exception) {
        value
    }

    private val TIME_PARSER = SimpleDateFormat("HH:mm", Locale.ENGLISH)
    /**
     * The locale is captured once, when the object is initialised; a later change of the default
     * locale does not reach this formatter.
     */
    private val TIME_FORMAT =
        DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())

    /**
     * Wording and number placement come from the format_time_mins string resource.
     */
    @JvmStatic
    fun formatTime(minutes: Long): String = MainApplication.getContext().getString(R.string.format_time_mins, minutes)

    /**
     * cost is in the currency's minor units: with 2 decimal places, 1250 is logged as 12.5. Any
     * exception, such as missing settings, is swallowed, so logging never stops the caller.
     */
    @JvmStatic
    fun logPurchase(cost: Int, meter: Boolean) {
        try {
            val bundle = bundleOf(
                FirebaseAnalytics.Param.VALUE to BigDecimal(cost).movePointLeft(LocaleConfig.currencyDecimalPlacesValue).toDouble(),
                FirebaseAnalytics.Param.CURRENCY to LocaleConfig.currencySymbol,
                FirebaseAnalytics.Param.ITEM_ID to ApiConfiguration.getDriverSettings().companyId,
                "Item_Type" to if (meter) "Meter" else "Fare",
                FirebaseAnalytics.Param.SUCCESS to true
            )

            MainApplication.getAnswers().logEvent(FirebaseAnalytics.Event.PURCHASE, bundle)
        } catch (exception: Exception) {
        }
    }

    /**
     * Returns null when the file is missing or on any read failure, such as a stored class that no
     * longer matches. A stored null fails the non-null cast, so it is recorded and also read back
     * as null. The return inside use leaves the method after both streams are closed.
     */
    @JvmStatic
    fun readCacheFile(fileName: String): Serializable? {
        try {
            return File(DataStore.getFilesDir(), fileName)
                .takeIf { it.exists() }
                ?.let { cacheFile ->
                    FileInputStream(cacheFile).use { inputStream ->
                        return ObjectInputStream(inputStream).use { objectInputStream ->
                            objectInputStream.readObject() as Serializable
                        }
                    }
                }
        } catch (exc: Exception) {
            FirebaseCrashlytics.getInstance().recordException(exc)

            return null
        }
    }

    /**
     * Opening the stream truncates any existing file of that name, so a failed write can leave a
     * partial file that readCacheFile later reports as null. NotSerializableException is an
     * IOException, so a value that cannot be serialized is caught here too.
     */
    @JvmStatic
    fun writeCacheFile(fileName: String, value: Serializable?) {
        try {
            FileOutputStream(File(DataStore.getFilesDir(), fileName)).use { fileOutputStream ->
                ObjectOutputStream(fileOutputStream).use { objectOutputStream ->
                    objectOutputStream.writeObject(value)
                }
            }
        } catch (e: IOException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * A missing file is not an error; delete() then returns false, and that result is not used.
     */
    @JvmStatic
    fun deleteCacheFile(fileName: String) {
        try {
            val cacheFile =
                File(DataStore.getFilesDir(), fileName)
            cacheFile.delete()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Picks the gap reserved for the meter in the same order as isMeterVisible: internal meter
     * without recalculation, then a recalculated fare, then a PRICE item, falling back to the
     * meter gap.
     */
    @JvmStatic
    fun getMeterHeight(context: Context): Int = when {
        !JobController.isFareRecalculated() && MeterController.isUsingInternalMeter() -> {
            context.resources.getDimensionPixelSize(R.dimen.meter_gap_height)
        }

        JobController.isFareRecalculated() -> {
            context.resources.getDimensionPixelSize(R.dimen.account_gap_height)
        }

        showFixedMeter() -> {
            context.resources.getDimensionPixelSize(R.dimen.fixed_gap_height)
        }

        else -> context.resources.getDimensionPixelSize(R.dimen.meter_gap_height)
    }

    /**
     * Converts pixels back to dp by dividing by density and truncating: 150 px at density 2.625 is
     * 57.14, giving 57.dp.
     */
    fun getMeterHeightAsDp(context: Context): Dp =
        (getMeterHeight(context) / context.resources.displayMetrics.density).toInt().dp

    /**
     * Uses the full screen width from system resources, not the window width. In landscape this
     * comes to half the width in dp, at most 500 dp, since any width above 1000 dp yields 500: a
     * 1280 dp screen gives 500 dp, a 900 dp one 450 dp. Portrait keeps the full width.
     */
    @JvmStatic
    fun getInternalMeterWidth(): Int {
            var dp = pxToDp(Resources.getSystem().displayMetrics.widthPixels.toFloat())

            if (isLandscape()) {
                dp = if (dp > 1000) 500f
                else dp / 2
            }

            return dpToPx(dp.toInt())
        }

    /**
     * Computes the same width as getInternalMeterWidth.
     */
    @JvmStatic
    val externalMeterWidth: Int
        get() {
            var dp = pxToDp(Resources.getSystem().displayMetrics.widthPixels.toFloat())

            if (isLandscape()) {
                dp = if (dp > 1000) 500f
                else dp / 2
            }

            return dpToPx(dp.toInt())
        }

    /**
     * Sums the lengths of successive segments along the polyline and returns true as soon as the
     * running total exceeds offRouteDistance in metres, without measuring the rest. Fewer than two
     * points gives no segments and so false. With points 300 m apart and a limit of 500, the
     * second segment brings the total to 600 and returns true.
     */
    @JvmStatic
    fun isRouteLonger(routeCoordinates: List<LatLng>, offRouteDistance: Double): Boolean {
        var currentDistance = 0.0f

        routeCoordinates.windowed(2).onEach {
            val (start, end) = it.first() to it.last()

            FloatArray(3).also { results ->
                Location.distanceBetween(
                    start.latitude,
                    start.longitude,
                    end.latitude,
                    end.longitude,
                    results
                )

                // results[0] is the distance between the two points in metres; the remaining slots
                // hold bearings and are not used.
                currentDistance += results[0]

                if (currentDistance > offRouteDistance) return true
            }
        }

        return false
    }

    /**
     * Returns the id of the first zone whose name equals the stage address once both are trimmed
     * and lowercased, and whose centre lies under 50 m from the stage; null when no zone meets
     * both tests.
     */
    @JvmStatic
    fun getZoneIfStageIsZone(stage: Stage): Short? {
        val zones = ZonesController.getZones()
        val stageLocation = stage.asLocation("stage")
        // Commas become spaces before trimming, so "North Park," gives "north park" and
        // "North,Park" gives "north park" as well.
        val addressTrimmed = stage.Address.replace(",", " ").trim().lowercase(Locale.ROOT)

        return zones.filter { it.zone.Name.trim().lowercase(Locale.ROOT) == addressTrimmed }
            .firstOrNull { stageLocation.distanceTo(toLocation("zone", ZoneDistanceController.getCenter(it.zone.ZoneId))!!) < 50 }
            ?.zone?.ZoneId
    }

    /**
     * Set a rectangular bounds using a [center], and horizontal and vertical bounds radius [radiusInMeters].
     */
    @JvmStatic
    fun toBounds(center: LatLng?, radiusInMeters: Double): LatLngBounds {
        // Moving radius times √2 along the diagonals at 225° and 45° puts the box edges about
        // radiusInMeters from the centre on each axis; for 1000 m the corners lie about 1414 m
        // away.
        val distanceFromCenterToCorner = radiusInMeters * sqrt(2.0)

        val southwestCorner =
            SphericalUtil.computeOffset(center, distanceFromCenterToCorner, 225.0)

        val northeastCorner = SphericalUtil.computeOffset(center, distanceFromCenterToCorner, 45.0)

        return LatLngBounds(southwestCorner, northeastCorner)
    }

    /**
     * Launch this app's page on PlayStore.
     */
    @JvmStatic
    fun openAppStore(context: Context) {
        // When the Play Store app can handle the market link, it is targeted directly and started
        // in a new task. Otherwise the web listing is opened with whatever handles https. Any
        // failure, such as no app handling the link, is recorded and swallowed.
        try {
            val packageName = context.packageName
            val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            val activitiesPackages = context.packageManager.queryIntentActivities(marketIntent, 0)
            val playStorePackage = activitiesPackages.firstOrNull { it.activityInfo.applicationInfo.packageName == "com.android.vending" }

            if (null != playStorePackage) {
                with (marketIntent) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    component = ComponentName(
                        playStorePackage.activityInfo.applicationInfo.packageName,
                        playStorePackage.activityInfo.name
                    )
                }

                context.startActivity(marketIntent)
            } else {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Returns a string describing distance in miles or kilometres, chosen by [aUseMiles], with one decimal place (e.g. 60.2 km).
     */
    @JvmStatic
    fun formatDistance(meters: Long, aUseMiles: Boolean, activity: Context): String =
        "%.1f %s".format(
            Locale.getDefault(), floor(
                distanceFromMetres(
                    meters.toDouble(),
                    aUseMiles
                ) * 10
            ) / 10, activity.getString(distanceUnitString(aUseMiles))
        )

    /**
     * Uses the separator of the default locale's number format, for example ',' in German; falls
     * back to '.' when that format is not a DecimalFormat or throws.
     */
    @JvmStatic
    fun getDecimalSeparator(): Char {
            try {
                val formatter = NumberFormat.getInstance()

                if (formatter is DecimalFormat) {
                    return formatter.decimalFormatSymbols.decimalSeparator
                }
            }
            catch (_: Exception) {

            }

            return '.'
        }

    /**
     * Uses the application context's display metrics: 10 dp at density 3.0 gives 30f.
     */
    @JvmStatic
    fun getDPToPixels(dp : Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), MainApplication.getContext().resources.displayMetrics)

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.625 is 26.25, giving 26.
     */
    @JvmStatic
    fun dpToPx(dp: Int): Int = getDPToPixels(dp).roundToInt()
    /**
     * Divides by densityDpi over 160 from system resources: 1080 px at 420 dpi is 1080 / 2.625,
     * about 411.4 dp.
     */
    @JvmStatic
    fun pxToDp(px: Float): Float = px / (Resources.getSystem().displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)

    /**
     * Read from a bool resource, so the answer follows the resource qualifiers selected for the
     * current configuration.
     */
    @JvmStatic
    fun isLandscape(): Boolean = DataStore.getMainApplication().resources.getBoolean(R.bool.isLandscape)
    @JvmStatic
    val isTablet: Boolean
        get() = DataStore.getMainApplication().resources.getBoolean(R.bool.isTablet)

    /**
     * True only when newVersion is strictly greater, comparing major, then minor, then revision in
     * the underscore form getVersion builds. "3_9_0" against "3_10_0" gives true, because 9 < 10
     * as numbers. Null arguments, fewer than three parts or non-numeric parts give false, and
     * parts after the third are ignored.
     */
    @JvmStatic
    fun compareVersions(currentVersion: String?, newVersion: String?): Boolean {
        try {
            if (null == currentVersion || null == newVersion) return false

            // dropLastWhile strips trailing empty pieces, so "3_9_0_" still yields three parts.
            val (currentMajor, currentMinor, currentRev) = currentVersion.split("_")
                .dropLastWhile { it.isEmpty() }

            val (newMajor, newMinor, newRev) = newVersion.split("_")
                .dropLastWhile { it.isEmpty() }

            return currentMajor.toInt() < newMajor.toInt()
                    || currentMajor.toInt() == newMajor.toInt() && currentMinor.toInt() < newMinor.toInt()
                    || currentMajor.toInt() == newMajor.toInt() && currentMinor.toInt() == newMinor.toInt() && currentRev.toInt() < newRev.toInt()
        } catch (ignore: Exception) {
        }

        return false
    }

    /**
     * Reports only the largest whole unit, truncating the rest: 7200 s gives 2 hours, 5399 s gives
     * 1 hour, and 86400 s gives 1 day. Zero, one and negative values all take the singular seconds
     * string.
     */
    @JvmStatic
    fun secondToHourAndMinReadableString(seconds: Int): String {
        val context = MainApplication.getContext()
        val mins = seconds / 60
        val hours = mins / 60
        val days = hours / 24

        return when {
            // Days are tested before hours, hours before minutes, so the largest unit that fits
            // wins.
            hours >= 24 -> if (days == 1) {
                context.getString(R.string.prebook_mode_time_day)
            } else {
                context.getString(R.string.prebook_mode_time_days, days)
            }
            mins >= 60 -> {
                if (hours == 1) {
                    context.getString(R.string.prebook_mode_time_hour)
                } else {
                    context.getString(R.string.prebook_mode_time_hours, hours)
                }
            }
            seconds >= 60 -> {
                if (mins == 1) {
                    context.getString(R.string.prebook_mode_time_min)
                } else {
                    context.getString(R.string.prebook_mode_time_mins, mins)
                }
            }
            else -> {
                if (seconds <= 1) {
                    context.getString(R.string.prebook_mode_time_second)
                } else {
                    context.getString(R.string.prebook_mode_time_seconds, seconds)
                }
            }
        }
    }

    /**
     * Returns bitmap of generated QR code for a given [url].
     *
     * @param url URL to be embedded into QR code
     */
    @JvmStatic
    fun getQrCodeForUrl(context: Activity, url: String?): Bitmap = try {
        // The side length is the shorter display side in pixels, capped at 700: a 1080x2340
        // display gives 700, a 480x800 one gives 480. If reading the display throws, a fixed 720
        // is used instead.
        context.windowManager.defaultDisplay.let { idsaDisplay ->
            DisplayMetrics().run {
                idsaDisplay.getMetrics(this)

                // Calculate QR code dimensions based on device's dimensions
                min(
                    widthPixels.coerceAtMost(heightPixels),
                    700
                )
            }
        }
            .let {
                QRGEncoder(url, null, "TEXT_TYPE", it).bitmap
            }
    } catch (e: Exception) {
        QRGEncoder(url, null, "TEXT_TYPE", 720).bitmap
    }

    /**
     * Adds passed [text] to the clipboard and shows a [Toast] to notify the user that the
     * [text] has successfully been copied.
     */
    @JvmStatic
    fun addToClipboard(label: String?, text: String?) {
        // The toast shows label, not the copied text.
        Toast.makeText(MainApplication.getContext(), label, Toast.LENGTH_SHORT).show()

        (MainApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
            ClipData.newPlainText(label, text)
        )
    }

    @JvmStatic
    fun makeDialog(context: Context): MaterialDialog = MaterialDialog(context, MaterialDialog.DEFAULT_BEHAVIOR)

    /**
     * Styles the dialog's title and all three action buttons from two theme attributes and a
     * bundled font, then shows it; attributes missing from the theme fall back to transparent.
     */
    @JvmStatic
    fun showDialog(dialog: MaterialDialog) {
        val context = dialog.context
        val typedArray = context.obtainStyledAttributes(intArrayOf(R.attr.app_dialog_text_secondary))
        val typedArray2 = context.obtainStyledAttributes(intArrayOf(R.attr.app_dialog_background))
        val background = typedArray2.getColor(0, Color.TRANSPARENT)
        val foreground = typedArray.getColor(0, Color.TRANSPARENT)

        // Both arrays are released once their colours are read, as TypedArray requires.
        typedArray.recycle()
        typedArray2.recycle()

        // The font is loaded from assets on every call.
        val typeface = Typeface.createFromAsset(context.assets, "fonts/zona_pro_bold.ttf")
        val title = dialog.view.titleLayout.findViewById<TextView>(R.id.md_text_title).apply {
            setTextColor(foreground)
            setTypeface(typeface)
        }

        dialog.getActionButton(WhichButton.NEGATIVE).apply {
            updateTextColor(foreground)
            setTypeface(typeface, Typeface.BOLD)
            setTextSize(24f)
        }

        dialog.getActionButton(WhichButton.POSITIVE).apply {
            updateTextColor(foreground)
            setTypeface(typeface, Typeface.BOLD)
            setTextSize(24f)
        }

        dialog.getActionButton(WhichButton.NEUTRAL).apply {
            updateTextColor(foreground)
            setTypeface(typeface, Typeface.BOLD)
            setTextSize(24f)
        }

        // Set a background colour on the entire dialog.
        dialog.view.background.setColorFilter(background, PorterDuff.Mode.MULTIPLY)

        // show() comes last, so the dialog appears with the styling already applied.
        dialog.show()
    }

    /**
     * Returns whether the application has permission to display over other apps.
     */
    @JvmStatic
    fun canDrawOverlays(): Boolean {
        val context = MainApplication.getContext()
        // From Android 8.1 the settings check alone decides. On older versions a false answer is
        // double-checked by adding and at once removing an invisible 0x0 overlay view; if the
        // window manager accepts it, the permission counts as granted, and any exception means it
        // does not.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            Settings.canDrawOverlays(context)
        } else {
            if (Settings.canDrawOverlays(context)) {
                return true
            }
            try {
                val mgr = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
                val view = View(context)
                val layoutParams = WindowManager.LayoutParams(
                    0,
                    0,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSPARENT
                )
                view.layoutParams = layoutParams
                mgr!!.addView(view, layoutParams)
                mgr.removeView(view)
                true
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * Return display distance in either miles or kilometres.
     */
    @JvmStatic
    fun distanceFromCentimetres(aCentimetres: Long, aUseMiles: Boolean): Double {
        // 150,000 cm gives 1.5 km, or about 0.932 miles.
        return aCentimetres * if (aUseMiles) MILES_PER_CENTIMETRE else KILOMETRES_PER_CENTIMETRE
    }

    /**
     * Return display distance in either miles or kilometres.
     */
    @JvmStatic
    fun distanceFromMetres(aMetres: Double, aUseMiles: Boolean): Double {
        // 5000 m gives 5.0 km, or about 3.107 miles.
        return aMetres * if (aUseMiles) MILES_PER_METRE else KILOMETRES_PER_METRE
    }

    /**
     * Localised distance unit string.
     */
    @JvmStatic
    fun distanceUnitString(aUseMiles: Boolean): Int {
        return if (aUseMiles) R.string.units_miles else R.string.units_km
    }

    /**
     * Converts from milliarcseconds to degrees
     */
    @JvmStatic
    fun masToDeg(latitude: Int) = latitude / MAS_TO_DEG

    /**
     * Null-safe equality of [first] and [second].
     */
    @JvmStatic
    @Suppress("KotlinConstantConditions")
    fun equals(first: Any?, second: Any?) = if (null == first || null == second) first == second else first.equals(second)

    /**
     * Matches an optional prefix of two letters or digits plus an optional letter, then one to
     * four digits, then an optional letter. [^\W_] is a word character other than underscore, and
     * the letter classes are lowercase only, so input must be lowercased first.
     */
    private const val FLIGHT_NUMBER_REGEX = "^([^\\W_]{2}[a-z]?)?(\\d{1,4})[a-z]?$"
    private const val KILOMETRES_PER_CENTIMETRE = 0.00001
    private const val KILOMETRES_PER_METRE = 0.001
    private const val MILES_PER_CENTIMETRE = 0.00000621371192
    private const val MILES_PER_METRE = 0.000621371192
    /**
     * Milliarcseconds per degree, as a Double so the division keeps the fraction: 180,000,000 mas
     * gives 50.0 degrees.
     */
    private const val MAS_TO_DEG = 60 * 60 * 1000.0
}
