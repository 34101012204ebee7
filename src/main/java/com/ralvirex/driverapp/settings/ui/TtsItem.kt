/*
 * Binds the text-to-speech checkbox to caller-owned state: the box shows ttsEnabled.value and each
 * toggle goes to setTtsEnabled on the view model.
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
internal fun LazyItemScope.TtsItem(
    settingsViewModel: SettingsViewModel,
    ttsEnabled: State<Boolean>
) {
    // Reading ttsEnabled.value here makes this item recompose whenever that State changes, which
    // keeps the box in step with the stored setting.
    LabelCheckbox(
        name = stringResource(R.string.text_to_speech_title),
        onCheckedChange = settingsViewModel::setTtsEnabled,
        checked = ttsEnabled.value
    )
}
