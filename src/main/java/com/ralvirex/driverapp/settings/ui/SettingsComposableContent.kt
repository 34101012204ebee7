/*
 * Builds the settings screen as one scrolling lazy list: a group of device settings, then a group
 * of read-only device details, then the privacy policy entry. The caller holds every displayed
 * value as Compose State and passes it in. Reading .value here or inside the item composables
 * therefore re-runs composition when that state changes. Each row gets the view model to act on,
 * plus the Context where it needs one. The optional rows are chosen again on each composition from
 * dev mode, view-model flags, device type, login, locale, speech support and whether an update is
 * available.
 */
package com.ralvirex.driverapp.settings.ui

import android.content.Context
import android.speech.SpeechRecognizer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.composables.simpleVerticalScrollbar
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel
import com.ralvirex.driverapp.util.UtilMethods
import java.util.Locale

@Composable
fun SettingsComposableContent(
    lazyListState: LazyListState,
    settingsViewModel: SettingsViewModel,
    context: Context,
    networkTitle: String,
    devMode: State<Boolean>,
    simulateModeOn: State<Boolean>,
    volume: State<Int>,
    screenBrightness: State<Float?>,
    ttsEnabled: State<Boolean>,
    fullScreenMeter: State<Boolean>,
    zoneSoundOn: State<Boolean>,
    initialJobView: State<Int>,
    acceptedJobView: State<Int>,
    canBringAppToFront: State<Boolean?>,
    bringAppToFrontOnBid: State<Boolean>,
    showDistance: State<Boolean>,
    speakerSummary: State<Int>,
    themeSummary: State<Int>,
    alertOnBid: State<Boolean>,
    biometricsEnabled: State<Boolean>,
    voiceToActionEnabled: State<Boolean>,
    updateAvailable: MutableState<Boolean>
) {
    // Makes titleMedium the default text style for every row below, so text that sets no style of
    // its own uses it.
    CompositionLocalProvider(
        LocalTextStyle provides MaterialTheme.typography.titleMedium
    ) {
        // One list state drives both the scrolling and the 3 dp scrollbar the modifier draws, so
        // the bar follows the list position.
        LazyColumn(
            modifier = Modifier.simpleVerticalScrollbar(lazyListState, 3.dp),
            state = lazyListState,
        ) {

            // Content passed this way is already a lambda with a LazyItemScope receiver, so it is
            // used as is rather than wrapped.
            item(content = deviceSettingsHeading)

            // Because devMode is read here, switching dev mode recomposes the list and adds or
            // removes the simulate-mode row.
            if (devMode.value) {
                item { SimulateModeItem(settingsViewModel, simulateModeOn) }
            }

            // VolumeItem returns an object, and with makes it the receiver so that its invoke
            // renders the row inside this item.
            item { with(VolumeItem(settingsViewModel, volume)) { invoke() } }

            item { BrightnessItem(screenBrightness, settingsViewModel, context) }

            item { TtsItem(settingsViewModel, ttsEnabled) }

            item { FullScreenMeterItem(settingsViewModel, fullScreenMeter) }

            item { ZoneSoundItem(settingsViewModel, zoneSoundOn) }

            if (settingsViewModel.canReorderCapabilities) {
                item { OrderCapabilitiesItem(settingsViewModel, context) }
            }

            if (settingsViewModel.isUsingCloverPayment) {
                item { CloverConnectItem(settingsViewModel, context) }
            }

            if (settingsViewModel.canChangeJobOfferView) {
                item { InitialOfferViewItem(settingsViewModel, initialJobView) }
            }

            if (settingsViewModel.canChangeAcceptedJobView) {
                item { AcceptedJobViewItem(settingsViewModel, acceptedJobView) }
            }

            // These builders return the item content lambda itself, so each is called once while
            // the list is built and its result goes straight to item.
            item(content = BringAppToFrontItem(settingsViewModel, canBringAppToFront, bringAppToFrontOnBid))

            item(content = DistanceShowItem(settingsViewModel, showDistance))

            item(content = SpeakerPhoneModeItem(settingsViewModel, speakerSummary))

            item(content = AppThemeItem(settingsViewModel, themeSummary))

            if (UtilMethods.isTablet) {
                item(content = OrientationItem(settingsViewModel, context))
            }

            item { with(AlertOnBidItem(settingsViewModel, alertOnBid)) { invoke() } }

            if (SettingsController.usedLogin) {
                item { with(BiometricsItem(biometricsEnabled, settingsViewModel, context)) { invoke() } }
            }

            // All three checks must pass. The default locale must be English, compared by language
            // code only, so any English region passes. The new accept screen must be enabled in
            // driver settings, and the device must offer speech recognition.
            if (Locale.getDefault().language == Locale.ENGLISH.language && ApiConfiguration.driverSettings.useNewAcceptScreen() && SpeechRecognizer.isRecognitionAvailable(context)) {
                item { with(VoiceToActionItem(voiceToActionEnabled, settingsViewModel, context)) { invoke() } }
            }

            // The Bluetooth row gets the writable update flag, and the update row below shows only
            // while that flag is true.
            item { with(BluetoothItem(updateAvailable, settingsViewModel, context)) { invoke() } }

            if (updateAvailable.value) {
                item { with(UpdateItem(settingsViewModel, context)) { invoke() } }
            }

            item(content = deviceDetailsHeading)

            item(content = appVersionTile)

            item { with(ServiceVersionItem(settingsViewModel)) { invoke() } }

            if (settingsViewModel.isGhostVersionVisible) {
                item(content = ghostVersionTile)
            }

            item(content = mdtIdTile)

            item(content = activeUrlTile)

            item(content = deviceIdTile)

            item(content = buildNumberTile)

            // An empty network title hides the network row, and any non-empty title is shown.
            if (networkTitle.isNotEmpty()) {
                item { NetworkTileItem(networkTitle) }
            }

            item { PrivacyPolicyItem(settingsViewModel, context) }
        }
    }
}
