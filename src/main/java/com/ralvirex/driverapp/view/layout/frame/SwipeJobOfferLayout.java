/*
 * Hosts the accept and reject swipe controls for a job offer: it inflates a layout, caches its
 * views and drives looping arrow, pulse and success animations on them. Every touch on the layout
 * goes to a SwipeGestureManager that drags the accept view right. A second manager drags the
 * reject view left and only gets touches while allowReject is set. Each manager reports to its own
 * SwipeToAcceptListener, which swaps fades, pulses and arrow gravity, halts the other manager
 * during a drag and, after a completed swipe, tells registered OnSwipedListeners true for accept
 * or false for reject. Managers and animators are built in onLayout, so touch handling and
 * setAllowReject depend on a first layout pass having run.
 */
package com.ralvirex.driverapp.view.layout.frame;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.transition.TransitionManager;

import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.AnalyticsController;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.layout.SwipeGestureManager;
import com.ralvirex.driverapp.view.layout.listener.OnSwipedListener;
import com.ralvirex.driverapp.view.layout.listener.SwipeToAcceptListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Layout that contains reject and accept windows.
 * This layout passes touch events onto its SwipeGestureManager's.
 */
public class SwipeJobOfferLayout extends RelativeLayout implements View.OnTouchListener {
    /**
     * Main-looper handler used to post the delayed listener notifications and arrow gravity
     * changes below.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A set, so registering the same listener twice still notifies it once, and notification order
     * is not fixed.
     */
    private final HashSet<OnSwipedListener> swipedListeners = new HashSet<>();
    /**
     * Length in ms of one cycle of every looping animation, and the base of the arrow stagger in
     * fadeAcross.
     */
    public static final int ANIMATION_DURATION = 1000;
    /**
     * Decides whether the reject manager receives touches and whether reject arrows and pulses
     * run; off until setAllowReject(true).
     */
    private boolean allowReject = false;
    /**
     * Set when setAllowReject runs before the view is laid out, and consumed by the next onLayout.
     */
    private boolean configChanged = false;

    private SwipeGestureManager acceptSwipeManager, rejectSwipeManager;

    private View rejectViewAnimation, acceptViewAnimation, acceptViewInd, rejectViewInd, acceptView, rejectView,
            acceptArrow1, acceptArrow2, acceptArrow3,
            rejectArrow1, rejectArrow2, rejectArrow3,
            rejectViewSuccess, acceptViewSuccess;
    private LinearLayout rejectArrows, acceptArrows;

    /**
     * Arrow lists hold the looping fades of the three arrows per side. GrowAndFade lists pulse the
     * idle image on each side. ShrinkAndFade lists pulse the indicator shown while that side is
     * being dragged.
     */
    private List<Animator> acceptList, rejectList, acceptGrowAndFade, acceptShrinkAndFade, rejectGrowAndFade, rejectShrinkAndFade;

    private final SwipeToAcceptListener onAcceptSwipedListener = new SwipeToAcceptListener() {
        @Override
        public void onLayoutSwiped(final BaseActivity activity) {
            // Notify listeners after a delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (OnSwipedListener listener : swipedListeners) {
                        listener.onLayoutSwiped(true);
                    }
                }
            }, 500);
            // Reject pulses are only touched when reject is enabled, since otherwise they were
            // never started by the reject listener.
            if (allowReject) {
                stop(rejectGrowAndFade);
                stop(rejectShrinkAndFade);
            }
            stop(acceptGrowAndFade);
            stop(acceptShrinkAndFade);
            fadeOut(acceptView);
            fadeOut(rejectView);
            fadeOut(acceptArrows);
            fadeOut(rejectArrows);
            fadeOut(rejectViewInd);
            fadeOut(acceptViewInd);
            // The success mark pops in: scale 0 to 1 over 500 ms with overshoot, and alpha 0 to 1
            // over 300 ms.
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(acceptViewSuccess, SCALE_X, 0f, 1f);
            scaleXAnimator.setDuration(500);
            scaleXAnimator.setInterpolator(new OvershootInterpolator());
            scaleXAnimator.start();
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(acceptViewSuccess, SCALE_Y, 0f, 1f);
            scaleYAnimator.setDuration(500);
            scaleYAnimator.setInterpolator(new OvershootInterpolator());
            scaleYAnimator.start();
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(acceptViewSuccess, ALPHA, 0f, 1f);
            alphaAnimator.setDuration(300);
            alphaAnimator.setInterpolator(new LinearInterpolator());
            alphaAnimator.start();
            // After 150 ms the accept arrows slide back to the left, animated by a transition,
            // undoing the centering done in onSwipeStarted.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (allowReject) {
                        TransitionManager.beginDelayedTransition(acceptArrows);
                        acceptArrows.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    }
                }
            }, 150);
        }

        @Override
        public void onSwipeStarted(BaseActivity activity) {
            // Hides the reject side, shows the accept indicator pulse and, with reject enabled,
            // halts the reject manager so both controls cannot be dragged at once.
            stop(acceptGrowAndFade);
            fadeOut(rejectView);
            fadeIn(acceptView);
            fadeOut(rejectArrows);
            fadeIn(acceptArrows);
            fadeIn(acceptViewInd);
            fadeOut(rejectViewInd);
            start(acceptShrinkAndFade);
            fadeOut(acceptViewSuccess);
            if (allowReject) {
                stop(rejectShrinkAndFade);
                stop(rejectGrowAndFade);
                rejectSwipeManager.setHalt(true);
                TransitionManager.beginDelayedTransition(acceptArrows);
                acceptArrows.setGravity(Gravity.CENTER);
            }
        }

        @Override
        public void onSwipeStopped(BaseActivity activity) {
            // Restores the idle state after an unfinished drag. With reject enabled both sides
            // pulse again and the reject manager is released. Without it the accept indicator
            // pulse restarts and the arrows are centered with no transition.
            stop(acceptShrinkAndFade);
            fadeIn(acceptView);
            fadeIn(acceptArrows);
            start(acceptGrowAndFade);
            fadeOut(acceptViewSuccess);
            if (allowReject) {
                stop(rejectShrinkAndFade);
                fadeIn(rejectView);
                fadeIn(rejectArrows);
                fadeOut(rejectViewInd);
                start(rejectGrowAndFade);
                fadeOut(acceptViewInd);
                rejectSwipeManager.setHalt(false);
                TransitionManager.beginDelayedTransition(acceptArrows);
                acceptArrows.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else {
                start(acceptShrinkAndFade);
                acceptArrows.setGravity(Gravity.CENTER);
            }
        }

        @Override
        public void onSwipe(BaseActivity activity, float fraction) {
            // Grows the dragged image with the swipe fraction: 0 gives scale 1.0, 0.4 gives 1.2
            // and 1 gives 1.5.
            acceptView.setScaleX(1 + 0.5f * fraction);
            acceptView.setScaleY(1 + 0.5f * fraction);
        }
    };

    private final SwipeToAcceptListener onRejectSwipedListener = new SwipeToAcceptListener() {
        @Override
        public void onLayoutSwiped(final BaseActivity activity) {
            // Notify listeners after a delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (OnSwipedListener listener : swipedListeners) {
                        listener.onLayoutSwiped(false);
                    }
                }
            }, 500);
            // Unlike the accept path, all four pulse lists are stopped here whatever allowReject
            // is.
            stop(rejectGrowAndFade);
            stop(acceptGrowAndFade);
            stop(acceptShrinkAndFade);
            stop(rejectShrinkAndFade);
            fadeOut(rejectView);
            fadeOut(acceptView);
            fadeOut(acceptArrows);
            fadeOut(rejectArrows);
            fadeOut(rejectViewInd);
            fadeOut(acceptViewInd);
            // The reject success mark appears faster than the accept one: 250 ms with deceleration
            // and no overshoot.
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(rejectViewSuccess, SCALE_X, 0f, 1f);
            scaleXAnimator.setDuration(250);
            scaleXAnimator.setInterpolator(new DecelerateInterpolator());
            scaleXAnimator.start();
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(rejectViewSuccess, SCALE_Y, 0f, 1f);
            scaleYAnimator.setDuration(250);
            scaleYAnimator.setInterpolator(new DecelerateInterpolator());
            scaleYAnimator.start();
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rejectViewSuccess, ALPHA, 0f, 1f);
            alphaAnimator.setDuration(250);
            alphaAnimator.setInterpolator(new LinearInterpolator());
            alphaAnimator.start();
            // After 200 ms the reject arrows slide back to the right edge.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TransitionManager.beginDelayedTransition(rejectArrows);
                    rejectArrows.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                }
            }, 200);
        }

        @Override
        public void onSwipeStarted(BaseActivity activity) {
            // Mirror of accept onSwipeStarted, except that it always halts the accept manager.
            stop(rejectGrowAndFade);
            stop(acceptGrowAndFade);
            stop(acceptShrinkAndFade);
            fadeOut(acceptView);
            fadeIn(rejectView);
            fadeOut(acceptArrows);
            fadeIn(rejectArrows);
            fadeIn(rejectViewInd);
            fadeOut(acceptViewInd);
            start(rejectShrinkAndFade);
            fadeOut(rejectViewSuccess);
            acceptSwipeManager.setHalt(true);
            TransitionManager.beginDelayedTransition(rejectArrows);
            rejectArrows.setGravity(Gravity.CENTER);
        }

        @Override
        public void onSwipeStopped(BaseActivity activity) {
            // Does nothing when reject is disabled, so the reject-side views keep whatever state
            // they were left in.
            if (allowReject) {
                stop(acceptShrinkAndFade);
                stop(rejectShrinkAndFade);
                fadeIn(acceptView);
                fadeIn(rejectView);
                fadeIn(acceptArrows);
                fadeIn(rejectArrows);
                fadeOut(rejectViewInd);
                fadeOut(acceptViewInd);
                start(rejectGrowAndFade);
                start(acceptGrowAndFade);
                fadeOut(rejectViewSuccess);
                acceptSwipeManager.setHalt(false);
                TransitionManager.beginDelayedTransition(rejectArrows);
                rejectArrows.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
        }

        @Override
        public void onSwipe(BaseActivity activity, float fraction) {
            // Same scaling as the accept side: fraction 0.4 gives scale 1.2.
            rejectView.setScaleX(1 + 0.5f * fraction);
            rejectView.setScaleY(1 + 0.5f * fraction);
        }
    };

    public SwipeJobOfferLayout(Context context) {
        super(context);
        // All three constructors end in init, so views are cached and the touch listener is
        // attached however the layout is created.
        init(context);
    }

    @SuppressWarnings("UnusedDeclaration")
    public SwipeJobOfferLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressWarnings("UnusedDeclaration")
    public SwipeJobOfferLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Runs on every layout pass. setupAnimations only rebuilds lists that are not fully running,
     * and setupSwipeManagers only rebuilds when the size has changed. A deferred setAllowReject is
     * applied by replaying the accept onSwipeStopped, which lays out the idle views for the
     * current allowReject. The cast requires the context to be a MainActivity.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        final int height = getHeight();
        final int width = getWidth();
        AnalyticsController.getInstance().logMethod(SwipeJobOfferLayout.class, configChanged, height, width);
        setupAnimations();
        setupSwipeManagers(height, width);
        if (configChanged) {
            configChanged = false;
            onAcceptSwipedListener.onSwipeStopped((MainActivity)getContext());
        }
    }

    /* OnTouchListener */

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Both managers receive every event while reject is allowed, because each result is
        // computed before they are combined. The event counts as consumed if either manager used
        // it.
        final boolean acceptResult = acceptSwipeManager.onTouch(v, event);
        if (allowReject) {
            final boolean rejectResult = rejectSwipeManager.onTouch(v, event);
            return acceptResult || rejectResult;
        } else {
            return acceptResult;
        }
    }

    /**
     * Once laid out, this resets the managers and starts or ends the reject arrow loop at once.
     * Before layout it only records the change for onLayout.
     */
    public void setAllowReject(boolean allow) {
        AnalyticsController.getInstance().logMethod(SwipeJobOfferLayout.class, allow);
        allowReject = allow;
        if (isLaidOut()) {
            acceptSwipeManager.reset();
            if (allow) {
                rejectSwipeManager.reset();
                // Rebuilds the reject arrows only when some arrow animator is missing or not
                // running, so a loop already running is not restarted.
                if (isStopped(rejectList)) {
                    stop(rejectList);
                    rejectList = fadeAcross(rejectArrow3, rejectArrow2, rejectArrow1);
                }
            } else {
                stop(rejectList);
            }
        } else {
            configChanged = true;
        }
    }

    public void addOnSwipedListener(OnSwipedListener listener) {
        swipedListeners.add(listener);
    }

    public void removeOnSwipedListener(OnSwipedListener listener) {
        swipedListeners.remove(listener);
    }

    /**
     * Init view. Cache views.
     */
    private void init(Context context) {
        AnalyticsController.getInstance().logMethod(SwipeJobOfferLayout.class);
        inflate(context, R.layout.swipe_job_offer_layout, this);
        acceptView = findViewById(R.id.accept_image);
        acceptArrows = findViewById(R.id.accept_arrows);
        rejectView = findViewById(R.id.reject_image);
        rejectViewAnimation = findViewById(R.id.reject_image_animation);
        rejectViewInd = findViewById(R.id.reject_ind_animation);
        rejectArrows = findViewById(R.id.reject_arrows);
        acceptViewAnimation = findViewById(R.id.accept_image_animation);
        acceptViewInd = findViewById(R.id.accept_ind_animation);
        acceptArrow1 = findViewById(R.id.accept_arrow_1);
        acceptArrow2 = findViewById(R.id.accept_arrow_2);
        acceptArrow3 = findViewById(R.id.accept_arrow_3);
        rejectArrow1 = findViewById(R.id.reject_arrow_1);
        rejectArrow2 = findViewById(R.id.reject_arrow_2);
        rejectArrow3 = findViewById(R.id.reject_arrow_3);
        rejectViewSuccess = findViewById(R.id.reject_image_centre);
        acceptViewSuccess = findViewById(R.id.accept_image_centre);
        setOnTouchListener(this);
    }

    /**
     * For each animation list that is null or has an animator not running, ends the old animators
     * and builds new ones. Arrow fades start themselves in fade. Pulse lists are built unstarted
     * and only run through start() in the listeners.
     */
    private void setupAnimations() {
        if (isStopped(acceptList)) {
            stop(acceptList);
            acceptList = fadeAcross(acceptArrow1, acceptArrow2, acceptArrow3);
        }
        if (allowReject) {
            if (isStopped(rejectList)) {
                stop(rejectList);
                rejectList = fadeAcross(rejectArrow3, rejectArrow2, rejectArrow1);
            }
        } else {
            stop(rejectList);
        }
        if (isStopped(acceptGrowAndFade)) {
            stop(acceptGrowAndFade);
            acceptGrowAndFade = growAndFade(acceptViewAnimation);
        }
        if (isStopped(acceptShrinkAndFade)) {
            stop(acceptShrinkAndFade);
            acceptShrinkAndFade = shrinkAndFade(acceptViewInd);
        }
        if (isStopped(rejectGrowAndFade)) {
            stop(rejectGrowAndFade);
            rejectGrowAndFade = growAndFade(rejectViewAnimation);
        }
        if (isStopped(rejectShrinkAndFade)) {
            stop(rejectShrinkAndFade);
            rejectShrinkAndFade = shrinkAndFade(rejectViewInd);
        }
    }

    private void setupSwipeManagers(int height, int width) {
        AnalyticsController.getInstance().logMethod(SwipeJobOfferLayout.class, height, width);
        // Only the accept manager's size is checked, but both managers are rebuilt together with
        // the same size and 24 dp insets, so they stay in step. A rebuild replaces any drag state
        // the old managers held.
        if (acceptSwipeManager == null || acceptSwipeManager.getWidth() != width || acceptSwipeManager.getHeight() != height) {
            SwipeGestureManager.Builder builder = new SwipeGestureManager.Builder(getContext(), acceptView);
            builder.setDragRight(true);
            builder.setHeight(height);
            builder.setWidth(width);
            builder.setLeftInset(UtilMethods.dpToPx(24));
            builder.setRightInset(UtilMethods.dpToPx(24));
            acceptSwipeManager = builder.create();
            acceptSwipeManager.setOnSwipedListener(onAcceptSwipedListener);
            builder = new SwipeGestureManager.Builder(getContext(), rejectView);
            builder.setDragRight(false);
            builder.setHeight(height);
            builder.setWidth(width);
            builder.setLeftInset(UtilMethods.dpToPx(24));
            builder.setRightInset(UtilMethods.dpToPx(24));
            rejectSwipeManager = builder.create();
            rejectSwipeManager.setOnSwipedListener(onRejectSwipedListener);
        }
    }

    /**
     * Returns true if a list of {@link Animator} is null or any of them is not running.
     *
     * @param animators a list of {@link Animator}
     * @return true if the list is null or any animator is not running
     */
    private boolean isStopped(List<Animator> animators) {
        // An empty list returns false, so a list built for a missing view is treated as running
        // and is never rebuilt.
        if (animators == null) {
            return true;
        }
        for (Animator animator : animators) {
            if (!animator.isRunning()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stop a list of {@link Animator}.
     */
    private void stop(List<Animator> animators) {
        // end() jumps each started animator to its final value, so a stopped pulse leaves the view
        // at its end scale and alpha.
        if (animators == null) {
            return;
        }
        for (Animator animator : animators) {
            if (animator.isStarted()) {
                animator.end();
            }
        }
    }

    /**
     * Start a list of {@link Animator}.
     */
    private void start(List<Animator> animators) {
        // Already started animators are skipped, so starting a running pulse does not reset it to
        // its first frame.
        if (animators == null) {
            return;
        }
        for (Animator animator : animators) {
            if (!animator.isStarted()) {
                animator.start();
            }
        }
    }

    /**
     * Fade across three views.
     */
    private List<Animator> fadeAcross(View viewOne, View viewTwo, View viewThree) {
        // Stagger: delays of 0, 500 and 1000 ms, each a 1000 ms rise then fall. The first view
        // peaks at 1000 ms, the second at 1500 and the third at 2000, so light runs from viewOne
        // to viewThree. The accept side passes arrows 1 to 3 and the reject side 3 to 1.
        final List<Animator> animators = new ArrayList<>();
        animators.add(fade(viewOne, 0));
        animators.add(fade(viewTwo, ANIMATION_DURATION / 2));
        animators.add(fade(viewThree, ANIMATION_DURATION));
        return animators;
    }

    /**
     * Animates from the view's current alpha to 1 over 200 ms. A null view is ignored.
     */
    private void fadeIn(View view) {
        if (view == null) {
            return;
        }
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, ALPHA, 1);
        alpha.setDuration(200);
        alpha.start();
    }

    /**
     * Same as fadeIn but to alpha 0. A faded-out view keeps its size and place in the layout.
     */
    private void fadeOut(View view) {
        if (view == null) {
            return;
        }
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, ALPHA, 0);
        alpha.setDuration(200);
        alpha.start();
    }

    /**
     * Fade a view from 0-1-0 alpha.
     */
    private Animator fade(View view, int startDelay) {
        if (view == null) {
            return null;
        }
        // Starts at once, unlike the pulse lists. REVERSE with an infinite count gives alpha 0 to
        // 1 to 0 repeatedly.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, ALPHA, 0, 1);
        alpha.setStartDelay(startDelay);
        alpha.setDuration(ANIMATION_DURATION);
        alpha.setRepeatCount(ObjectAnimator.INFINITE);
        alpha.setRepeatMode(ObjectAnimator.REVERSE);
        alpha.start();
        return alpha;
    }

    /**
     * Scale and fade a view repeatedly.
     */
    private List<Animator> growAndFade(View view) {
        if (view == null) {
            return new ArrayList<>();
        }
        final List<Animator> animatorList = new ArrayList<>();
        // Scale 1 to 1.5 while alpha falls from 1 to 0, all over 1000 ms with RESTART, so the ring
        // expands and vanishes, then jumps back to full size and opacity.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, SCALE_X, 1, 1.5f);
        scaleX.setDuration(ANIMATION_DURATION);
        scaleX.setRepeatCount(ObjectAnimator.INFINITE);
        scaleX.setRepeatMode(ObjectAnimator.RESTART);
        animatorList.add(scaleX);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, SCALE_Y, 1, 1.5f);
        scaleY.setDuration(ANIMATION_DURATION);
        scaleY.setRepeatCount(ObjectAnimator.INFINITE);
        scaleY.setRepeatMode(ObjectAnimator.RESTART);
        animatorList.add(scaleY);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, ALPHA, 1, 0);
        alpha.setDuration(ANIMATION_DURATION);
        alpha.setRepeatCount(ObjectAnimator.INFINITE);
        alpha.setRepeatMode(ObjectAnimator.RESTART);
        animatorList.add(alpha);

        return animatorList;
    }

    /**
     * Shrink and fade a view repeatedly.
     */
    private List<Animator> shrinkAndFade(View view) {
        if (view == null) {
            return new ArrayList<>();
        }
        final List<Animator> animatorList = new ArrayList<>();
        // Scale shrinks from 1.7 to 1.2 every 1000 ms. Alpha rises 0 to 1 over 500 ms and then
        // reverses, so it completes one rise and fall per scale cycle, peaking halfway at about
        // scale 1.45.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, SCALE_X, 1.7f, 1.2f);
        scaleX.setDuration(ANIMATION_DURATION);
        scaleX.setRepeatCount(ObjectAnimator.INFINITE);
        scaleX.setRepeatMode(ObjectAnimator.RESTART);
        animatorList.add(scaleX);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, SCALE_Y, 1.7f, 1.2f);
        scaleY.setDuration(ANIMATION_DURATION);
        scaleY.setRepeatCount(ObjectAnimator.INFINITE);
        scaleY.setRepeatMode(ObjectAnimator.RESTART);
        animatorList.add(scaleY);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, ALPHA, 0, 1);
        alpha.setDuration(ANIMATION_DURATION / 2);
        alpha.setRepeatCount(ObjectAnimator.INFINITE);
        alpha.setRepeatMode(ObjectAnimator.REVERSE);
        animatorList.add(alpha);
        return animatorList;
    }
}
