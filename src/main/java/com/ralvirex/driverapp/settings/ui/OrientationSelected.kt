/*
 * Dropdown callback that forwards the chosen orientation value, with the context cast to Activity,
 * to SettingsViewModel.setOrientation.
 */
package com.ralvirex.driverapp.settings.ui

import android.app.Activity
import android.content.Context
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel
import kotlin.Unit

internal class OrientationSelected (private val settingsViewModel: SettingsViewModel, private val context: Context) : Function1<String, Unit> {
    override fun invoke(it: String) {
        // A context that is not an Activity makes this cast throw ClassCastException.
        settingsViewModel.setOrientation(it, context as Activity)
    }
}
