/*
 * Renders a settings row inside a lazy list as one tappable tile that passes the Context to the
 * view model's order dialog action.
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
internal fun LazyItemScope.OrderCapabilitiesItem(
    settingsViewModel: SettingsViewModel,
    context: Context
) {
    // The click lambda captures context, so openOrderDialog only receives it when the tile is
    // tapped.
    MenuTile(
        title = stringResource(R.string.order_capabilities_pref),
        onClick = { settingsViewModel.openOrderDialog(context) }
    )
}
