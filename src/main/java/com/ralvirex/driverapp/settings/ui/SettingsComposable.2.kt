package com.ralvirex.driverapp.settings.ui

import android.content.Context
import android.telephony.TelephonyManager
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.runtime.livedata.observeAsState
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.composables.menu.DropdownMenu
import com.ralvirex.driverapp.composables.menu.DropdownMenuOption
import com.ralvirex.driverapp.composables.menu.LabelCheckbox
import com.ralvirex.driverapp.composables.theming.AppTheme
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.UtilMethods

@Composable
fun SettingsComposable(
    model : SettingsViewModel = SettingsViewModel(),
) {

    val state = LazyListState()
    val devModeOn = model.devModeOn.collectAsState()
    val simulateModeOn = model.simulateModeEnabled.collectAsState()
    val zoneSoundOn = model.zoneSoundEnabled.collectAsState()
    // These flows are collected with a starting resource id, so the label shows that id until the
    // first emission. The flows collected without one must be StateFlows.
    val themeSummary = model.themeNameResource.collectAsState(R.string.system_theme)
    val speakerSummary = model.speakerNameResource.collectAsState(R.string.speaker_phone_pref_1)
    val acceptedJobView = model.acceptedJobView.collectAsState(R.string.initial_job_view_pref_1)
    val initialJobView = model.initialJobOfferView.collectAsState(R.string.initial_job_view_pref_1)
    val ttsEnabledStateFlow = model.ttsEnabledStateFlow.collectAsState()
    val showDistanceFlow = model.showDistanceFlow.collectAsState()
    val bidAlertFlow = model.bidAlertFlow.collectAsState()
    val biometricsEnabled = model.biometricsEnabledFlow.collectAsState()
    val voiceToActionEnabled = model.voiceToActionEnabledFlow.collectAsState()
    val volume = model.volumeFlow.collectAsState()
    val bringAppToFrontOnBid = model.bringAppToFrontOnBid.collectAsState()
    val fullScreenMeter = model.fullScreenMeter.collectAsState()

    // LiveData values observed this way stay null until the LiveData first holds a value.
    val canBringAppToFront = model.canBringAppToFront.observeAsState()
    val screenBrightness = model.screenBrightness.observeAsState()


    // The version comparison runs only when this composable enters the composition. Recompositions
    // reuse the stored result.
    var updateAvailable = remember {
        mutableStateOf(
            UtilMethods.compareVersions(
                DataStore.getCurrentVersion(),
                SettingsController.getSystemVersion()
            )
        )
    }

    val context = LocalContext.current
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    val phoneTypeNumber = telephonyManager.phoneType
    // This stays empty for phone types other than GSM and CDMA, such as PHONE_TYPE_NONE or
    // PHONE_TYPE_SIP.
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
            LazyColumn(state = state) {
                item {
                    val title = stringResource(id = R.string.simulate_mode_title)
                    // The summary text follows the collected simulate-mode value, so it changes
                    // with each emission.
                    val summary = when (simulateModeOn.value) {
                        true -> stringResource(id = R.string.simulate_mode_on)
                        else -> stringResource(id = R.string.simulate_mode_off)
                    }
                    // The checkbox starts from the collected value, and each toggle is handed to
                    // setSimulateMode.
                    LabelCheckbox(
                        label = title,
                        initialState = simulateModeOn.value,
                        details = summary,
                        onStateChanged = model::setSimulateMode
                    )
                }
                item {
                    // The option values "1" and "2" are what setAcceptedJobView receives. The
                    // summary comes from the acceptedJobView resource id.
                    DropdownMenu(
                        title = stringResource(id = R.string.initial_job_view_pref),
                        summary = stringResource(id = acceptedJobView.value),
                        dropdownOptions = listOf(
                            DropdownMenuOption(stringResource(id = R.string.initial_job_view_pref_1), "1"),
                            DropdownMenuOption(stringResource(id = R.string.initial_job_view_pref_2), "2")
                        ),
                        onValueChange = model::setAcceptedJobView
                    )
                }
            }
        }
    }


}
