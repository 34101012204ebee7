/*
 * Draws a menu tile that shows the service version as its subtitle. Taps go to the view model
 * through ServiceVersionClick.
 */
package com.ralvirex.driverapp.settings.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.ui.res.stringResource
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.composables.menu.MenuTile
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel
import com.ralvirex.driverapp.util.Configuration

@Stable
internal class ServiceVersionItem(
    private val settingsViewModel: SettingsViewModel
) {
    
    @Composable
    operator fun LazyItemScope.invoke() {
        // No highlight is passed here, so MenuTile's own default applies. The subtitle is read
        // from Configuration.serviceVersion each time this item composes.
        MenuTile(
            title = stringResource(id = R.string.service_version),
            subtitle = Configuration.serviceVersion,
            onClick = ServiceVersionClick(settingsViewModel)
        )
    }
}
