/*
 * Backs the settings screen by turning preference values from SettingsController flows into string
 * resources or eagerly started StateFlows the UI can observe, and by writing the user's choices
 * back to SettingsController, logging many of them to analytics. Actions that need Android UI,
 * such as dialogs, fragments, permission requests and intents, take a Context or Activity argument
 * instead of holding one. One-shot events, the dev mode tap result and the microphone permission
 * request, go out through consumable LiveData for the screen to handle. onResume refreshes the
 * overlay permission and the stored brightness, since either can change while the screen is away.
 */
package com.ralvirex.driverapp.settings.viewmodels

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.customview.customView
import com.ralvirex.driverapp.BaseActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.clover.CloverConnectFragment
import com.ralvirex.driverapp.controllers.SoundController
import com.ralvirex.driverapp.controllers.ZoneFilterController
import com.ralvirex.driverapp.services.CryptographyController
import com.ralvirex.driverapp.settings.DemoCodeDialogFragment
import com.ralvirex.driverapp.settings.ManageBluetoothFragment
import com.ralvirex.driverapp.splashscreen.SplashActivity
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import com.ralvirex.driverapp.util.post
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.workfilters.adapters.LegacyCapabilitiesAdapter
import com.ralvirex.driverapp.workfilters.utils.CapabilitiesCallbackItemTouch
import com.ralvirex.driverapp.workfilters.utils.CapabilitiesItemTouchHelperCallback
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import org.koin.core.component.inject
import java.util.Collections

class SettingsViewModel : BaseInjectionViewModel() {
    /**
     * Tap counter for the service version row, kept only in memory, so it restarts from zero
     * whenever this view model is recreated.
     */
    private var appVersionCount = 0

    /**
     * Stored codes "1" to "3" pick a theme label, and any other value shows the system theme
     * label; the mapping runs again for each collector of this cold flow.
     */
    val themeNameResource: Flow<Int> = SettingsController.appThemeFlow.map { theme ->
        when (theme) {
            "1" -> R.string.light_theme
            "2" -> R.string.dark_theme
            "3" -> R.string.auto_theme
            else -> R.string.system_theme
        }
    }

    /**
     * Only "2" and "3" have their own labels; every other value, including "1", shows the first
     * speaker label.
     */
    val speakerNameResource: Flow<Int> = SettingsController.speakerPhoneFlow.map { speaker ->
        when (speaker) {
            "2" -> R.string.speaker_phone_pref_2
            "3" -> R.string.speaker_phone_pref_3
            else -> R.string.speaker_phone_pref_1
        }
    }

    /**
     * Only "2" gives a different label; "1" and any unknown code both show the first option.
     */
    val initialJobOfferView: Flow<Int> = SettingsController.initialOfferViewFlow.map { offerView ->
        when (offerView) {
            "1" -> R.string.initial_offer_view_pref_1
            "2" -> R.string.initial_offer_view_pref_2
            else -> R.string.initial_offer_view_pref_1
        }
    }

    val acceptedJobView: Flow<Int> = SettingsController.initialJobViewFlow.map { jobView ->
        when (jobView) {
            "1" -> R.string.initial_job_view_pref_1
            "2" -> R.string.initial_job_view_pref_2
            else -> R.string.initial_job_view_pref_1
        }
    }

    /**
     * Each setting is collected eagerly in viewModelScope, so its value can be read at once; the
     * second argument is shown until the controller's flow first emits, and collection ends when
     * the view model is cleared.
     */
    val ttsEnabledStateFlow: StateFlow<Boolean> = SettingsController.ttsEnabledFlow.asHotFlow(viewModelScope, false)
    val simulateModeEnabled: StateFlow<Boolean> = SettingsController.simulateModeFlow.asHotFlow(viewModelScope, false)
    val zoneSoundEnabled: StateFlow<Boolean> = SettingsController.zoneSoundFlow.asHotFlow(viewModelScope, false)
    val devModeOn: StateFlow<Boolean> = SettingsController.devModeFlow.asHotFlow(viewModelScope, false)
    val showDistanceFlow: StateFlow<Boolean> = SettingsController.distanceShowFlow.asHotFlow(viewModelScope, true)
    /**
     * The fallback comes from ApiConfiguration.enableBidBeep as read when this view model is
     * built.
     */
    val bidAlertFlow: StateFlow<Boolean> = SettingsController.bidAlertFlow.asHotFlow(viewModelScope, ApiConfiguration.enableBidBeep)
    val biometricsEnabledFlow: StateFlow<Boolean> = SettingsController.biometricsEnabledFlow.asHotFlow(viewModelScope, false)
    val voiceToActionEnabledFlow: StateFlow<Boolean> = SettingsController.voiceToActionFlow.asHotFlow(viewModelScope, false)
    /**
     * Shows 100 until the stored volume arrives.
     */
    val volumeFlow: StateFlow<Int> = SettingsController.appVolumeFlow.asHotFlow(viewModelScope, 100)
    val bringAppToFrontOnBid: StateFlow<Boolean> = SettingsController.bringAppToFrontOnBidFlow.asHotFlow(viewModelScope, false)


    /**
     * Carries the devMode value as it was before the fifteenth tap, so a screen can tell an
     * attempt to switch dev mode on from one that switched it off.
     */
    val devModeChangeLiveData = SingleObserverConsumableLiveData<Boolean>()
    /**
     * Fired when voice actions are switched on without the RECORD_AUDIO grant; the screen asks for
     * it and reports back through onMicPermissionResult.
     */
    val checkMicroPhonePermissionLiveData = SingleObserverConsumableLiveData<Unit>()

    val fullScreenMeter: StateFlow<Boolean> = SettingsController.fullScreenMeterFlow.asHotFlow(viewModelScope, false)
    /**
     * Read at construction and read again in onResume, because the overlay permission is granted
     * in system settings outside this screen.
     */
    val canBringAppToFront: MutableLiveData<Boolean> = MutableLiveData(UtilMethods.canDrawOverlays())
    /**
     * -1F stands for no brightness override, matching the negative window screenBrightness that
     * Android treats as "follow the system level".
     */
    val screenBrightness: MutableLiveData<Float?> = MutableLiveData(-1F)

    /**
     * True only for web API versions 29 through 65; for example 28 or 66 hides reordering.
     */
    val canReorderCapabilities: Boolean =
        ApiConfiguration.webApiVersion >= 29 && ApiConfiguration.webApiVersion < 66
    /**
     * Evaluated once at construction, so later configuration changes only show up in a new view
     * model.
     */
    val canChangeJobOfferView = !Configuration.isNoneMaps() && ApiConfiguration.getDriverSettings().useNewAcceptScreen()
    val canChangeAcceptedJobView = !Configuration.isNoneMaps();
    val isGhostVersionVisible = ApiConfiguration.ghostVersion.isNotEmpty()
    val isUsingCloverPayment = Configuration.isUsingClover()

    /**
     * Resolved lazily through Koin on first use, which only happens when biometrics are switched
     * off.
     */
    private val cryptographyController: CryptographyController by inject()

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)

        canBringAppToFront.postValue(UtilMethods.canDrawOverlays())
        // A missing stored brightness is shown as -1F, the no-override value.
        screenBrightness.postValue(SettingsController.screenBrightness ?: -1F)
    }

    /**
     * The code is one of the strings mapped in themeNameResource; any other code displays as the
     * system theme.
     */
    fun setAppTheme(theme: String) {
        AnalyticsController.log(getClassName(), "Setting appTheme to $theme")
        SettingsController.appTheme = theme
    }

    /**
     * Drags reorder only the adapter's list; the new order reaches ZoneFilterController only from
     * the OK handler, and Cancel leaves the stored order as it was.
     */
    fun openOrderDialog(context: Context) {

        val contentView = LayoutInflater.from(context).inflate(R.layout.capabilities_order_layout, null, false)
        val recyclerView = contentView.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        val adapter = LegacyCapabilitiesAdapter(ZoneFilterController.orderedBroadcastPages, context)
        recyclerView.adapter = adapter

        val callback = CapabilitiesItemTouchHelperCallback(object : CapabilitiesCallbackItemTouch {
            override fun itemTouchOnMove(oldPosition: Int, newPosition: Int) {
                // ItemTouchHelper reports a drag one step at a time, so swapping neighbours on
                // each call keeps adapter.data in the same order as the rows on screen.
                Collections.swap(adapter.data, oldPosition, newPosition)
                adapter.notifyItemMoved(oldPosition, newPosition)
            }

            override fun onMovement(movement: Boolean, viewHolder: RecyclerView.ViewHolder) {}
        })
        val helper = ItemTouchHelper(callback)
        helper.attachToRecyclerView(recyclerView)

        UtilMethods.makeDialog(context).apply {
            title(R.string.order_capabilities_title)
            customView(view = contentView)
            positiveButton(R.string.ok) {
                // The default page is not reorderable and always stays last
                val currentList = ZoneFilterController.orderedBroadcastPages.toMutableList()
                // If several pages are default pages, only the last one is put back. For example,
                // adapter order [B, A] with default page D is saved as [B, A, D].
                val defaultPage = currentList.lastOrNull { it.isDefaultPage }
                currentList.clear()
                currentList.addAll(adapter.data)
                defaultPage?.let { currentList.add(it) }
                ZoneFilterController.setOrderedBroadcastPages(currentList)
            }
            negativeButton(R.string.cancel)

            UtilMethods.showDialog(this)
        }
    }

    fun updateVolume(value: Float) {
        // The slider value is truncated, so 42.7 is stored as 42.
        SettingsController.appVolume = value.toInt()
        // The preview sound plays only above 10, so 10.5 plays a sound even though 10 is stored,
        // while 10.0 stays silent.
        if (value > 10) {
            SoundController.playSound(SoundController.SoundType.APP_VOLUME_CHANGE)
        }
    }

    fun openPrivacyPolicy(context: Context) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // The URL resource is formatted with the driver's companyId.
            intent.data = Uri.parse(context.getString(R.string.privacy_policy_url, ApiConfiguration.getDriverSettings().companyId))
            context.startActivity(intent)
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    fun attemptAppUpdate(context: Context) {
        // Builds not installed from the store return to SplashActivity with the INSTALL_APK_UPDATE
        // extra and finish the current activity when there is one; store builds open the app store
        // listing.
        if (UtilMethods.isNotFromStore) {
            val intent = Intent(context, SplashActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            intent.putExtra("INSTALL_APK_UPDATE", true)
            context.startActivity(intent)
            if (context is Activity) {
                context.finish()
            }
            return
        }

        UtilMethods.openAppStore(context)

    }

    fun openConnectToClover(context: Context) {
        // Contexts other than BaseActivity do nothing; commitAllowingStateLoss lets the commit go
        // through after the activity state is saved, at the cost of the transaction possibly being
        // lost on restore.
        if (context is BaseActivity) {
            val cloverConnectFragment = CloverConnectFragment()
            cloverConnectFragment.fromSettings = true
            context.supportFragmentManager.beginTransaction()
                .addToBackStack(cloverConnectFragment.javaClass.simpleName)
                .replace(R.id.content_frame, cloverConnectFragment, cloverConnectFragment.javaClass.simpleName)
                .commitAllowingStateLoss()
        }
    }

    /**
     * These codes are the strings setOrientation stores and compares against.
     */
    enum class Orientation(val value: String) {
        FULL_SENSOR("1"),
        PORTRAIT("2"),
        LANDSCAPE("3")
    }

    // Dev mode is toggled after 15 taps on the service version
    fun serviceVersionClicked() {
        appVersionCount++

        if (appVersionCount >= 15) {
            // Resetting means another full run of 15 taps is needed for the next event.
            appVersionCount = 0
            devModeChangeLiveData.post(SettingsController.devMode)
            // This method only ever switches dev mode off; switching it on is left to whoever
            // observes the posted false value.
            if (SettingsController.devMode) {
                SettingsController.devMode = false
            }
        }
    }

    /**
     * A null manager makes this a no-op.
     */
    fun onDevModeChange(fragmentManager: FragmentManager?) {
        fragmentManager?.beginTransaction()
            ?.add(DemoCodeDialogFragment(), "DemoCodeDialogFragment")
            ?.commitAllowingStateLoss()
    }

    fun openBluetoothFragment(context: Context) {
        // Contexts that are not a FragmentActivity return without doing anything.
        val activity = context as? FragmentActivity ?: return

        // From Android 12, BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions. If either
        // is missing, both are requested with request code 100 and the fragment is not opened, so
        // the user has to tap again after granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
        ) {
            activity.requestPermissions(
                    arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
                    100
            )
            return
        }

        openFragment(ManageBluetoothFragment(), activity)
    }

    /**
     * Handles the answer to the request raised through checkMicroPhonePermissionLiveData, and
     * writes the same setting as setVoiceToActionEnabled without checking the permission again.
     */
    fun onMicPermissionResult(context: Context, isGranted: Boolean) {
        if (isGranted) {
            analyticsController.logAction(this, "VoiceCommandsOn")
        } else {
            Toast.makeText(context, R.string.mic_permission_denied, Toast.LENGTH_SHORT).show()
            analyticsController.logAction(this, "VoiceCommandsOff")
        }
        SettingsController.useVoiceToAction = isGranted
    }

    /**
     * The fragment's simple class name is used both as the back-stack name and as the fragment
     * tag, and is logged as the last UI action.
     */
    private fun openFragment(fragment: Fragment, activity: FragmentActivity) {
        val fragmentTag = fragment.javaClass.simpleName
        MainApplication.log("last_UI_action", String.format("show %s", fragmentTag))

        activity.supportFragmentManager.beginTransaction()
                .addToBackStack(fragmentTag)
                .replace(R.id.content_frame, fragment, fragmentTag)
                .commitAllowingStateLoss()

    }


    fun setTtsEnabled(checked: Boolean) { SettingsController.ttsEnabled = checked }

    fun setZoneSoundEnabled(checked: Boolean) { SettingsController.zoneSound = checked }
    fun setFullScreenMeter(checked: Boolean) {
        // The analytics event is logged before the setting is written, as in the other logged
        // toggles below.
        analyticsController.logAction(this, if (checked) "MeterFullScreen" else "MeterMinimised")
        SettingsController.fullScreenMeter = checked
    }

    fun setInitialOfferView(initialView: String) { SettingsController.initialOfferView = initialView }
    fun setAcceptedJobView(jobView: String) { SettingsController.initialJobView = jobView }

    fun setDistanceShow(enabled: Boolean) { SettingsController.distanceShow = enabled }
    fun setBringAppToFrontOnBid(enabled: Boolean) {
        if (enabled) {
            analyticsController.logAction(this, "OpenForActiveBidsOn")
        } else {
            analyticsController.logAction(this, "OpenForActiveBidsOff")
        }
        SettingsController.bringAppToFrontOnBid = enabled
    }

    fun setSpeakerPhoneMode(mode: String) { SettingsController.speakerPhone = mode }

    fun setOrientation(value: String, activity: Activity) {
        SettingsController.appOrientation = value
        // The value is read back from SettingsController, so Configuration receives whatever the
        // controller stored.
        Configuration.orientation = SettingsController.appOrientation

        // "1" gives full sensor and "2" portrait; "3" and any unknown code fall through to
        // landscape.
        if (value == Orientation.FULL_SENSOR.value) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        } else if (value == Orientation.PORTRAIT.value) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    fun setBidAlert(enabled: Boolean) { SettingsController.bidAlert = enabled }

    fun setBiometricsEnabled(context: Context, enabled: Boolean) {
        if (enabled) {
            analyticsController.logAction(this, "BiometricsOn")
        } else {
            // Drop the stored login credentials protected by biometrics
            cryptographyController.deleteCipherTextWrapperFromSharedPrefs(
                context,
                "login_key_password",
                Context.MODE_PRIVATE,
                "login_key_password"
            )
            // Both the stored ciphertext and its key are removed before the flag is cleared, so
            // turning biometrics on again needs new credentials to be stored.
            cryptographyController.removeSecretKey("login_key_password")
            analyticsController.logAction(this, "BiometricsOff")
        }
        SettingsController.biometricsEnabled = enabled
    }

    fun setVoiceToActionEnabled(context: Context, enabled: Boolean) {
        // Enabling without the microphone grant returns before anything is written, so the setting
        // keeps its old value until onMicPermissionResult runs.
        if (enabled && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            checkMicroPhonePermissionLiveData.post()
            return
        }
        if (enabled) {
            analyticsController.logAction(this, "VoiceCommandsOn")
        } else {
            analyticsController.logAction(this, "VoiceCommandsOff")
        }
        SettingsController.useVoiceToAction = enabled
    }
    fun setSimulateMode(enabled: Boolean) { SettingsController.simulateMode = enabled }

    fun onBrightnessChange(activity: Activity, brightness: Float?) {
        // The window brightness is applied on every call, even when unchanged, and null becomes
        // -1F so the window follows the system level.
        val layoutParams = activity.window.attributes
        layoutParams.screenBrightness = brightness ?: -1F
        activity.window.attributes = layoutParams

        // Only a real change updates the LiveData and the stored value; because postValue is
        // asynchronous, the compared value can still be an older one. For example, moving to 0.5
        // while 0.5 is already shown only touches the window.
        if (screenBrightness.value == brightness) {
            return
        }
        screenBrightness.postValue(brightness)
        // A null brightness is stored as null and read back as -1F in onResume.
        SettingsController.screenBrightness = brightness
    }

    override fun getScreenName(): (() -> String) {
        return { "Settings" }
    }

    /**
     * Uses the runtime class, so a subclass would report its own name in the theme log.
     */
    override fun getClassName() = this::class.java.name
}

// A flow read as a StateFlow that starts at once in the given scope, beginning at initial.
private fun <T> Flow<T>.asHotFlow(scope: CoroutineScope, initial: T): StateFlow<T> = stateIn(scope, SharingStarted.Eagerly, initial)
