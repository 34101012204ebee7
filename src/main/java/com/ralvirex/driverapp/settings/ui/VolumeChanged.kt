/*
 * A Stable Float callback for the volume slider; each value it receives goes unchanged to the view
 * model's updateVolume.
 */
package com.ralvirex.driverapp.settings.ui

import androidx.compose.runtime.Stable
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel

@Stable
internal class VolumeChanged(
    private val settingsViewModel: SettingsViewModel
) : (Float) -> Unit {
    
    override operator fun invoke(value: Float) {
        settingsViewModel.updateVolume(value)
    }
}
