/*
 * Shows a menu tile titled with the given network name and subtitled with Configuration.imei, read
 * each time this item composes.
 */
package com.ralvirex.driverapp.settings.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.ralvirex.driverapp.composables.menu.MenuTile
import com.ralvirex.driverapp.util.Configuration

@Composable
internal fun LazyItemScope.NetworkTileItem(
    networkTitle: String
) {
    MenuTile(
        title = networkTitle,
        subtitle = Configuration.imei
    )
}
