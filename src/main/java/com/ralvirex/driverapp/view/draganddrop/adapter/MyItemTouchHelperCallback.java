/*
 * ItemTouchHelper callback that allows vertical long-press dragging with swiping turned off, and
 * reports drag activity to a CallbackItemTouch listener. The listener gets onMovement(true) when
 * movement flags are queried, itemTouchOnMove with adapter positions for each step, and
 * onMovement(false) when the helper clears the view.
 */
package com.ralvirex.driverapp.view.draganddrop.adapter;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.view.draganddrop.interfaces.CallbackItemTouch;

public class MyItemTouchHelperCallback extends ItemTouchHelper.Callback {


    CallbackItemTouch callbackItemTouch;

    public MyItemTouchHelperCallback(CallbackItemTouch callbackItemTouch) {
        this.callbackItemTouch = callbackItemTouch;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {

        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // The listener is told movement started whenever the helper queries flags, not only when a
        // drag actually begins.
        callbackItemTouch.onMovement(true, viewHolder);
        return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, dragFlags);
    }


    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        callbackItemTouch.itemTouchOnMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the item has moved to the target position.
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {


    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Runs after the drag ends and the view is reset, so the listener can leave its drag
        // state.
        callbackItemTouch.onMovement(false, viewHolder);
    }
}
