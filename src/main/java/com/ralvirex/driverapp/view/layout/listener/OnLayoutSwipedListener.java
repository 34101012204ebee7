package com.ralvirex.driverapp.view.layout.listener;

import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.view.layout.frame.SwipeToAcceptLayout;

/**
 * Receives events forwarded by SwipeToAcceptLayout. The three overloads share one name and differ
 * only in parameter types: completion, start or stop, and progress.
 */
public interface OnLayoutSwipedListener
{
    /**
     * When the layout itself has been swiped, the user should be notified.
     * @param layout  From what layout this swipe originated.
     * @param activity The Initial activity we can use to inflate any views with.
     */
    void onLayoutSwiped(SwipeToAcceptLayout layout, BaseActivity activity);

    /**
     * Called whenever the user begins or stops interacting with the thumb.
     * @param swiping A boolean detailing whether the user is swiping or not.
     */
    void onLayoutSwiped(Boolean swiping);

    /**
     * A swiping action is in progress.
     * @param activity The Initial activity we can use to inflate any views with.
     * @param fraction A float representing how far across the layout.
     */
    void onLayoutSwiped(BaseActivity activity, float fraction);
}
