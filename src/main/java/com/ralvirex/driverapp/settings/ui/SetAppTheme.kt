/*
 * Function object used as a dropdown's mutate callback; it forwards the selected theme value
 * string to setAppTheme.
 */
package com.ralvirex.driverapp.settings.ui

import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel
import kotlin.Unit

internal class SetAppTheme (private val viewModel: SettingsViewModel) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        viewModel.setAppTheme(p1)
    }
}
