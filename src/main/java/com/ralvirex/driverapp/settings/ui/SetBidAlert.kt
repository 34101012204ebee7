/*
 * Boolean callback object that passes each checkbox change straight to the view model's
 * setBidAlert, with no other logic.
 */
package com.ralvirex.driverapp.settings.ui

import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel
import kotlin.Unit

internal class SetBidAlert (private val viewModel: SettingsViewModel) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        viewModel.setBidAlert(it)
    }
}
