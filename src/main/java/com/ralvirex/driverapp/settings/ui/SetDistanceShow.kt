/*
 * Boolean callback used by DistanceShowItem; each checked change is passed unchanged to the view
 * model's setDistanceShow.
 */
package com.ralvirex.driverapp.settings.ui

import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel
import kotlin.Unit

internal class SetDistanceShow (private val viewModel: SettingsViewModel) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        viewModel.setDistanceShow(p1)
    }
}
