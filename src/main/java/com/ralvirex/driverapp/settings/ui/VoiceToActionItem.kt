/*
 * Draws the voice-to-action row as a labelled checkbox. Its tick comes from a Boolean state and
 * its texts from string resources, and each toggle goes to the view model through
 * VoiceToActionChanged.
 */
package com.ralvirex.driverapp.settings.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.composables.menu.LabelCheckbox
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel

@Stable
internal class VoiceToActionItem(
    private val voiceToActionEnabledDelegate: State<Boolean>,
    private val settingsViewModel: SettingsViewModel,
    private val context: Context
) {
    
    @Composable
    operator fun LazyItemScope.invoke() {
        val title = stringResource(R.string.use_voice_to_action_title)
        val description = stringResource(R.string.use_voice_to_action_description)
        // Inside this LazyItemScope extension, the qualified this@VoiceToActionItem reaches the
        // class's own fields. The box moves only when voiceToActionEnabledDelegate changes, not on
        // the tap itself.
        LabelCheckbox(
            name = title,
            checked = this@VoiceToActionItem.voiceToActionEnabledDelegate.value,
            summary = description,
            onCheckedChange = VoiceToActionChanged(this@VoiceToActionItem.settingsViewModel, this@VoiceToActionItem.context)
        )
    }
}
