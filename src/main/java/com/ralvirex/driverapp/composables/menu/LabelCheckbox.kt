package com.ralvirex.driverapp.composables.menu

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.ralvirex.driverapp.composables.FullWidthDivider

/**
 * A menu row with a name, an optional summary under it and a check box. A tap anywhere on the row
 * hands the new state to onCheckedChange; the box shows checked as given, so the caller keeps the
 * state. A disabled row takes no taps.
 */
@Composable
fun LabelCheckbox(
    name: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    summary: String? = null,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = modifier
            .toggleable(value = checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange)
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = name)
            if (summary != null) Text(text = summary, style = MaterialTheme.typography.titleSmall)
        }
        Checkbox(checked = checked, onCheckedChange = null, enabled = enabled)
    }
    FullWidthDivider()
}
