/*
 * A Stable Boolean callback: each checked value from the voice-to-action checkbox goes, with the
 * stored context, to the view model's setter.
 */
package com.ralvirex.driverapp.settings.ui

import android.content.Context
import androidx.compose.runtime.Stable
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel

@Stable
internal class VoiceToActionChanged(
    private val settingsViewModel: SettingsViewModel,
    private val context: Context
) : (Boolean) -> Unit {
    
    override operator fun invoke(value: Boolean) { 
        settingsViewModel.setVoiceToActionEnabled(context, value)
    }
}
