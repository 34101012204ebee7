package com.ralvirex.driverapp.settings.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.composables.menu.LabelCheckbox
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel

@Composable
internal fun LazyItemScope.ZoneSoundItem(
    settingsViewModel: SettingsViewModel,
    zoneSoundOn: State<Boolean>
) {
    val label = stringResource(R.string.zone_sound_mute)
    // The sub-label follows the same state as the checkbox, so checked shows the muted text and
    // unchecked the unmuted text. The two never disagree.
    val subLabel = stringResource(
        if (zoneSoundOn.value) R.string.zone_sound_unmuted
        else R.string.zone_sound_muted
    )
    LabelCheckbox(
        name = label,
        checked = !zoneSoundOn.value,
        summary = subLabel,
        onCheckedChange = { muted -> settingsViewModel.setZoneSoundEnabled(!muted) }
    )
}
