/*
 * Builds the Material 3 light and dark color schemes from the AppColors palette. Only the primary,
 * container, inverse-primary and background roles are overridden; every other role keeps the
 * library default for that scheme. Of the overrides, only onPrimary and background differ between
 * the two schemes.
 */
package com.ralvirex.driverapp.composables.theming

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

object AppColorScheme {
    val lightColors: ColorScheme = lightColorScheme(
        primary = AppColors.primary,
        onPrimary = AppColors.appLightTextPrimary,
        primaryContainer = AppColors.select,
        onPrimaryContainer = Color.Transparent,
        inversePrimary = AppColors.select,
        background = AppColors.appLightBackground,
        onBackground = AppColors.select
    )

    val darkColors: ColorScheme = darkColorScheme(
        primary = AppColors.primary,
        onPrimary = AppColors.appDarkTextPrimary,
        primaryContainer = AppColors.select,
        onPrimaryContainer = Color.Transparent,
        inversePrimary = AppColors.select,
        background = AppColors.appDarkBackground,
        onBackground = AppColors.select
    )
}
