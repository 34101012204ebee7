package com.ralvirex.driverapp.view

import com.mikepenz.materialdrawer.holder.StringHolder
import com.mikepenz.materialdrawer.model.AbstractBadgeableDrawerItem
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController

/**
 * The incentives entry of the main drawer. Like the toolbar's incentive dot, it carries a dot
 * until the incentive intro has been opened from the menu; the drawer redraws it when that
 * changes.
 */
class IncentiveDrawerItem : PrimaryDrawerItem() {
    override fun bindView(holder: AbstractBadgeableDrawerItem.ViewHolder, payloads: List<Any>) {
        badge = if (SettingsController.shownIncentiveIntroInMenu) null else StringHolder("\u25CF")
        super.bindView(holder, payloads)
    }
}
