/*
 * Builds the app's Material 3 typography from one custom font family, tinting each title and body
 * style with the given scheme's onPrimary colour. AppTheme passes its current scheme to default(),
 * so text colour follows theme switches.
 */
package com.ralvirex.driverapp.composables.theming

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.ralvirex.driverapp.R

object AppTypography {
    /**
     * Registers three font resources by weight. The light italic face is registered as Thin, so
     * only styles requesting FontWeight.Thin would get it; every style below asks for Normal,
     * which selects the light face.
     */
    private val zonaFontFamily = FontFamily(
        Font(R.font.ralvirex_light, weight = FontWeight.Normal),
        Font(R.font.ralvirex_bold, weight = FontWeight.Bold),
        Font(R.font.ralvirex_light_italic, weight = FontWeight.Thin)
    )
    /**
     * Returns a new Typography on each call, and only the six title and body styles are set, so
     * other slots keep Material defaults. Sizes run 35, 17 and 14 sp for titles and 18, 15 and 12
     * sp for body, so bodyLarge is larger than titleMedium.
     */
    fun default(currentScheme: ColorScheme) = Typography(
        titleLarge = TextStyle(
            color = currentScheme.onPrimary,
            fontFamily = zonaFontFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 35.sp
        ),
        titleMedium = TextStyle(
            color = currentScheme.onPrimary,
            fontFamily = zonaFontFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 17.sp
        ),
        titleSmall = TextStyle(
            color = currentScheme.onPrimary,
            fontFamily = zonaFontFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 14.sp
        ),
        bodyLarge = TextStyle(
            color = currentScheme.onPrimary,
            fontFamily = zonaFontFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 18.sp
        ),
        bodyMedium = TextStyle(
            color = currentScheme.onPrimary,
            fontFamily = zonaFontFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 15.sp
        ),
        bodySmall = TextStyle(
            color = currentScheme.onPrimary,
            fontFamily = zonaFontFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 12.sp
        )
    )
}
