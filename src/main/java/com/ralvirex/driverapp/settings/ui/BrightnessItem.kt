/*
 * Renders the screen brightness row of a settings list: a slider from 0 to 1 whose moves go
 * straight to the view model, and a reset button that appears only while a custom brightness is
 * stored. Both controls report through onBrightnessChange with the context cast to an Activity,
 * and the reset sends -1f. A divider ends the row.
 */
package com.ralvirex.driverapp.settings.ui

import android.app.Activity
import android.content.Context

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.composables.FullWidthDivider
import com.ralvirex.driverapp.composables.menu.LabeledSlider
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel

@Composable
internal fun LazyItemScope.BrightnessItem(
    screenBrightness: State<Float?>,
    settingsViewModel: SettingsViewModel,
    context: Context
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // -1f marks that no custom brightness is set
        val currentBrightness = if (screenBrightness.value == -1f) 0.5f
        else screenBrightness.value
        // The slider falls back to 0.5 when the state holds -1f or null, so a stored 0.8 shows as
        // 0.8 while no custom value starts the thumb mid-range.
        LabeledSlider(
            label = stringResource(R.string.setting_adjust_screen_brightness),
            value = currentBrightness ?: 0.5f,
            valueRange = 0f..1f
        ) {
            // The cast throws ClassCastException unless the caller passes an Activity as context.
            settingsViewModel.onBrightnessChange(context as Activity, it)
        }
        // A null value also counts as custom here, so the button shows even though the slider sits
        // at 0.5.
        AnimatedVisibility(
            visible = screenBrightness.value != -1f,
            modifier = Modifier.align(Alignment.End)
        ) {
            // Sending -1f clears the custom brightness, and once screenBrightness reflects it the
            // button hides again.
            Button(onClick = {
                settingsViewModel.onBrightnessChange(
                    context as Activity,
                    -1f
                )
            }, modifier = Modifier.padding(16.dp, 0.dp, 16.dp, 10.dp)
                .align(Alignment.End),
                content = brightnessResetLabel
            )
        }
        FullWidthDivider()
    }
}
