/*
 * Listener for drag reordering: receives drag start and end, and each move between adapter
 * positions.
 */
package com.ralvirex.driverapp.view.draganddrop.interfaces;

import androidx.recyclerview.widget.RecyclerView;

public interface CallbackItemTouch {
    void itemTouchOnMove(int oldPosition, int newPosition);

    void onMovement(boolean onMovement, RecyclerView.ViewHolder holder);
}
