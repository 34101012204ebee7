package com.ralvirex.driverapp.composables

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A thin line across the whole width, between the rows of a menu.
 */
@Composable
fun FullWidthDivider() {
    HorizontalDivider(modifier = Modifier.fillMaxWidth())
}
