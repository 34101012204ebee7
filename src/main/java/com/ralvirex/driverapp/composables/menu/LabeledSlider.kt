/*
 * Draws a padded column with a text label above a Material 3 slider, then an optional full-width
 * divider outside that column. The slider is controlled: it shows the value passed in and reports
 * drags through onValueChange, so the caller must store the new value for the thumb to move.
 */
package com.ralvirex.driverapp.composables.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralvirex.driverapp.composables.FullWidthDivider

@Composable
fun LabeledSlider(label: String,
                  value: Float,
                  modifier: Modifier = Modifier,
                  valueRange: ClosedFloatingPointRange<Float> = 0f..100f,
                  dividerShown:Boolean = true,
                  onValueChange: (Float) -> Unit) {
    Column(modifier = modifier
        .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = label)
        // Thumb and active track both use the theme's inversePrimary. With the default 0..100
        // range, a value of 25 puts the thumb a quarter along the track.
        Slider(value = value,
            onValueChange = onValueChange,
            valueRange = valueRange,
            colors = SliderDefaults.colors(thumbColor = MaterialTheme.colorScheme.inversePrimary,
                activeTrackColor = MaterialTheme.colorScheme.inversePrimary))
    }
    if (dividerShown) {
        FullWidthDivider()
    }
}
