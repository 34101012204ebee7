/*
 * Builds a lazy-list checkbox item whose checked state comes from bringAppToFrontOnBidState and
 * whose changes go through BringAppToFrontToggle to the view model. The nullable
 * canBringAppToFrontState picks both the summary text and whether the checkbox is enabled.
 */
package com.ralvirex.driverapp.settings.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.composables.menu.LabelCheckbox
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel

// Lazy list item content for the "open app on bid" setting; only enabled when the app may be brought to front.
internal fun BringAppToFrontItem(settingsViewModel: SettingsViewModel, canBringAppToFrontState: State<Boolean?>, bringAppToFrontOnBidState: State<Boolean>):
        @Composable LazyItemScope.() -> Unit = {
    val message = when (canBringAppToFrontState.value) {
        // Only an explicit true selects the normal text, while false and null both fall to the
        // warning. This matches the enabled check below, which also treats null as disabled.
        true -> stringResource(R.string.open_app_on_bid_setting_text)
        else -> stringResource(R.string.open_aoo_on_bid_warning)
    }
    LabelCheckbox(
            name = stringResource(R.string.open_app_on_bid_setting),
            checked = bringAppToFrontOnBidState.value,
            summary = message,
            enabled = canBringAppToFrontState.value == true,
            onCheckedChange = BringAppToFrontToggle(settingsViewModel)
    )
}
