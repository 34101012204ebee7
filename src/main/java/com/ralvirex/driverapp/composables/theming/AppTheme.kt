/*
 * Wraps the given content in a MaterialTheme whose colour scheme follows the app theme setting. A
 * scheme is picked once from the stored setting, then replaced each time the setting's flow emits
 * a new value. The typography is rebuilt from whichever scheme is current, so text colour changes
 * with it.
 */
package com.ralvirex.driverapp.composables.theming

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf

import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.util.DayNightCalculator

@Composable
fun AppTheme(
    shapes: Shapes = MaterialTheme.shapes,
    content: @Composable () -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    val systemUseDark = isSystemInDarkTheme()
    val mappedTheme = SettingsController.appTheme
    // Codes "3" and "4" depend on runtime conditions: "3" uses isNightTime(), while "4" and any
    // unknown code use the system dark-theme flag. For example, "4" with the system in dark mode
    // gives darkColors.
    val initialColorScheme = when (mappedTheme) {
        "1" -> AppColorScheme.lightColors // Light
        "2" -> AppColorScheme.darkColors // Dark
        "3" -> if (isNightTime()) AppColorScheme.darkColors else AppColorScheme.lightColors // Auto
        "4" -> if (systemUseDark) AppColorScheme.darkColors else AppColorScheme.lightColors // Mode
        else -> if (systemUseDark) AppColorScheme.darkColors else AppColorScheme.lightColors
    }
    // remember keeps this state across recompositions, so initialColorScheme only matters on the
    // first composition; later changes come from the effect below.
    val currentColorScheme = remember { mutableStateOf(initialColorScheme) }
    val uiModeMapped = SettingsController.appThemeFlow.collectAsState(coroutineScope.coroutineContext)
    // Keyed on the setting value, so the block restarts only when that value changes, and it
    // repeats the mapping above.
    LaunchedEffect(uiModeMapped.value) {
        currentColorScheme.value = when (uiModeMapped.value) {
            "1" -> AppColorScheme.lightColors // Light
            "2" -> AppColorScheme.darkColors // Dark
            "3" -> if (isNightTime()) AppColorScheme.darkColors else AppColorScheme.lightColors // Auto
            "4" -> if (systemUseDark) AppColorScheme.darkColors else AppColorScheme.lightColors // Mode
            else -> if (systemUseDark) AppColorScheme.darkColors else AppColorScheme.lightColors
        }
    }
    MaterialTheme(
        colorScheme = currentColorScheme.value,
        typography = AppTypography.default(currentColorScheme.value),
        shapes = shapes,
        content = { content() }
    )
}

/**
 * True only when DayNightCalculator.isDayNight() returns exactly 1. It is evaluated while mapping,
 * so the answer is not checked again until the mapping reruns.
 */
fun isNightTime() : Boolean = DayNightCalculator.isDayNight() == 1
