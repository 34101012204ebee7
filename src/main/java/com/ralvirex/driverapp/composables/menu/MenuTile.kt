/*
 * Draws a tappable menu row with a title and optional subtitle, then an optional full-width
 * divider below it. The padded column acts as one accessibility button, shows a ripple on press
 * and calls onClick, which does nothing by default.
 */
package com.ralvirex.driverapp.composables.menu

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ripple
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.ralvirex.driverapp.composables.FullWidthDivider

@Composable
fun MenuTile(title:String,
             modifier: Modifier = Modifier,
             dividerShown:Boolean = true,
             subtitle:String?=null,
             highlight:Boolean = false,
             onClick:()->Unit={})
{
    // Remembering the interaction source keeps the same instance across recompositions, so the
    // ripple goes on tracking presses.
    val source = remember { MutableInteractionSource() }
    // clickable comes before padding, so the touch and ripple area covers the padding too.
    Column( modifier = modifier
        .clickable(interactionSource = source,
            indication = ripple(),
            role = Role.Button,
            onClick = onClick)
        .fillMaxWidth()
        .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
        ) {
        // A highlighted tile shows its title in the theme's primary colour.
        Text(text = title, color = if (highlight) MaterialTheme.colorScheme.primary else Color.Unspecified)
        // With no subtitle the tile holds only the title line.
        if (subtitle != null) Text(text = subtitle, style = MaterialTheme.typography.titleSmall)
    }
    // The divider sits outside the clickable column, so tapping it does not trigger onClick.
    if (dividerShown) {
        FullWidthDivider()
    }
}
