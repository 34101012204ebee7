/*
 * A Stable click handler that takes no arguments and, on each call, asks the settings view model
 * to attempt an app update with the stored context.
 */
package com.ralvirex.driverapp.settings.ui

import android.content.Context
import androidx.compose.runtime.Stable
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel

@Stable
internal class AttemptUpdateClick(
    private val settingsViewModel: SettingsViewModel,
    private val context: Context
) : () -> Unit {
    
    override operator fun invoke() {
        settingsViewModel.attemptAppUpdate(context)
    }
}
