/*
 * Wraps the view model as a Boolean callback that forwards each call to setFullScreenMeter.
 */
package com.ralvirex.driverapp.settings.ui

import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel

internal class FullScreenMeterSetter(
    private val receiver: SettingsViewModel,
) : (Boolean) -> Unit by (receiver::setFullScreenMeter)
