package com.ralvirex.driverapp.view.layout.listener;

/**
 * A single callback that carries only the swiping flag, with no layout or activity.
 */
public interface OnSwipedListener
{
    /**
     * When the layout itself has been swiped, the user should be notified.
     * @param swiping A boolean detailing whether the user has finished swiping or not.
     */
    void onLayoutSwiped(boolean swiping);
}
