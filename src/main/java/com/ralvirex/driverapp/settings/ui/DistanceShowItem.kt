/*
 * Builds a lazy-list checkbox item for showing distance, and routes each change through
 * SetDistanceShow to the view model's setDistanceShow.
 */
package com.ralvirex.driverapp.settings.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.composables.menu.LabelCheckbox
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel

/**
 * checked is taken from showDistanceState.value at each composition, so the visible tick follows
 * that state rather than the click itself.
 */
internal fun DistanceShowItem(settingsViewModel: SettingsViewModel, showDistanceState: State<Boolean>):
        @Composable LazyItemScope.() -> Unit = {
    LabelCheckbox(
            name = stringResource(R.string.show_distance),
            checked = showDistanceState.value,
            onCheckedChange = SetDistanceShow(settingsViewModel)
    )
}
