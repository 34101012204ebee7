package com.ralvirex.driverapp.settings.ui

import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel

// Hands the "open app on bid" check box's new state to the view model.
internal class BringAppToFrontToggle (private val viewModel: SettingsViewModel) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        viewModel.setBringAppToFrontOnBid(p1)
    }
}
