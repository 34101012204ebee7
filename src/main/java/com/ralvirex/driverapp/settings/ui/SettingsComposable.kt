/*
 * Builds the settings screen. SettingsComposable turns the view model's flows and LiveData into
 * Compose State, picks a device-identifier label from the telephony phone type, and passes all of
 * it to SettingsComposableContent inside AppTheme and a full-size Surface. The top-level lambdas
 * hold fixed list items: headings, and tiles showing version and device details read from
 * ApiConfiguration. Category draws headings. SimulateModeItem and AcceptedJobViewItem bind a
 * checkbox and a dropdown to view model setters. Edits go back only through those setters, and
 * what is shown comes from the collected states.
 */
package com.ralvirex.driverapp.settings.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.composables.menu.MenuTile
import android.content.Context
import android.telephony.TelephonyManager
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.livedata.observeAsState
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.composables.menu.DropdownMenu
import com.ralvirex.driverapp.composables.menu.DropdownMenuOption
import com.ralvirex.driverapp.composables.menu.LabelCheckbox
import com.ralvirex.driverapp.composables.theming.AppTheme
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.UtilMethods
import androidx.compose.runtime.State
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.layout.padding

// Static item and button contents of the settings screen.
internal val deviceSettingsHeading: @Composable LazyItemScope.() -> Unit = { Category(stringResource(id = R.string.device_settings)) }
/**
 * Unlike the other lambdas here, this one has RowScope as its receiver, so it fits a row-style
 * slot such as button content rather than a list item.
 */
internal val brightnessResetLabel: @Composable RowScope.() -> Unit = { Text(color = colorResource(id = R.color.app_dark_text_primary), text = stringResource(id = R.string.setting_adjust_screen_brightness_reset)) }
internal val deviceDetailsHeading: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(8.dp))
    Category(stringResource(id = R.string.device_details))
}
/**
 * The subtitle is a fixed literal, not read from ApiConfiguration like the tiles below it.
 */
internal val appVersionTile: @Composable LazyItemScope.() -> Unit = {
    MenuTile(title = stringResource(id = R.string.app_version), subtitle = "3.3.5")
}
internal val ghostVersionTile: @Composable LazyItemScope.() -> Unit = {
    MenuTile(title = stringResource(id = R.string.ghost_version), subtitle = ApiConfiguration.ghostVersion)
}
internal val mdtIdTile: @Composable LazyItemScope.() -> Unit = {
    MenuTile(title = stringResource(id = R.string.mdt_id_settings), subtitle = ApiConfiguration.mdtId.toString())
}
/**
 * getWebAddress() can return null, and the tile then shows an empty subtitle instead of the text
 * "null".
 */
internal val activeUrlTile: @Composable LazyItemScope.() -> Unit = {
    MenuTile(title = stringResource(id = R.string.active_url_settings), subtitle = ApiConfiguration.getWebAddress()?.toString() ?: "")
}
internal val deviceIdTile: @Composable LazyItemScope.() -> Unit = {
    MenuTile(title = stringResource(id = R.string.device_id_settings), subtitle = ApiConfiguration.terminalUniqueId)
}
/**
 * The build number is a fixed literal string.
 */
internal val buildNumberTile: @Composable LazyItemScope.() -> Unit = {
    MenuTile(title = stringResource(id = R.string.build_number_settings), subtitle = "2379")
}

/** A section heading of the settings list. */
@Composable
internal fun Category(title: String) {
    // The colour comes from MaterialTheme.colorScheme, so headings follow whatever theme encloses
    // them.
    Text(text = title, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
}

@Composable
internal fun SimulateModeItem(model: SettingsViewModel, simulateModeOn: State<Boolean>) {
    val title = stringResource(id = R.string.simulate_mode_title)
    // The summary text follows the same state value as the checkbox, so the two cannot disagree
    // within one composition.
    val summary = when (simulateModeOn.value) {
        true -> stringResource(id = R.string.simulate_mode_on)
        else -> stringResource(id = R.string.simulate_mode_off)
    }
    // The box shows the state value, and a tap only calls setSimulateMode. The tick changes once
    // the view model's flow emits the new value and recomposes this item.
    LabelCheckbox(
        name = title,
        checked = simulateModeOn.value,
        summary = summary,
        onCheckedChange = model::setSimulateMode
    )
}

@Composable
internal fun AcceptedJobViewItem(model: SettingsViewModel, acceptedJobView: State<Int>) {
    // The state holds a string resource id, not the option value. The subtitle resolves that id,
    // while the options pass "1" or "2" to setAcceptedJobView. For example, picking the second
    // option sends "2", and the subtitle changes only after the flow emits a resource id.
    DropdownMenu(
        menuTitle = stringResource(id = R.string.initial_job_view_pref),
        menuSubtitle = stringResource(id = acceptedJobView.value),
        options = listOf(
            DropdownMenuOption(stringResource(id = R.string.initial_job_view_pref_1), "1"),
            DropdownMenuOption(stringResource(id = R.string.initial_job_view_pref_2), "2")
        ),
        mutate = model::setAcceptedJobView
    )
}

/**
 * Callers can pass their own model; if they omit it, a SettingsViewModel is built by its
 * no-argument constructor.
 */
@Composable
fun SettingsComposable(
    model : SettingsViewModel = SettingsViewModel(),
) {

    // The list state is remembered so the scroll position survives recomposition.
    val state = remember { LazyListState() }
    val devModeOn = model.devModeOn.collectAsState()
    val simulateModeOn = model.simulateModeEnabled.collectAsState()
    val zoneSoundOn = model.zoneSoundEnabled.collectAsState()
    // These four collectors take an initial resource id, which is shown until the flow first
    // emits. Job view and accepted job view both start from the same first-option string.
    val themeSummary = model.themeNameResource.collectAsState(R.string.system_theme)
    val speakerSummary = model.speakerNameResource.collectAsState(R.string.speaker_phone_pref_1)
    val acceptedJobView = model.acceptedJobView.collectAsState(R.string.initial_job_view_pref_1)
    val initialJobView = model.initialJobOfferView.collectAsState(R.string.initial_job_view_pref_1)
    val ttsEnabled = model.ttsEnabledStateFlow.collectAsState()
    val showDistance = model.showDistanceFlow.collectAsState()
    val alertOnBid = model.bidAlertFlow.collectAsState()
    val biometricsEnabled = model.biometricsEnabledFlow.collectAsState()
    val voiceToActionEnabled = model.voiceToActionEnabledFlow.collectAsState()
    val volume = model.volumeFlow.collectAsState()
    val bringAppToFrontOnBid = model.bringAppToFrontOnBid.collectAsState()
    val fullScreenMeter = model.fullScreenMeter.collectAsState()

    // observeAsState without an initial value gives null until the LiveData holds a value, so
    // readers of these two states must handle null.
    val canBringAppToFront = model.canBringAppToFront.observeAsState()
    val screenBrightness = model.screenBrightness.observeAsState()


    // The version comparison runs once, when this composable enters composition. It is not
    // repeated on recomposition, so later changes to either version are not reflected here.
    var updateAvailable = remember {
        mutableStateOf(
            UtilMethods.compareVersions(
                DataStore.getCurrentVersion(),
                SettingsController.systemVersion
            )
        )
    }

    val context = LocalContext.current
    // The telephony service is looked up on every recomposition of this composable.
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    val phoneTypeNumber = telephonyManager.phoneType
    // The label stays empty for phone types other than GSM and CDMA, such as PHONE_TYPE_NONE on
    // devices without a cellular radio.
    var networkTitle = ""

    // GSM devices are identified by IMEI, CDMA devices by MEID
    when (phoneTypeNumber) {
        TelephonyManager.PHONE_TYPE_GSM -> {
            networkTitle = "IMEI ID"
        }
        TelephonyManager.PHONE_TYPE_CDMA -> {
            networkTitle = "MEID ID"
        }
    }

    AppTheme(){
        Surface(modifier = Modifier
            .fillMaxSize()
              ) {
            // State objects are passed instead of their values, so the reads happen inside
            // SettingsComposableContent. That keeps recomposition from a changed setting within
            // that content.
            SettingsComposableContent(
                lazyListState = state,
                settingsViewModel = model,
                context = context,
                networkTitle = networkTitle,
                devMode = devModeOn,
                simulateModeOn = simulateModeOn,
                volume = volume,
                screenBrightness = screenBrightness,
                ttsEnabled = ttsEnabled,
                fullScreenMeter = fullScreenMeter,
                zoneSoundOn = zoneSoundOn,
                initialJobView = initialJobView,
                acceptedJobView = acceptedJobView,
                canBringAppToFront = canBringAppToFront,
                bringAppToFrontOnBid = bringAppToFrontOnBid,
                showDistance = showDistance,
                speakerSummary = speakerSummary,
                themeSummary = themeSummary,
                alertOnBid = alertOnBid,
                biometricsEnabled = biometricsEnabled,
                voiceToActionEnabled = voiceToActionEnabled,
                updateAvailable = updateAvailable
            )
        }
    }


}
