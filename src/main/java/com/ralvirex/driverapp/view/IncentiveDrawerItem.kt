package com.ralvirex.driverapp.view

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem

/**
 * The drawer entry that leads to incentives. It is its own item type so the drawer can tell it
 * from the other primary entries when it is updated after the incentives intro.
 */
class IncentiveDrawerItem : PrimaryDrawerItem()
