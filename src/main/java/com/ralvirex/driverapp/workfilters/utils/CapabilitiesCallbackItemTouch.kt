/*
 * Declares two callbacks: one receives an item's old and new positions, the other a movement flag
 * with its view holder.
 */
package com.ralvirex.driverapp.workfilters.utils

import androidx.recyclerview.widget.RecyclerView

interface CapabilitiesCallbackItemTouch {
    fun itemTouchOnMove(oldPosition: Int, newPosition: Int)
    fun onMovement(movement: Boolean, viewHolder: RecyclerView.ViewHolder)
}
