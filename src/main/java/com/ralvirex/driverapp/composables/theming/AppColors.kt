/*
 * Holds the app's fixed palette as Compose Color constants. Each constant is built from a 32-bit
 * ARGB literal whose top byte is alpha: 0xFF is opaque, and lower leading bytes give translucent
 * tints. AppColorScheme reads primary, select, the light and dark backgrounds and the primary text
 * colors from here. The values are plain vals on a singleton, set when the object is first
 * accessed. Many names share one value, so editing one field leaves its twins unchanged.
 */
package com.ralvirex.driverapp.composables.theming

import androidx.compose.ui.graphics.Color

object AppColors {
    /**
     * accent and select hold this same value. filterHighlight, highlightZone, highlightColor,
     * highlightCard and selectDisabled reuse its RGB at lower alpha, so changing the brand tone
     * means editing each of them.
     */
    val ralvirexColor = Color(0xFFFDB515)
    val mdGrey700 = Color(0xFF616161)
    val mdGrey600 = Color(0xFF757575)

    val appLightBackground = Color(0xFFEEEEEE)
    val appLightBackgroundSecond = Color(0xFFFFFFFF)
    val appLightBackgroundThird = Color(0xFF424242)
    val appLightTextPrimary = Color(0xFF454F63)
    /**
     * Alpha 0x89 is 137/255, about 54% black, so the visible shade depends on the background
     * beneath it.
     */
    val appLightTextSecondary = Color(0x89000000)
    /**
     * Alpha 0x34 is 52/255, about 20% black.
     */
    val appLightTextSecondaryDisabled = Color(0x34000000)
    val appLightTextTertiary = Color(0xB3FFFFFF)
    val appLightTextHint = Color(0x69000000)
    val appLightDivider = Color(0xFFD2D2D2)

    val appBackgroundTwoColor = Color(0xFFFFFFFF)
    val appDarkBackground = Color(0xFF303030)
    val appDarkBackgroundSecond = Color(0xFF000000)
    /**
     * Opaque white, like appDarkBackgroundForth, appLightBackgroundSecond and
     * appBackgroundTwoColor.
     */
    val appDarkBackgroundThird = Color(0xFFFFFFFF)
    val appDarkBackgroundForth = Color(0xFFFFFFFF)
    val appDarkTextPrimary = Color(0xFFFFFFFF)
    val appDarkTextSecondary = Color(0xB3FFFFFF)
    val appDarkTextSecondaryDisabled = Color(0x66FFFFFF)
    /**
     * Holds the same value as appLightTextSecondary, while appLightTextTertiary equals
     * appDarkTextSecondary.
     */
    val appDarkTextTertiary = Color(0x89000000)
    val appDarkTextHint = Color(0x83FFFFFF)
    val appDarkDivider = Color(0xFF525252)

    val barBackground = Color(0x40000000)
    val circleHighlight = Color(0x20808080)
    val earnedHighlightColor = Color(0xFF4CC14B)
    val missedHighlightColor = Color(0xFFF36F63)
    val earnedColor = Color(0xFF39C138)
    val missedColor = Color(0xFFF35546)
    val lightTextCircle = Color(0x46000000)
    val darkTextCircle = Color(0x4DFFFFFF)

    /**
     * debitColor, warning and missedColor share 0xFFF35546.
     */
    val debitColor = Color(0xFFF35546)
    val red = Color(0xFFFF0000)
    val redLight = Color(0xFFFFB5B5)
    val gray = Color(0xFFD8D8D8)
    val warning = Color(0xFFF35546)
    val warningLight = Color(0xFFFFB9B3)
    val warningSwipeBar = Color(0xFFE51C23)
    val normalSwipeBar = Color(0xFF666666)

    val primary = Color(0xFF02445E)
    val primaryDark = Color(0xFF02445E)
    /**
     * This is primary with alpha 0x4D, which is 77/255 or about 30%.
     */
    val primary30 = Color(0x4D02445E)
    val accent = Color(0xFFFDB515)
    val accentLight = Color(0xFFFEDA8A)
    val filterHighlight = Color(0x77FDB515)
    val accentDark = Color(0xFF845E0B)
    val highlightOld = Color(0x80FFFFFF)
    val highlight = Color(0xFFFFFFFF)
    val select = Color(0xFFFDB515)
    /**
     * Alpha 0x61 is 97/255, about 38% of select.
     */
    val selectDisabled = Color(0x61FDB515)
    /**
     * Alpha zero hides the color whatever its RGB; this is the same value as Color.Transparent.
     */
    val transparent = Color(0x00000000)
    val highlightZone = Color(0x80FDB515)
    val highlightCard = Color(0x30FDB515)
    val highlightColor = Color(0x80FDB515)
    val selected = Color(0x33000000)
    val payButton = Color(0xFF78909C)
    val payButtonPressed = Color(0xFF89A5B3)
    val payButtonFocused = Color(0xFF89A5B3)
    val payButtonDisabled = Color(0xFFA5A5A5)
    val inputButton = Color(0xFF78909C)
    val highlightContrast = Color(0xDE000000)
    val primaryContrast = Color(0xFFFFFFFF)
    val secondaryContrast = Color(0xAADDDDDD)
    val greenContrast = Color(0xFFFFFFFF)
    val meterBackgroundContrast = Color(0xFFFFFFFF)
    val offlineContainer = Color(0x80000000)
    val sheath = Color(0x46000000)
    val darkSheath = Color(0xAA000000)
    val journeySheath = Color(0xEE222222)
    val journeySheath2 = Color(0xFF222222)
    val dividerSecondary = Color(0x08000000)
    val meterRed = Color(0xFFE51C23)
    val meterPaused = Color(0xFF9E9E9E)
    val meterBackground = Color(0xFF000000)
    val moneyGreen = Color(0xFF2E7D32)
    val amber = Color(0xDDFFAB00)
    /**
     * Alpha 0xDD is 221/255, about 87%; green and permission are identical.
     */
    val green = Color(0xDD009688)
    val permission = Color(0xDD009688)

    val jobAColor = Color(0xFF4CC14B)
    val jobBColor = Color(0xFFF36F63)
    val dateSelectorColor = Color(0xFF666666)
    val jobTimeColor = Color(0xFF7392FF)
    val jobPassengerColor = Color(0xFFFF9A0A)
    val jobDistanceColor = Color(0xFF4CC14B)
    val jobLuggageColor = Color(0xFFBA68C8)
    /**
     * The legend colors reuse three values: 0xFFBA68C8 (also purple and jobLuggageColor),
     * 0xFFFFB74D and 0xFF42BD41.
     */
    val cashLegendColor = Color(0xFFBA68C8)
    val prepayLegendColor = Color(0xFFFFB74D)
    val accountLegendColor = Color(0xFF42BD41)
    val noJobLegendColor = Color(0xFFBA68C8)
    val rejectJobLegendColor = Color(0xFFFFB74D)
    val recoverJobLegendColor = Color(0xFF42BD41)
    val youColor = Color(0xFFFFB74D)
    val averageEarnerColor = Color(0xFFBA68C8)

    val white = Color(0xFFFFFFFF)
    /**
     * Alpha 0x66 is 102/255, which gives 40% white.
     */
    val white40 = Color(0x66FFFFFF)
    val gold = Color(0xFFFFC400)
    val purple = Color(0xFFBA68C8)
    val steelBlue = Color(0xFF4682B4)
    /**
     * Identical to gray.
     */
    val lightSteelBlue = Color(0xFFD8D8D8)

    val overlayBackground = Color(0xFF1A1A1A)
    val cameraBackground = Color(0x4DFFFFFF)

    val jobStatsBackground = Color(0xFFF1F5F7)
    val negativeButton = Color(0xFFF36C60)
    val alertRed = Color(0xFFF36C60)
    val alertYellow = Color(0xFFFFB74D)
    val overdueRed = Color(0xFFF36C60)
    val releasing = Color(0xFF42BD41)
    val routeTop = Color(0xFF33B5E5)
    /**
     * steelBlue's RGB at alpha 0x66, that is 40%.
     */
    val routeBottom = Color(0x664682B4)
    val noneTicked = Color(0xFFEBEBEB)
}
