/*
 * Shared Compose pieces for screens: two card-style buttons, a progress spinner, a bold label from
 * a string resource, and a wrapper that sets up each screen. SetUp places screen content inside
 * AppTheme on a full-size background surface and sets a default text style. The other composables
 * read MaterialTheme and color resources from whatever composition encloses them.
 */
package com.ralvirex.driverapp.fragment

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.composables.theming.AppTheme

object CommonComposable {
    /**
     * The card has no content. Padding is applied after size, so the drawn card is 45 by 45 dp (61
     * minus 8 top and 8 bottom) inside a 45 by 61 dp slot.
     */
    @Composable
    fun BackButton(
        modifier: Modifier = Modifier,
        onClick: () -> Unit,
    ) = ElevatedCard(
        onClick = onClick,
        modifier =
            modifier
                .size(45.dp, 61.dp)
                .padding(top = 8.dp, bottom = 8.dp),
        colors =
            CardDefaults.cardColors(
                containerColor = colorResource(R.color.card_background),
            ),
        elevation =
            CardDefaults.cardElevation(
                defaultElevation = 10.dp,
            ),
    ) {
    }

    /**
     * The outer Box fills its parent so that alignment, top-end by default, places the card in a
     * corner. The caller's modifier goes to the card, not the Box.
     */
    @Composable
    fun CloseButton(
        modifier: Modifier = Modifier,
        alignment: Alignment = Alignment.TopEnd,
        onClick: () -> Unit,
    ) = Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = alignment,
    ) {
        // With 8 dp of top padding taken from the 53 dp height, the visible card is 45 by 45 dp,
        // the same as BackButton.
        ElevatedCard(
            onClick = onClick,
            modifier =
                modifier
                    .size(45.dp, 53.dp)
                    .padding(top = 8.dp),
            colors =
                CardDefaults.cardColors(
                    containerColor = colorResource(R.color.card_background),
                ),
            elevation =
                CardDefaults.cardElevation(
                    defaultElevation = 10.dp,
                ),
        ) {
        }
    }

    /**
     * The modifier and alignment apply to the Box, so the spinner sits bottom-end within whatever
     * bounds the caller gives.
     */
    @Composable
    fun Loading(
        modifier: Modifier = Modifier,
        width: Int = 50,
        height: Int = 50,
        contentAlignment: Alignment = Alignment.BottomEnd,
    ) = Box(
        modifier = modifier,
        contentAlignment = contentAlignment,
    ) {
        // Width and height are plain Ints read as dp, so the defaults give a 50 by 50 dp spinner.
        CircularProgressIndicator(
            modifier = Modifier.size(width.dp, height.dp),
            color = MaterialTheme.colorScheme.secondary,
            trackColor = MaterialTheme.colorScheme.surfaceVariant,
        )
    }

    /**
     * The id is passed straight to stringResource, so callers pass a string resource id.
     */
    @Composable
    fun Label(
        modifier: Modifier = Modifier,
        id: Int = 0,
        style: TextStyle = MaterialTheme.typography.bodyLarge,
        fontWeight: FontWeight = FontWeight.Bold,
    ) = Text(
        text = stringResource(id),
        modifier = modifier,
        style = style,
        fontWeight = fontWeight,
    )

    @Composable
    fun SetUp(content: @Composable () -> Unit) =
        AppTheme {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = colorResource(id = R.color.app_background_two_color),
            ) {
                // Text in content with no explicit style falls back to titleMedium. Label passes
                // its own style, so this default does not affect it.
                CompositionLocalProvider(
                    LocalTextStyle provides MaterialTheme.typography.titleMedium
                ) {
                    content()
                }
            }
        }
}
