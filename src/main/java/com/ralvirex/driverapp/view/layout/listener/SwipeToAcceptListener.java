package com.ralvirex.driverapp.view.layout.listener;

import com.ralvirex.driverapp.BaseActivity;

/**
 * Implemented by SwipeToAcceptLayout, which registers itself on the swipe manager. Every call
 * carries the activity so handlers can inflate views.
 */
public interface SwipeToAcceptListener
{
    /**
     * Called when a swiping action is in progress.
     * @param activity The Initial activity we can use to inflate any views with.
     * @param delta A float representing how far across the layout.
     */
    void onSwipe(BaseActivity activity, float delta);

    /**
     * Called whenever the user begins to interact with the thumb.
     * @param activity The Initial activity we can use to inflate any views with.
     */
    void onSwipeStarted(BaseActivity activity);

    /**
     * Called whenever the user finishes interacting with the thumb.
     * @param activity The Initial activity we can use to inflate any views with.
     */
    void onSwipeStopped(BaseActivity activity);

    /**
     * When the layout has been completely swiped.
     * @param activity The Initial activity we can use to inflate any views with.
     */
    void onLayoutSwiped(BaseActivity activity);
}
