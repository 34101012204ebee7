/*
 * Builds a lazy-list dropdown item for screen orientation, offering full sensor, portrait and
 * landscape. Each option's value comes from the matching SettingsViewModel.Orientation entry. A
 * selection is passed to OrientationSelected, which uses the given Context as an Activity when
 * applying the orientation through the view model.
 */
package com.ralvirex.driverapp.settings.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.composables.menu.DropdownMenu
import com.ralvirex.driverapp.composables.menu.DropdownMenuOption
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel
import kotlin.collections.listOf

/**
 * The subtitle is an empty string, so unlike the theme and speaker items no current choice is
 * shown. The context passed in must be an Activity, because OrientationSelected casts it when an
 * option is picked.
 */
internal fun OrientationItem(settingsViewModel: SettingsViewModel, context: Context):
        @Composable LazyItemScope.() -> Unit = {
    DropdownMenu(
            menuTitle = stringResource(R.string.app_orientation),
            menuSubtitle = "",
            options = listOf(
                    DropdownMenuOption(
                            label = stringResource(R.string.orientation_1),
                            value = SettingsViewModel.Orientation.FULL_SENSOR.value
                    ),
                    DropdownMenuOption(
                            label = stringResource(R.string.orientation_2),
                            value = SettingsViewModel.Orientation.PORTRAIT.value
                    ),
                    DropdownMenuOption(
                            label = stringResource(R.string.orientation_3),
                            value = SettingsViewModel.Orientation.LANDSCAPE.value
                    )
            ),
            mutate = OrientationSelected(settingsViewModel, context)
    )
}
