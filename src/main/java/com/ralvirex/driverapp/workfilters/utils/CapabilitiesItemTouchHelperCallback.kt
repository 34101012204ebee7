/*
 * Forwards the drag callbacks of MyItemTouchHelperCallback to a CapabilitiesCallbackItemTouch by
 * wrapping it in an anonymous CallbackItemTouch.
 */
package com.ralvirex.driverapp.workfilters.utils

import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.view.draganddrop.adapter.MyItemTouchHelperCallback
import com.ralvirex.driverapp.view.draganddrop.interfaces.CallbackItemTouch

/**
 * The drag-only reorder callback of the capability lists: MyItemTouchHelperCallback, reporting to a
 * CapabilitiesCallbackItemTouch.
 */
class CapabilitiesItemTouchHelperCallback(callback: CapabilitiesCallbackItemTouch) : MyItemTouchHelperCallback(object : CallbackItemTouch {
    /**
     * Passes the old and new adapter positions through unchanged.
     */
    override fun itemTouchOnMove(oldPosition: Int, newPosition: Int) = callback.itemTouchOnMove(oldPosition, newPosition)
    /**
     * Passes the movement flag and the moved holder straight on.
     */
    override fun onMovement(onMovement: Boolean, holder: RecyclerView.ViewHolder) = callback.onMovement(onMovement, holder)
})
