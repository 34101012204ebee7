/*
 * Dropdown callback used by SpeakerPhoneModeItem that passes the selected option value, "1" to
 * "3", unchanged to setSpeakerPhoneMode.
 */
package com.ralvirex.driverapp.settings.ui

import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel
import kotlin.Unit

internal class SetSpeakerPhoneMode (private val viewModel: SettingsViewModel) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        viewModel.setSpeakerPhoneMode(p1)
    }
}
