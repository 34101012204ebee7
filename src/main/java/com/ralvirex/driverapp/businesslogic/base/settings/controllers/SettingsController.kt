/*
 * Wraps one key-value settings store in typed Kotlin properties, each bound to a
 * SettingsPreferences key, so callers read and write preferences without handling keys or types
 * themselves. Getters pass through to the sharedSettings field and substitute a fixed default when
 * a key is absent, so a stored value equal to that default cannot be told apart from a missing
 * one. The Flow fields expose change streams for some of the same keys, with the same defaults as
 * the matching properties. Two properties store objects as JSON strings and, like remove, go
 * through getSettings() rather than the field. @JvmStatic on each accessor lets Java code call
 * them as static methods on SettingsController.
 */
package com.ralvirex.driverapp.businesslogic.base.settings.controllers

import com.ralvirex.driverapp.businesslogic.base.settings.models.SettingsPreferences
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.clover.models.CloverDevice
import com.ralvirex.driverapp.businesslogic.instapay.models.InstaPayDetailsResponse
import com.ralvirex.driverapp.businesslogic.storage.SharedSettings
import com.ralvirex.driverapp.businesslogic.storage.getSettings
import com.ralvirex.driverapp.businesslogic.storage.getStringSet
import com.ralvirex.driverapp.businesslogic.storage.setStringSet
import com.russhwolf.settings.Settings
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Being a Kotlin object, this is initialized on first access to any member, and that is when every
 * non-lazy flow below is created.
 */
object SettingsController {

    /**
     * Getters, setters, getString and setString read this field on every call, so reassigning it
     * redirects them; the non-lazy flows are built once at object initialization and keep
     * whichever instance was assigned then.
     */
    var sharedSettings: SharedSettings = SharedSettings

    // Flows
    val appThemeFlow = sharedSettings.getStringOrNullFlow(SettingsPreferences.APP_THEME.value)
    /**
     * Each flow's default matches the fallback of the corresponding property getter, for example
     * "2" here and in speakerPhone, so observers and direct readers agree on a key that has never
     * been written.
     */
    val speakerPhoneFlow =
        sharedSettings.getStringFlow(SettingsPreferences.SPEAKER_PHONE.value, "2")
    val ttsEnabledFlow =
        sharedSettings.getBooleanFlow(SettingsPreferences.TEXT_TO_SPEECH.value, false)
    val appVolumeFlow =
        sharedSettings.getIntFlow(SettingsPreferences.APP_VOLUME.value, 100)
    val devModeFlow =
        sharedSettings.getBooleanFlow(SettingsPreferences.DEV_MODE.value, false)
    val initialJobViewFlow = sharedSettings.getStringFlow(
        SettingsPreferences.INITIAL_JOB_VIEW.value,
        "1"
    )
    val initialOfferViewFlow = sharedSettings.getStringFlow(
        SettingsPreferences.INITIAL_OFFER_VIEW.value,
        "1"
    )
    val zoneSoundFlow =
        sharedSettings.getBooleanFlow(SettingsPreferences.ZONE_SOUND.value, false)
    val simulateModeFlow =
        sharedSettings.getBooleanFlow(SettingsPreferences.SIMULATE_MODE.value, false)
    val distanceShowFlow =
        sharedSettings.getBooleanFlow(SettingsPreferences.DISTANCE_SHOW.value, true)
    /**
     * Created on first access, so both the store instance and ApiConfiguration.enableBidBeep are
     * read then rather than at object initialization; the default is then fixed for this flow,
     * whereas the bidAlert getter re-reads enableBidBeep on each call.
     */
    val bidAlertFlow by lazy {
        sharedSettings.getBooleanFlow(
            SettingsPreferences.BID_ALERT.value,
            ApiConfiguration.enableBidBeep
        )
    }
    val biometricsEnabledFlow = sharedSettings.getBooleanFlow(
        SettingsPreferences.BIOMETRICS_ENABLED.value,
        true
    )
    val bringAppToFrontOnBidFlow = sharedSettings.getBooleanFlow(
        SettingsPreferences.APP_TO_FRONT_ON_BID.value,
        false
    )
    val voiceToActionFlow = sharedSettings.getBooleanFlow(
        SettingsPreferences.USE_VOICE_TO_ACTION.value,
        false
    )
    /**
     * Bound to the SharedSettings object itself rather than the sharedSettings field, so
     * reassigning that field never affects this flow.
     */
    val fullScreenMeterFlow = SharedSettings.getBooleanFlow(
        SettingsPreferences.FULL_SCREEN_METER.value,
        false
    )

    /**
     * Nullable with no fallback: returns null until a theme has been written, matching
     * appThemeFlow, which also emits null in that case.
     */
    @JvmStatic
    var appTheme: String?
        set(value) = sharedSettings.setString(
            SettingsPreferences.APP_THEME.value,
            value
        )
        get() = sharedSettings.getString(SettingsPreferences.APP_THEME.value)

    /**
     * Kept as a String, not a number, so the default is the text "2", the same default
     * speakerPhoneFlow uses.
     */
    @JvmStatic
    var speakerPhone: String
        set(value) = sharedSettings.setString(
            SettingsPreferences.SPEAKER_PHONE.value,
            value
        )
        get() = sharedSettings.getString(SettingsPreferences.SPEAKER_PHONE.value)
            ?: "2"

    @JvmStatic
    var ttsEnabled: Boolean
        set(value) = sharedSettings.setBoolean(
            SettingsPreferences.TEXT_TO_SPEECH.value,
            value
        )
        get() = sharedSettings.getBoolean(SettingsPreferences.TEXT_TO_SPEECH.value)
            ?: false

    /**
     * The setter stores any Int as given; nothing here keeps it within a volume range, and 100 is
     * returned only while the key is absent.
     */
    @JvmStatic
    var appVolume: Int
        set(value) = sharedSettings.setInt(
            SettingsPreferences.APP_VOLUME.value,
            value
        )
        get() = sharedSettings.getInt(SettingsPreferences.APP_VOLUME.value)
            ?: 100

    /**
     * Has no matching flow, so changes are seen only by reading this property again.
     */
    @JvmStatic
    var appOrientation: String
        set(value) = sharedSettings.setString(
            SettingsPreferences.APP_ORIENTATION.value,
            value
        )
        get() = sharedSettings.getString(SettingsPreferences.APP_ORIENTATION.value)
            ?: "1"

    /**
     * Like the other version strings below, returns null when the key has never been written; no
     * default is substituted.
     */
    @JvmStatic
    var appVersion: String?
        set(value) = sharedSettings.setString(
            SettingsPreferences.APP_VERSION.value,
            value
        )
        get() = sharedSettings.getString(SettingsPreferences.APP_VERSION.value)

    @JvmStatic
    var serviceVersion: String?
        set(value) = sharedSettings.setString(
            SettingsPreferences.SERVICE_VERSION.value,
            value
        )
        get() = sharedSettings.getString(SettingsPreferences.SERVICE_VERSION.value)

    @JvmStatic
    var deviceSettingsCategory: String?
        set(value) = sharedSettings.setString(
            SettingsPreferences.DEVICE_SETTINGS_CATEGORY.value,
            value
        )
        get() = sharedSettings.getString(SettingsPreferences.DEVICE_SETTINGS_CATEGORY.value)

    @JvmStatic
    var bidSortOrder: String?
        set(value) = sharedSettings.setString(
            SettingsPreferences.BID_SORT_ORDER.value,
            value
        )
        get() = sharedSettings.getString(SettingsPreferences.BID_SORT_ORDER.value)

    /**
     * Uses the setStringSet and getStringSet extension functions from the storage package instead
     * of a member of sharedSettings; null when no set has been stored.
     */
    @JvmStatic
    var bidFilters: Set<String>?
        set(value) = sharedSettings.setStringSet(
            SettingsPreferences.BID_FILTERS.value,
            value
        )
        get() = sharedSettings.getStringSet(SettingsPreferences.BID_FILTERS.value)

    @JvmStatic
    var devMode: Boolean
        set(value) = sharedSettings.setBoolean(
            SettingsPreferences.DEV_MODE.value,
            value
        )
        get() = sharedSettings.getBoolean(SettingsPreferences.DEV_MODE.value)
            ?: false

    @JvmStatic
    var usedLogin: Boolean
        set(value) = sharedSettings.setBoolean(
            SettingsPreferences.USED_LOGIN.value,
            value
        )
        get() = sharedSettings.getBoolean(SettingsPreferences.USED_LOGIN.value)
            ?: false

    /**
     * Falls back to an empty string rather than null, so callers test for emptiness to detect that
     * nothing was stored.
     */
    @JvmStatic
    var loginKeyName: String
        set(value) = sharedSettings.setString(
            SettingsPreferences.LOGIN_KEY_NAME.value,
            value
        )
        get() = sharedSettings.getString(SettingsPreferences.LOGIN_KEY_NAME.value) ?: ""

    @JvmStatic
    var storedBooking: String?
        set(value) = sharedSettings.setString(
            SettingsPreferences.STORED_BOOKING.value,
            value
        )
        get() = sharedSettings.getString(SettingsPreferences.STORED_BOOKING.value)

    @JvmStatic
    var initialJobView: String
        set(value) = sharedSettings.setString(
            SettingsPreferences.INITIAL_JOB_VIEW.value,
            value
        )
        get() = sharedSettings.getString(SettingsPreferences.INITIAL_JOB_VIEW.value)
            ?: "1"

    @JvmStatic
    var initialOfferView: String
        set(value) = sharedSettings.setString(
            SettingsPreferences.INITIAL_OFFER_VIEW.value,
            value
        )
        get() = sharedSettings.getString(SettingsPreferences.INITIAL_OFFER_VIEW.value)
            ?: "1"

    @JvmStatic
    var zoneSound: Boolean
        set(value) = sharedSettings.setBoolean(
            SettingsPreferences.ZONE_SOUND.value,
            value
        )
        get() = sharedSettings.getBoolean(SettingsPreferences.ZONE_SOUND.value)
            ?: false

    @JvmStatic
    var simulateMode: Boolean
        set(value) = sharedSettings.setBoolean(
            SettingsPreferences.SIMULATE_MODE.value,
            value
        )
        get() = sharedSettings.getBoolean(SettingsPreferences.SIMULATE_MODE.value)
            ?: false

    @JvmStatic
    var distanceShow: Boolean
        set(value) = sharedSettings.setBoolean(
            SettingsPreferences.DISTANCE_SHOW.value,
            value
        )
        get() = sharedSettings.getBoolean(SettingsPreferences.DISTANCE_SHOW.value)
            ?: true

    /**
     * While the key is absent the result follows ApiConfiguration.enableBidBeep at the time of the
     * call; once any value is written, the stored value wins.
     */
    @JvmStatic
    var bidAlert: Boolean
        set(value) = sharedSettings.setBoolean(
            SettingsPreferences.BID_ALERT.value,
            value
        )
        get() = sharedSettings.getBoolean(SettingsPreferences.BID_ALERT.value)
            ?: ApiConfiguration.enableBidBeep

    @JvmStatic
    var biometricsEnabled: Boolean
        set(value) = sharedSettings.setBoolean(
            SettingsPreferences.BIOMETRICS_ENABLED.value,
            value
        )
        get() = sharedSettings.getBoolean(SettingsPreferences.BIOMETRICS_ENABLED.value)
            ?: true

    @JvmStatic
    var bringAppToFrontOnBid: Boolean
        set(value) = sharedSettings.setBoolean(
            SettingsPreferences.APP_TO_FRONT_ON_BID.value,
            value
        )
        get() = sharedSettings.getBoolean(SettingsPreferences.APP_TO_FRONT_ON_BID.value)
            ?: false

    @JvmStatic
    var orderedPages: String
        set(value) = sharedSettings.setString(
            SettingsPreferences.ORDERED_PAGES.value,
            value
        )
        get() = sharedSettings.getString(SettingsPreferences.ORDERED_PAGES.value) ?: ""

    @JvmStatic
    var showDriverIncentives: Boolean
        set(value) = sharedSettings.setBoolean(
            SettingsPreferences.SHOW_DRIVER_INCENTIVES.value,
            value
        )
        get() = sharedSettings.getBoolean(SettingsPreferences.SHOW_DRIVER_INCENTIVES.value)
            ?: true

    @JvmStatic
    var emailLogin: String
        set(value) = sharedSettings.setString(
            SettingsPreferences.EMAIL_LOGIN.value,
            value
        )
        get() = sharedSettings.getString(SettingsPreferences.EMAIL_LOGIN.value) ?: ""

    /**
     * Returns 0 both when nothing is stored and when 0 was stored explicitly.
     */
    @JvmStatic
    var receiptTemplateId: Int
        set(value) = sharedSettings.setInt(
            SettingsPreferences.RECEIPT_TEMPLATE_ID.value,
            value
        )
        get() = sharedSettings.getInt(SettingsPreferences.RECEIPT_TEMPLATE_ID.value)
            ?: 0

    /**
     * Stored as an Int rather than a Boolean; 0 is returned when the key is absent.
     */
    @JvmStatic
    var hasAcceptedGdprViaPatch: Int
        set(value) = sharedSettings.setInt(
            SettingsPreferences.HAS_ACCEPTED_GDPR_DATA_VIA_PATCH.value,
            value
        )
        get() = sharedSettings.getInt(SettingsPreferences.HAS_ACCEPTED_GDPR_DATA_VIA_PATCH.value)
            ?: 0

    @JvmStatic
    var disclaimerAccepted: Boolean
        set(value) = sharedSettings.setBoolean(
            SettingsPreferences.DISCLAIMER_ACCEPTED.value,
            value
        )
        get() = sharedSettings.getBoolean(SettingsPreferences.DISCLAIMER_ACCEPTED.value)
            ?: false

    /**
     * Defaults to true, so it reads true until something stores false.
     */
    @JvmStatic
    var lastPage: Boolean
        set(value) = sharedSettings.setBoolean(
            SettingsPreferences.LAST_PAGE_KEY.value,
            value
        )
        get() = sharedSettings.getBoolean(SettingsPreferences.LAST_PAGE_KEY.value)
            ?: true

    @JvmStatic
    var currentLogoId: Int
        set(value) = sharedSettings.setInt(
            SettingsPreferences.CURRENT_LOGO_ID.value,
            value
        )
        get() = sharedSettings.getInt(SettingsPreferences.CURRENT_LOGO_ID.value)
            ?: 0

    @JvmStatic
    var systemVersion: String?
        set(value) = sharedSettings.setString(
            SettingsPreferences.SYSTEM_VERSION.value,
            value
        )
        get() = sharedSettings.getString(SettingsPreferences.SYSTEM_VERSION.value)

    @JvmStatic
    var minimumVersion: String?
        set(value) = sharedSettings.setString(
            SettingsPreferences.MINIMUM_VERSION.value,
            value
        )
        get() = sharedSettings.getString(SettingsPreferences.MINIMUM_VERSION.value)

    @JvmStatic
    var requiredVersion: String?
        set(value) = sharedSettings.setString(
            SettingsPreferences.REQUIRED_VERSION.value,
            value
        )
        get() = sharedSettings.getString(SettingsPreferences.REQUIRED_VERSION.value)

    @JvmStatic
    var storeVersion: String?
        set(value) = sharedSettings.setString(
            SettingsPreferences.STORE_VERSION.value,
            value
        )
        get() = sharedSettings.getString(SettingsPreferences.STORE_VERSION.value)

    @JvmStatic
    var useVoiceToAction: Boolean
        set(value) = sharedSettings.setBoolean(
            SettingsPreferences.USE_VOICE_TO_ACTION.value,
            value
        )
        get() = sharedSettings.getBoolean(SettingsPreferences.USE_VOICE_TO_ACTION.value)
            ?: false

    /**
     * Defaults to true, so the intro counts as pending until false is stored.
     */
    @JvmStatic
    var showVoiceIntro: Boolean
        set(value) = sharedSettings.setBoolean(
            SettingsPreferences.SHOW_VOICE_INTRO.value,
            value
        )
        get() = sharedSettings.getBoolean(SettingsPreferences.SHOW_VOICE_INTRO.value)
            ?: true

    /**
     * A single String with an empty default; this object applies no format to it, so any structure
     * is up to its callers.
     */
    @JvmStatic
    var ignoredBids: String
        set(value) = sharedSettings.setString(
            SettingsPreferences.IGNORED_BIDS.value,
            value
        )
        get() = sharedSettings.getString(SettingsPreferences.IGNORED_BIDS.value) ?: ""

    @JvmStatic
    var thumbImageString: String?
        set(value) = sharedSettings.setString(
            SettingsPreferences.THUMB_IMAGE_STRING.value,
            value
        )
        get() = sharedSettings.getString(SettingsPreferences.THUMB_IMAGE_STRING.value)

    @JvmStatic
    var shownIncentiveIntro: Boolean
        set(value) = sharedSettings.setBoolean(
            SettingsPreferences.SHOWN_INTRO.value,
            value
        )
        get() = sharedSettings.getBoolean(SettingsPreferences.SHOWN_INTRO.value)
            ?: false

    @JvmStatic
    var shownInstaPayIntro: Boolean
        set(value) = sharedSettings.setBoolean(
            SettingsPreferences.SHOWN_INSTAPAY.value,
            value
        )
        get() = sharedSettings.getBoolean(SettingsPreferences.SHOWN_INSTAPAY.value)
            ?: false

    @JvmStatic
    var shownIncentiveIntroInMenu: Boolean
        set(value) = sharedSettings.setBoolean(
            SettingsPreferences.SHOWN_INTRO_IN_MENU.value,
            value
        )
        get() = sharedSettings.getBoolean(SettingsPreferences.SHOWN_INTRO_IN_MENU.value)
            ?: false

    @JvmStatic
    var showFeatureIntro: Boolean
        set(value) = sharedSettings.setBoolean(
            SettingsPreferences.SHOW_FEATURE_INTRO.value,
            value
        )
        get() = sharedSettings.getBoolean(SettingsPreferences.SHOW_FEATURE_INTRO.value)
            ?: true

    /**
     * Stored under its own key, separate from cloverDeviceList; nothing here keeps the two
     * consistent.
     */
    @JvmStatic
    var cloverDeviceId: String?
        set(value) = sharedSettings.setString(
            SettingsPreferences.CLOVER_DEVICE_ID.value,
            value
        )
        get() = sharedSettings.getString(SettingsPreferences.CLOVER_DEVICE_ID.value)

    /**
     * Unlike the other Int properties, there is no 0 fallback, so an unset driver reads as null.
     */
    @JvmStatic
    var driverId: Int?
        set(value) = sharedSettings.setInt(
            SettingsPreferences.DRIVER_ID.value,
            value
        )
        get() = sharedSettings.getInt(SettingsPreferences.DRIVER_ID.value)

    // Stored as JSON; unreadable or missing data yields an empty list
    @JvmStatic
    var cloverDeviceList: List<CloverDevice>
        set(value) {
            // Goes through getSettings() instead of the sharedSettings field, so reassigning that
            // field does not redirect this property.
            val key = SettingsPreferences.CLOVER_DEVICE_LIST.value
            val settings: Settings = getSettings()
            // Serializes the whole list in one string; an empty list is written as the JSON text
            // [] and reads back as an empty list.
            val encoded: String? = Json.encodeToString(value)
            if (encoded == null) {
                settings.remove(key)
            } else {
                settings.putString(key, encoded)
            }
        }
        get() = try {
            // A missing key short-circuits to null through ?.let without calling the decoder,
            // while text that is not valid JSON for a list of CloverDevice throws and is caught
            // below.
            getSettings().getStringOrNull(SettingsPreferences.CLOVER_DEVICE_LIST.value)?.let {
                Json.decodeFromString<List<CloverDevice>>(it)
            }
        } catch (e: Exception) {
            // Both null paths fall through to the elvis fallback, which builds a new empty mutable
            // list on each call, so this getter never returns null.
            null
        } ?: mutableListOf()

    @JvmStatic
    var fullScreenMeter: Boolean
        set(value) = sharedSettings.setBoolean(
            SettingsPreferences.FULL_SCREEN_METER.value,
            value
        )
        get() = sharedSettings.getBoolean(SettingsPreferences.FULL_SCREEN_METER.value)
            ?: false

    // Stored as JSON; a null value removes the entry
    @JvmStatic
    var instaPayDetails: InstaPayDetailsResponse?
        set(value) {
            val key = SettingsPreferences.INSTA_PAY_DETAILS.value
            val settings: Settings = getSettings()
            // Any non-null value is written in full and replaces the previous JSON; stored fields
            // are not merged with the new ones.
            val encoded: String? = value?.let { Json.encodeToString(it) }
            if (encoded == null) {
                settings.remove(key)
            } else {
                settings.putString(key, encoded)
            }
        }
        get() = try {
            // Returns null both when nothing is stored and when the stored text cannot be decoded
            // as InstaPayDetailsResponse, so callers cannot tell those cases apart.
            getSettings().getStringOrNull(SettingsPreferences.INSTA_PAY_DETAILS.value)?.let {
                Json.decodeFromString<InstaPayDetailsResponse>(it)
            }
        } catch (e: Exception) {
            null
        }

    /**
     * Null when never written; the setter stores the Float as given, with no clamping to a
     * brightness range.
     */
    @JvmStatic
    var screenBrightness: Float?
        set(value) = sharedSettings.setFloat(
            SettingsPreferences.SCREEN_BRIGHTNESS.value,
            value
        )
        get() = sharedSettings.getFloat(SettingsPreferences.SCREEN_BRIGHTNESS.value)

    /**
     * Raw access by key for entries not wrapped above; it reads through the sharedSettings field,
     * as the typed getters do.
     */
    @JvmStatic
    fun getString(key: String) = sharedSettings.getString(key)

    /**
     * Writes through the sharedSettings field without checking that key matches any
     * SettingsPreferences entry.
     */
    @JvmStatic
    fun setString(key: String, value: String?) = sharedSettings.setString(key, value)

    /**
     * Acts on the store from getSettings(), as the two JSON properties do, not on the
     * sharedSettings field; removing a typed key makes its property return its default again.
     */
    @JvmStatic
    fun remove(key: String) = getSettings().remove(key)
}
