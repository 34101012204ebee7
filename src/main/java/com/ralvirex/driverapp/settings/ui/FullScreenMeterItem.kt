/*
 * Renders a lazy-list settings row with a labelled checkbox bound to a Boolean state, and forwards
 * each toggle to setFullScreenMeter.
 */
package com.ralvirex.driverapp.settings.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.composables.menu.LabelCheckbox
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel

@Composable
internal fun LazyItemScope.FullScreenMeterItem(
    settingsViewModel: SettingsViewModel,
    fullScreenMeter: State<Boolean>
) {
    // Both strings are resolved during composition, so they follow the current locale and
    // configuration.
    val label = stringResource(R.string.full_screen_meter_title)
    val subLabel = stringResource(R.string.full_screen_meter_text)
    // Reading fullScreenMeter.value here subscribes the row to that state, so it recomposes
    // whenever the state changes.
    LabelCheckbox(
        name = label,
        checked = fullScreenMeter.value,
        summary = subLabel,
        onCheckedChange = settingsViewModel::setFullScreenMeter
    )
}
