/*
 * A Stable click handler that reports each tap on the service version row to the view model; it
 * needs no context.
 */
package com.ralvirex.driverapp.settings.ui

import androidx.compose.runtime.Stable
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel

@Stable
internal class ServiceVersionClick(
    private val settingsViewModel: SettingsViewModel
) : () -> Unit {
    
    override operator fun invoke() {
        settingsViewModel.serviceVersionClicked()
    }
}
