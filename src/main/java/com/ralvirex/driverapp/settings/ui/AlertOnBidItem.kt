package com.ralvirex.driverapp.settings.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.composables.menu.LabelCheckbox
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel

/**
 * Settings row for the bid alert toggle. Reading alertOnBidDelegate.value inside invoke makes this
 * row recompose whenever that state changes.
 */
@Stable
internal class AlertOnBidItem(
    private val settingsViewModel: SettingsViewModel,
    private val alertOnBidDelegate: State<Boolean>
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        val title = stringResource(R.string.bid_alert_title)
        val summary = stringResource(R.string.bid_alert_summary)

        // The box shows only alertOnBidDelegate, so a tap changes nothing visible unless that
        // state changes. A new SetBidAlert is built on each recomposition.
        LabelCheckbox(
            title,
            checked = alertOnBidDelegate.value,
            summary = summary,
            onCheckedChange = SetBidAlert(settingsViewModel)
        )
    }
}
