// Stand-in for com.mikepenz.materialdrawer:materialdrawer-iconics 8.x (not served by Maven Central):
// the iconicsIcon property the app sets on drawer items.
package com.mikepenz.materialdrawer.iconics

import com.mikepenz.iconics.typeface.IIcon
import com.mikepenz.materialdrawer.model.interfaces.Iconable

var Iconable.iconicsIcon: IIcon?
    get() = (icon as? IconicsImageHolder)?.iicon
    set(value) {
        icon = value?.let { IconicsImageHolder(it) }
    }
