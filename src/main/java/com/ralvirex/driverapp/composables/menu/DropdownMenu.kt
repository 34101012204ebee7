package com.ralvirex.driverapp.composables.menu

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.material3.DropdownMenu as MaterialDropdownMenu

/**
 * A menu row showing a title and the current choice; tapping it opens the options, and picking
 * one hands its value to mutate and closes the list.
 */
@Composable
fun DropdownMenu(
    menuTitle: String,
    menuSubtitle: String,
    options: List<DropdownMenuOption>,
    modifier: Modifier = Modifier,
    mutate: (String) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }

    Box(modifier = modifier) {
        MenuTile(
            title = menuTitle,
            subtitle = menuSubtitle,
            onClick = { expanded = true }
        )
        MaterialDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.label) },
                    onClick = {
                        expanded = false
                        mutate(option.value)
                    }
                )
            }
        }
    }
}
