/*
 * Draws the biometrics row in a lazy list as a labelled checkbox. Its tick comes from a Boolean
 * state, and each change goes to the view model through BiometricsEnabledChanged.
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
internal class BiometricsItem(
    private val biometricsEnabledDelegate: State<Boolean>,
    private val settingsViewModel: SettingsViewModel,
    private val context: Context
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        val title = stringResource(R.string.biometrics_title)
        val summary = stringResource(R.string.biometrics_summary)
        // Reading biometricsEnabledDelegate.value here makes this item recompose when that state
        // changes. A tap alone does not tick the box; the box moves only after the view model
        // updates the state.
        LabelCheckbox(
            name = title,
            checked = this@BiometricsItem.biometricsEnabledDelegate.value,
            summary = summary,
            onCheckedChange = BiometricsEnabledChanged(this@BiometricsItem.settingsViewModel, this@BiometricsItem.context)
        )
    }
}
