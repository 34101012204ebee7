/*
 * Draws a menu tile for managing Bluetooth devices. Tapping it runs OpenBluetoothClick, which
 * calls the view model with the stored context.
 */
package com.ralvirex.driverapp.settings.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.ui.res.stringResource
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.composables.menu.MenuTile
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel

@Stable
internal class BluetoothItem(
    private val updateAvailableDelegate: MutableState<Boolean>,
    private val settingsViewModel: SettingsViewModel,
    private val context: Context
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        // The highlight follows updateAvailableDelegate, so reading its value here makes the tile
        // recompose whenever that state changes.
        MenuTile(
            title = stringResource(id = R.string.manage_bluetooth_devices),
            highlight = updateAvailableDelegate.value,
            onClick = OpenBluetoothClick(settingsViewModel, context)
        )
    }
}
