// Stand-in for com.mikepenz:materialdrawer-iconics (8.x), which no registry serves: the iconicsIcon
// extension that gives a drawer item an Iconics font icon.
@file:JvmName("IconicsExtensionKt")

package com.mikepenz.materialdrawer.iconics

import com.mikepenz.iconics.typeface.IIcon
import com.mikepenz.materialdrawer.model.interfaces.Iconable

/** Write-only: sets the item's icon to the given font icon. */
var <T : Iconable> T.iconicsIcon: IIcon?
    @Deprecated(level = DeprecationLevel.ERROR, message = "Not readable")
    get() = throw UnsupportedOperationException("Please use the direct property")
    set(value) {
        icon = value?.let { IconicsImageHolder(it) }
    }
