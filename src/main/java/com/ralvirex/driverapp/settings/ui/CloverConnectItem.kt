/*
 * Renders a settings row inside a lazy list as one tappable tile that passes the Context to the
 * view model's Clover connect action.
 */
package com.ralvirex.driverapp.settings.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.composables.menu.MenuTile
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel

@Composable
internal fun LazyItemScope.CloverConnectItem(
    settingsViewModel: SettingsViewModel,
    context: Context
) {
    // The click lambda captures context, so the view model only receives it when the tile is
    // tapped.
    MenuTile(
        title = stringResource(R.string.clover_connect),
        onClick = { settingsViewModel.openConnectToClover(context) }
    )
}
