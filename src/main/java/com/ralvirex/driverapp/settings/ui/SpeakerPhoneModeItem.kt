/*
 * Builds a lazy-list dropdown item for the speaker phone preference, with three fixed options
 * valued "1", "2" and "3". The subtitle is resolved from a string resource id held in
 * speakerSummaryState. A selection is forwarded through SetSpeakerPhoneMode to the view model.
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
import kotlin.collections.listOf

/**
 * Unlike the theme item, the subtitle is the resolved summary alone, not wrapped in a format
 * string. The option list is also fixed whatever the platform version.
 */
internal fun SpeakerPhoneModeItem(settingsViewModel: SettingsViewModel, speakerSummaryState: State<Int>):
        @Composable LazyItemScope.() -> Unit = {
    DropdownMenu(
            menuTitle = stringResource(R.string.speaker_phone_pref),
            menuSubtitle = stringResource(speakerSummaryState.value),
            options = listOf(
                    DropdownMenuOption(
                            label = stringResource(R.string.speaker_phone_pref_1),
                            value = "1"
                    ),
                    DropdownMenuOption(
                            label = stringResource(R.string.speaker_phone_pref_2),
                            value = "2"
                    ),
                    DropdownMenuOption(
                            label = stringResource(R.string.speaker_phone_pref_3),
                            value = "3"
                    ),
            ),
            mutate = SetSpeakerPhoneMode(settingsViewModel)
    )
}
