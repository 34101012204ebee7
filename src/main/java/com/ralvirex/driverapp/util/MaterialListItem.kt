/*
 * Immutable record for a list entry: a string resource, a drawable resource, an icon colour and an
 * action to run.
 */
package com.ralvirex.driverapp.util

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class MaterialListItem(@param:StringRes val stringId: Int, @param:DrawableRes val iconId: Int, val iconColour: Int, val runnable: () -> Unit)
