/*
 * A Stable click handler that takes no arguments; each call asks the view model to open the
 * Bluetooth screen, passing the stored context.
 */
package com.ralvirex.driverapp.settings.ui

import android.content.Context
import androidx.compose.runtime.Stable
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel

@Stable
internal class OpenBluetoothClick(
    private val settingsViewModel: SettingsViewModel,
    private val context: Context
) : () -> Unit {
    
    override fun invoke() {
        settingsViewModel.openBluetoothFragment(context)
    }
}
