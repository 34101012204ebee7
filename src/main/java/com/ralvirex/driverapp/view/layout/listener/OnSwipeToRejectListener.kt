/*
 * Declares the callback that SwipeToRejectLayout invokes on its registered listeners after a
 * completed swipe.
 */
package com.ralvirex.driverapp.view.layout.listener

import com.ralvirex.driverapp.BaseActivity
import com.ralvirex.driverapp.view.layout.frame.SwipeToRejectLayout

interface OnSwipeToRejectListener {
    fun onLayoutSwiped(layout: SwipeToRejectLayout, activity: BaseActivity)
}
