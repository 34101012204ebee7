package com.ralvirex.driverapp.composables.menu

/**
 * One choice of a [DropdownMenu]: the text shown and the value handed on when it is picked.
 */
data class DropdownMenuOption(val label: String, val value: String)
