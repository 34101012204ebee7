package com.ralvirex.driverapp.settings.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.composables.menu.MenuTile

// Static item and button contents of the settings screen.
internal val lambda_1: @Composable LazyItemScope.() -> Unit = { Category(stringResource(id = R.string.device_settings)) }
internal val lambda_2: @Composable RowScope.() -> Unit = { Text(color = colorResource(id = R.color.app_dark_text_primary), text = stringResource(id = R.string.setting_adjust_screen_brightness_reset)) }
/**
 * The 8 dp spacer separates this heading from the item before it.
 */
internal val lambda_3: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(8.dp))
    Category(stringResource(id = R.string.device_details))
}
/**
 * The version is fixed text here, not read from the installed package, so it changes only when
 * this string is edited.
 */
internal val lambda_4: @Composable LazyItemScope.() -> Unit = {
    MenuTile(title = stringResource(id = R.string.app_version), stateValue = "3.3.5")
}
internal val lambda_5: @Composable LazyItemScope.() -> Unit = {
    MenuTile(title = stringResource(id = R.string.ghost_version), stateValue = ApiConfiguration.ghostVersion)
}
internal val lambda_6: @Composable LazyItemScope.() -> Unit = {
    MenuTile(title = stringResource(id = R.string.mdt_id_settings), stateValue = ApiConfiguration.mdtId.toString())
}
/**
 * getWebAddress() may return null; the elvis falls back to an empty string, so the tile shows a
 * blank value rather than the text "null".
 */
internal val lambda_7: @Composable LazyItemScope.() -> Unit = {
    MenuTile(title = stringResource(id = R.string.active_url_settings), stateValue = ApiConfiguration.getWebAddress()?.toString() ?: "")
}
internal val lambda_8: @Composable LazyItemScope.() -> Unit = {
    MenuTile(title = stringResource(id = R.string.device_id_settings), stateValue = ApiConfiguration.terminalUniqueId)
}
/**
 * The build number is likewise a literal shown as is.
 */
internal val lambda_9: @Composable LazyItemScope.() -> Unit = {
    MenuTile(title = stringResource(id = R.string.build_number_settings), stateValue = "2379")
}
