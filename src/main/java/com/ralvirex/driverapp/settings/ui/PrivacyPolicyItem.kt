/*
 * Shows the privacy policy tile, whose click passes the given context to the view model's
 * openPrivacyPolicy.
 */
package com.ralvirex.driverapp.settings.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.composables.menu.MenuTile
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel

@Composable
internal fun LazyItemScope.PrivacyPolicyItem(
    settingsViewModel: SettingsViewModel,
    context: Context
) {
    // The click lambda captures the context from this composition, so it uses whichever context
    // was passed when the item last composed.
    MenuTile(
        title = stringResource(R.string.privacy_policy),
        onClick = { settingsViewModel.openPrivacyPolicy(context) }
    )
}
