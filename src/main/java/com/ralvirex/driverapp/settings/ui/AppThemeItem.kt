/*
 * Builds the lazy-list item for choosing the app theme: a DropdownMenu whose subtitle formats the
 * current theme label from a string resource id held in themeSummaryState. A selection goes to
 * SetAppTheme, which forwards the chosen option value to the view model. The option values do not
 * follow label order: theme_2 is "1", theme_3 is "2" and theme_1 is "3".
 */
package com.ralvirex.driverapp.settings.ui

import android.os.Build
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.composables.menu.DropdownMenu
import com.ralvirex.driverapp.composables.menu.DropdownMenuOption
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel
import kotlin.collections.mutableListOf

/**
 * The returned lambda reads themeSummaryState.value during composition, so the subtitle follows
 * that state. The state must hold a valid string resource id, because it is passed straight to
 * stringResource.
 */
internal fun AppThemeItem(settingsViewModel: SettingsViewModel, themeSummaryState: State<Int>):
        @Composable LazyItemScope.() -> Unit = {
    DropdownMenu(
            menuTitle = stringResource(R.string.app_theme),
            menuSubtitle = stringResource(R.string.theme_selected, stringResource(themeSummaryState.value)),
            mutate = SetAppTheme(settingsViewModel),
            options = mutableListOf(
                    DropdownMenuOption(
                            label = stringResource(R.string.theme_2),
                            value = "1"
                    ),
                    DropdownMenuOption(
                            label = stringResource(R.string.theme_3),
                            value = "2"
                    ),
                    DropdownMenuOption(
                            label = stringResource(R.string.theme_1),
                            value = "3"
                    ),
            ).also { themeOptions ->
                // The fourth theme option is only offered above API 29 and goes first in the list.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    // Inserting at index 0 pushes the other options down, so on such devices the
                    // values read "4", "1", "2", "3". A mutableListOf is used so that this
                    // insertion is possible.
                    themeOptions.add(
                            0,
                            DropdownMenuOption(
                                    label = stringResource(R.string.theme_4),
                                    value = "4"
                            )
                    )
                }
            }
    )
}
