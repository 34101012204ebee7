/*
 * Draws the app volume row as a labelled slider fed from an integer state. Slider moves go to the
 * view model through VolumeChanged.
 */
package com.ralvirex.driverapp.settings.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.composables.menu.LabeledSlider
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel

@Stable
internal class VolumeItem(
    private val settingsViewModel: SettingsViewModel,
    private val volumeDelegate: State<Int>
) {
    
    @Composable
    operator fun LazyItemScope.invoke() {
        // The Int volume is widened to Float for the slider, so 7 becomes 7.0f. VolumeChanged
        // passes the slider's Float back without rounding.
        LabeledSlider(
            label = stringResource(id = R.string.app_volume),
            value = volumeDelegate.value.toFloat(),
            onValueChange = VolumeChanged(settingsViewModel)    
        )
    }
}
