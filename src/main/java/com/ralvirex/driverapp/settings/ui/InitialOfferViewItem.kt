/*
 * Renders a lazy-list settings row with a two-option dropdown, whose subtitle comes from the
 * current state, and passes the chosen option to setInitialOfferView.
 */
package com.ralvirex.driverapp.settings.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.composables.menu.DropdownMenu
import com.ralvirex.driverapp.composables.menu.DropdownMenuOption
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel

@Composable
internal fun LazyItemScope.InitialOfferViewItem(
    settingsViewModel: SettingsViewModel,
    initialJobView: State<Int>
) {
    // initialJobView holds a string resource id rather than an option value, because
    // stringResource resolves it here. An id that is not a string resource throws at composition.
    // Each option carries the string "1" or "2", not its label.
    DropdownMenu(
        menuTitle = stringResource(R.string.initial_offer_view_pref),
        menuSubtitle = stringResource(initialJobView.value),
        options = listOf(
            DropdownMenuOption(
                label = stringResource(R.string.initial_offer_view_pref_1),
                value = "1"
            ),
            DropdownMenuOption(
                label = stringResource(R.string.initial_offer_view_pref_2),
                value = "2"
            )
        ),
        mutate = settingsViewModel::setInitialOfferView
    )
}
