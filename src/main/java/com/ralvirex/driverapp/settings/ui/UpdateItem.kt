/*
 * Draws the app-update menu tile. A tap runs AttemptUpdateClick, which asks the view model to
 * attempt an update with the stored context.
 */
package com.ralvirex.driverapp.settings.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.ui.res.stringResource
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.composables.menu.MenuTile
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel

@Stable
internal class UpdateItem(
    private val settingsViewModel: SettingsViewModel,
    private val context: Context
) {
    
    @Composable
    operator fun LazyItemScope.invoke() {
        // The highlight is fixed at false, so this tile never draws highlighted, whatever the
        // update state is.
        MenuTile(
            title = stringResource(id = R.string.app_update),
            highlight = false,
            onClick = AttemptUpdateClick(settingsViewModel, context)
        )
    }
}
