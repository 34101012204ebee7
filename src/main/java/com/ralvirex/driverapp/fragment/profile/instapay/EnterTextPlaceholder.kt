/*
 * Draws placeholder text centered inside a Box. The caller passes its BoxScope so the Text can use
 * the align modifier, and the current text style is copied with centered alignment.
 */
package com.ralvirex.driverapp.fragment.profile.instapay

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

class EnterTextPlaceholder(private val placeHolder: String, private val boxScope: BoxScope) {

    @Composable
    operator fun invoke() {
        // The align modifier only exists inside BoxScope, so it is reached through run. Full width
        // together with centered textAlign keeps wrapped lines centered as well.
        val modifier = boxScope.run {
            Modifier.fillMaxWidth()
                .align(
                    Alignment.Center,
                )
        }

        Text(
            text = placeHolder,
            modifier = modifier,
            style = LocalTextStyle.current.copy(
                textAlign = TextAlign.Center,
            ),
        )
    }
}
