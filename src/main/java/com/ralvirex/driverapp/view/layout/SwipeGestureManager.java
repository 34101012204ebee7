/*
 * Turns touch events on a track view into a swipe-to-accept thumb that follows the finger
 * horizontally, and vertically when allowY is set, from one resting end toward the other while
 * listeners get a 0–1 progress value. ACTION_DOWN inside a grab zone near the starting end starts
 * a drag, ACTION_MOVE moves the thumb, and ACTION_UP or a fast enough fling either animates it to
 * the far end and reports onLayoutSwiped, or animates it back and reports onSwipeStopped. The
 * flags lock, started, rollback, disabled and halt are shared by onTouch, the animations and the
 * public setters. Each place that starts an animation cancels the running pair first, and
 * instances come from Builder.create, which must run after the thumb has been measured.
 */
package com.ralvirex.driverapp.view.layout;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.view.layout.listener.SwipeToAcceptListener;

import java.util.ArrayList;
import java.util.List;

public class SwipeGestureManager implements View.OnTouchListener {
    /**
     * Added to leftInset to give the left resting x; being 0, the left end is exactly leftInset.
     */
    private static final int LEFT = 0;
    /**
     * True when the swipe goes from the left end to the right end; it also decides which end is
     * the start, which grab zone is used and which way progress runs.
     */
    private final boolean dragRight;
    /**
     * While true, ACTION_DOWN refuses new drags and completeAnimation does nothing;
     * completeAnimation sets it and rollback clears it.
     */
    private boolean lock;
    /**
     * While true, drags only move the thumb a quarter as far and a release never completes.
     */
    private boolean disabled;
    /**
     * Set on ACTION_DOWN so that ACTION_MOVE places the thumb at its resting x plus the finger's
     * travel since the press.
     */
    private int startX;
    private int startY;
    private final int height;
    private final int width;
    private final int draggableViewWidth;
    private final int draggableViewHeight;
    private final int draggableViewHalfWidth;
    private final int draggableViewHalfHeight;
    private View draggableView;
    private final int leftInset;
    private final int rightInset;
    /**
     * Track width minus thumb width, the largest x the thumb's left edge can take; progress, grab
     * zone and completion thresholds all scale with it.
     */
    private int remainingWidth;
    private List<SwipeToAcceptListener> onSwipedListener;
    /**
     * Stays false until the first ACTION_MOVE, so a tap with no movement is not animated back on
     * release.
     */
    private boolean rollback;
    /**
     * Highest y the thumb may take when allowY is set.
     */
    private final int top;
    /**
     * Lowest y the thumb may take; never above top.
     */
    private final int bottom;
    /**
     * True between an accepted ACTION_DOWN and a rollback or lock; MOVE, UP and the fling detector
     * are ignored while false.
     */
    private boolean started;
    private ObjectAnimator animatorX;
    private ObjectAnimator animatorY;

    /**
     * While true, onTouch consumes every event without acting on it.
     */
    private boolean halt;
    /**
     * Vertical resting position halfway between top and bottom, used by every settle animation.
     */
    private final int centreY;
    private final boolean allowY;
    private final GestureDetector gestureDetector;
    /**
     * Must be a BaseActivity, because it is cast to one whenever listeners are notified.
     */
    private final Context activity;


    private SwipeGestureManager(Context activity, int width, int height, int leftInset, int rightInset, boolean lock, boolean dragRight,
                                boolean disabled, boolean allowY, View draggableView) {
        onSwipedListener = new ArrayList<>();
        this.activity = activity;
        this.dragRight = dragRight;
        this.lock = lock;
        this.allowY = allowY;
        this.disabled = disabled;
        this.draggableView = draggableView;
        this.width = width;
        this.height = height;

        // The thumb's size is read once here, so it must already be laid out; later size changes
        // are not picked up.
        this.draggableViewWidth = draggableView.getWidth();
        this.draggableViewHeight = draggableView.getHeight();
        this.draggableViewHalfWidth = this.draggableViewWidth / 2;
        this.draggableViewHalfHeight = this.draggableViewHeight / 2;
        this.leftInset = leftInset;
        this.rightInset = rightInset;
        remainingWidth = width - draggableViewWidth;
        // With height 100 and thumb height 40, top = min(0, 30) = 0 and bottom = max(0, 60) = 60;
        // a thumb taller than the track, say 60 in 40, gives top = -10 and bottom = -10.
        this.top = Math.min(0, (height - draggableViewHeight) / 2);
        this.bottom = Math.max(this.top, height - draggableViewHeight);

        // For the 0..60 range above, centreY is 30.
        this.centreY = this.top + (this.bottom - this.top) / 2;

        // A dragRight, unlocked manager and a leftward, locked manager start at the left end;
        // every other combination starts at the right end.
        float targetX;
        if (dragRight != lock)
            targetX = leftInset + 0;
        else
            targetX = remainingWidth - rightInset;

        Log.d("Gesture", String.format("Setup to: %f", targetX));

        if (animatorX != null && animatorX.isRunning()) {
            animatorX.cancel();
        }

        if (animatorY != null && animatorY.isRunning()) {
            animatorY.cancel();
        }

        // With a single value, ObjectAnimator starts from the view's current x and y, so the thumb
        // glides to its starting end over 100 ms.
        animatorX = ObjectAnimator.ofFloat(draggableView, "x", targetX);
        animatorY = ObjectAnimator.ofFloat(draggableView, "y", this.centreY);

        animatorX.setDuration(100);
        animatorY.setDuration(100);

        animatorX.start();
        animatorY.start();

        // The detector is only fed events while started is true.
        gestureDetector = new GestureDetector(activity, new FlingGestureDetector());
    }

    /**
     * Reports progress along the usable track, from 0 at the starting end to 1 at the far end.
     */
    private void onMove() {
        if (onSwipedListener != null) {
            float value;
            if (dragRight) {
                // With remainingWidth 240 and both insets 10, the denominator is 220, so x = 120
                // gives (120 - 10) / 220 = 0.5 and x = 230 gives 1.
                value = (draggableView.getX() - leftInset) / (remainingWidth - leftInset - rightInset);
            } else {
                // Inverted so a leftward swipe also rises from 0 at its right resting end.
                value = 1 - ((draggableView.getX() - leftInset) / (remainingWidth - leftInset - rightInset));
            }

            for (SwipeToAcceptListener onSwipe: onSwipedListener) {
                onSwipe.onSwipe((BaseActivity) activity, value);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!halt) {
            // A handled fling returns here, so the ACTION_UP handling below is skipped for that
            // event.
            if (started && gestureDetector.onTouchEvent(event))
                return true;

            Log.d("Gesture", String.format("touch %d %s %f", event.getActionMasked(), started, event.getX()));

            // Subtracting half the thumb size makes the thumb's centre, not its corner, track the
            // finger.
            int touchY = (int) event.getY() - draggableViewHalfHeight;
            int touchX = (int) event.getX() - draggableViewHalfWidth;


            // With remainingWidth 240 the grab margin is 24 px.
            double grabWidth = remainingWidth * 0.1f; // 10% of the remaining width

            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (dragRight) {
                    // With a 60 px thumb and a 24 px margin, a press is accepted only where touchX
                    // is below 84.
                    if (touchX < draggableViewWidth + grabWidth && !lock) {
                        if (animatorX != null && animatorX.isRunning()) {
                            animatorX.cancel();
                        }

                        if (animatorY != null && animatorY.isRunning()) {
                            animatorY.cancel();
                        }

                        startX = touchX > 0 ? touchX : 0;
                        if (disabled)
                            startX /= 4;

                        // Subtracting leftInset makes the first MOVE place the thumb at leftInset
                        // plus the finger's travel.
                        startX -= leftInset;

                        if (allowY) {
                            // startY is clamped to top..bottom so later vertical moves are
                            // measured from a point inside the range.
                            startY = touchY > bottom ? bottom : touchY;

                            if (startY < top)
                                startY = top;
                        }

                        started = true;
                        for (SwipeToAcceptListener onSwipe: onSwipedListener) {
                            onSwipe.onSwipeStarted((BaseActivity) activity);
                        }
                        // Reports the starting progress right away, before any movement.
                        onMove();
                    } else {
                        // A press outside the grab zone or while locked leaves MOVE and UP events
                        // with nothing to do.
                        started = false;
                    }
                } else {
                    // With remainingWidth 240, a 60 px thumb and a 24 px margin, a press is
                    // accepted only where touchX is above 204.
                    if (touchX > remainingWidth - (draggableViewWidth - grabWidth) && !lock) {
                        if (animatorX != null && animatorX.isRunning()) {
                            animatorX.cancel();
                        }

                        if (animatorY != null && animatorY.isRunning()) {
                            animatorY.cancel();
                        }

                        startX = touchX > remainingWidth ? remainingWidth : touchX;
                        if (disabled) {
                            // Disabled quarters the distance from the right end, pulling the
                            // offset toward that end.
                            startX = (remainingWidth - startX) / 4;
                            startX = remainingWidth - startX;
                        }

                        // Adding rightInset makes the first MOVE place the thumb at remainingWidth
                        // - rightInset plus the finger's travel.
                        startX += rightInset;

                        if (allowY) {
                            startY = touchY > bottom ? bottom : touchY;

                            if (startY < top)
                                startY = top;
                        }

                        started = true;
                        for (SwipeToAcceptListener onSwipe: onSwipedListener) {
                            onSwipe.onSwipeStarted((BaseActivity) activity);
                        }
                        onMove();
                    } else {
                        started = false;
                    }
                }
            } else if (started && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                if (animatorX != null && animatorX.isRunning()) {
                    animatorX.cancel();
                }

                if (animatorY != null && animatorY.isRunning()) {
                    animatorY.cancel();
                }

                if (dragRight) {
                    // Clamped to 0..remainingWidth, then capped at the right resting position.
                    int newX = touchX - startX;
                    newX = newX > remainingWidth ? remainingWidth : newX;
                    newX = newX > 0 ? newX : 0;
                    newX = newX > remainingWidth - rightInset ? remainingWidth - rightInset : newX;
                    if (disabled) {
                        // Integer division, so while disabled the thumb moves a quarter as far.
                        newX /= 4;
                    }

                    //noinspection SuspiciousNameCombination
                    draggableView.setX(newX);
                } else {
                    // Equals remainingWidth - rightInset plus the finger's travel since the press,
                    // given how startX was set.
                    float newX = remainingWidth - (startX - touchX);

                    newX = newX > remainingWidth ? remainingWidth : newX;
                    newX = newX < 0 ? 0 : newX;
                    // Keeps the thumb from passing the left resting position.
                    newX = newX < leftInset ? leftInset : newX;

                    if (disabled) {
                        newX = (remainingWidth - newX) / 4;
                        newX = remainingWidth - newX;
                    }

                    //noinspection SuspiciousNameCombination
                    draggableView.setX(newX);
                }

                if (allowY) {
                    // The thumb moves vertically by the finger's travel from centreY, clamped to
                    // top..bottom.
                    int newY = centreY + touchY - startY;
                    newY = newY > bottom ? bottom : newY;

                    if (newY < top)
                        newY = top;

                    draggableView.setY(newY);
                }
                onMove();

                // Set only after a real move, so a first tap with no move triggers no rollback on
                // release. It stays set, so a later tap rolls back and reports onSwipeStopped.
                rollback = true;
            } else if (started && event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (animatorX != null && animatorX.isRunning()) {
                    animatorX.cancel();
                }

                if (animatorY != null && animatorY.isRunning()) {
                    animatorY.cancel();
                }

                if (dragRight) {
                    // The decision uses the finger position clamped to the track, not the thumb's
                    // x.
                    int newX = touchX > remainingWidth ? remainingWidth : touchX;
                    newX = newX > 0 ? newX : 0;

                    if (disabled) {
                        newX /= 4;
                    }

                    // With remainingWidth 240, a 60 px thumb and a 24 px margin, releasing past
                    // 156 completes; while disabled no release completes.
                    if (!disabled && newX > remainingWidth - (draggableViewWidth + grabWidth)) {
                        completeAnimation();
                    } else {
                        if (rollback) {
                            rollback();
                        }
                    }
                } else {
                    int newX = touchX > remainingWidth ? remainingWidth : touchX;
                    newX = newX > 0 ? newX : 0;

                    if (disabled) {
                        newX = (remainingWidth - newX) / 4;
                        newX = remainingWidth - newX;
                    }

                    // With a 60 px thumb and a 24 px margin, releasing below 36 completes.
                    if (!disabled && newX < draggableViewWidth - grabWidth) {
                        completeAnimation();
                    } else {
                        if (rollback) {
                            rollback();
                        }
                    }
                }
            }
        }

        // Every event is consumed, including ones ignored while halted.
        return true;
    }

    /**
     * Unlocks and animates the thumb back to its starting end over 300 ms, then reports
     * onSwipeStopped.
     */
    private void rollback() {
        lock = false;
        started = false;

        if (animatorX != null && animatorX.isRunning()) {
            animatorX.cancel();
        }

        if (animatorY != null && animatorY.isRunning()) {
            animatorY.cancel();
        }

        if (dragRight) {
            Log.d("Gesture", String.format("rollBack from: %f to: %d", draggableView.getX(), LEFT));
            animatorX = ObjectAnimator.ofFloat(draggableView, "x", leftInset + LEFT);
            animatorY = ObjectAnimator.ofFloat(draggableView, "y", this.centreY);
        } else {
            Log.d("Gesture", String.format("rollBack from: %f to: %d", draggableView.getX(), remainingWidth));
            animatorX = ObjectAnimator.ofFloat(draggableView, "x", remainingWidth - rightInset);
            animatorY = ObjectAnimator.ofFloat(draggableView, "y", this.centreY);
        }

        animatorX.setDuration(300);
        animatorY.setDuration(300);

        // Progress is reported on each animation frame, so listeners see it fall back toward 0.
        animatorX.addUpdateListener(valueAnimator -> onMove());

        animatorX.start();
        animatorY.start();

        animatorX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                for (SwipeToAcceptListener onSwipe: onSwipedListener) {
                    onSwipe.onSwipeStopped((BaseActivity) activity);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }

    /**
     * True while a completion has run or setLock(true) was called and no rollback has cleared it.
     */
    public boolean getLock() {
        return this.lock;
    }

    /**
     * Locking cancels any drag and snaps the thumb to its far end in 100 ms without reporting
     * onLayoutSwiped; unlocking only clears the flag and leaves the thumb where it is.
     */
    public void setLock(boolean lock) {
        this.lock = lock;
        if (lock) {
            started = false;

            if (animatorX != null && animatorX.isRunning()) {
                animatorX.cancel();
            }

            if (animatorY != null && animatorY.isRunning()) {
                animatorY.cancel();
            }

            if (dragRight) {
                Log.d("Gesture", String.format("Lock from: %f to: %d", draggableView.getX(), remainingWidth));
                animatorX = ObjectAnimator.ofFloat(draggableView, "x", remainingWidth - rightInset);
                animatorY = ObjectAnimator.ofFloat(draggableView, "y", this.centreY);
            } else {
                Log.d("Gesture", String.format("Lock from: %f to: %d", draggableView.getX(), LEFT));
                animatorX = ObjectAnimator.ofFloat(draggableView, "x", leftInset + LEFT);
                animatorY = ObjectAnimator.ofFloat(draggableView, "y", this.centreY);
            }

            animatorX.setDuration(100);
            animatorY.setDuration(100);

            // Progress rises to 1 as the thumb moves to the far end.
            animatorX.addUpdateListener(valueAnimator -> onMove());

            animatorX.start();
            animatorY.start();
        }
    }

    /**
     * Clears halt and rolls back, which also unlocks and reports onSwipeStopped once the animation
     * ends.
     */
    public void reset() {
        this.halt = false;
        this.rollback();
    }

    /**
     * Adds to the listener list rather than replacing it; a listener added twice is notified
     * twice.
     */
    public void setOnSwipedListener(SwipeToAcceptListener onSwipedListener) {
        this.onSwipedListener.add(onSwipedListener);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private void completeAnimation() {
        // Default speed is twice remainingWidth per second, 480 px/s for remainingWidth 240.
        completeAnimation(remainingWidth / 0.5f);
    }

    /**
     * Animates to the far end at a speed derived from velocity, then reports onLayoutSwiped.
     */
    private void completeAnimation(float velocity) {
        if (!lock) {
            // Locking first makes repeat calls, such as from a fling and a release, do nothing and
            // blocks new drags.
            lock = true;

            float distanceY = Math.abs(centreY - draggableView.getY());
            // Horizontal distance is measured to remainingWidth or 0, not to the inset positions.
            float distanceX = dragRight ? remainingWidth - draggableView.getX() : draggableView.getX();
            float distanceMax = Math.max(distanceX, distanceY);

            if (animatorX != null && animatorX.isRunning()) {
                animatorX.cancel();
            }

            if (animatorY != null && animatorY.isRunning()) {
                animatorY.cancel();
            }

            // The larger of the two distances sets the time; at 480 px/s a 60 px gap gives 60 /
            // 360 * 1000 = 166 ms.
            long duration = (long) ((distanceMax / (velocity * 0.75)) * 1000);

            // A thumb already at the target gives 0, which is replaced by 100 ms.
            if (duration <= 0)
                duration = 100;

            if (dragRight) {
                Log.d("Gesture", String.format("Complete from: %f to: %d at: %f", draggableView.getX(), remainingWidth, velocity));
                animatorX = ObjectAnimator.ofFloat(draggableView, "x", remainingWidth - rightInset);
                animatorY = ObjectAnimator.ofFloat(draggableView, "y", this.centreY);
            } else {
                Log.d("Gesture", String.format("Complete from: %f to: %d at: %f", draggableView.getX(), LEFT, velocity));
                animatorX = ObjectAnimator.ofFloat(draggableView, "x", leftInset + LEFT);
                animatorY = ObjectAnimator.ofFloat(draggableView, "y", this.centreY);
            }

            animatorX.setDuration(duration);
            animatorX.addUpdateListener(valueAnimator -> onMove());
            animatorY.setDuration(duration);

            animatorX.start();
            animatorY.start();

            animatorX.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    for (SwipeToAcceptListener onSwipe: onSwipedListener) {
                        onSwipe.onLayoutSwiped((BaseActivity) activity);
                    }

                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    public boolean getDisabled() {
        return disabled;
    }

    /**
     * Disabling rolls back at once, which also clears lock; enabling only clears the flag.
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;

        if (disabled) {
            started = false;
            rollback();
        }
    }

    /**
     * Collects settings for SwipeGestureManager; unset fields default to 0 or false, except
     * dragRight.
     */
    public static class Builder {
        private boolean lock;
        private int height;
        private int width;
        private int leftInset;
        private int rightInset;
        /**
         * A swipe goes rightward unless setDragRight(false) is called.
         */
        private boolean dragRight = true;
        private boolean disabled;
        private final View thumb;
        private final Context activity;
        private boolean allowY;

        public Builder(Context activity, View thumb) {
            this.activity = activity;
            this.thumb = thumb;
        }

        /**
         * Lets the thumb also follow the finger vertically within the track height.
         */
        public void allowY(boolean allowY) {
            this.allowY = allowY;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setLeftInset(int leftInset) {
            this.leftInset = leftInset;
        }

        public void setRightInset(int rightInset) {
            this.rightInset = rightInset;
        }

        /**
         * Run after the thumb has a size, since the constructor reads it and starts the settle
         * animation immediately.
         */
        public SwipeGestureManager create() {
            return new SwipeGestureManager(activity, width, height, leftInset, rightInset, lock, dragRight, disabled, allowY, thumb);
        }

        /**
         * The starting end depends on this as well as dragRight.
         */
        public void setLock(boolean lock) {
            this.lock = lock;
        }

        public void setDragRight(boolean dragRight) {
            this.dragRight = dragRight;
        }

        public void setDisabled(boolean disabled) {
            this.disabled = disabled;
        }
    }

    /**
     * Completes the swipe on a fling in the swipe direction when the thumb is far enough along.
     */
    class FlingGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

            if (dragRight) {
                // Progress here ignores the insets, unlike onMove.
                float progressPercent =  draggableView.getX() / remainingWidth;

                // The further along the thumb is, the lower the speed needed; with remainingWidth
                // 240 and the thumb at 120, progress 0.5 needs 2400 px/s.
                float minVeloForPercent = remainingWidth / (0.2f * progressPercent);

                // Below 30% progress no fling completes, whatever its speed.
                if (progressPercent > 0.3 && velocityX >= minVeloForPercent) {
                    completeAnimation(velocityX);

                    return true;
                }
            } else {
                // Leftward progress runs from 0 at the right end to 1 at x = 0.
                float progressPercent = 1 - (draggableView.getX() / (remainingWidth));

                float minVeloForPercent = remainingWidth / (0.2f * progressPercent);
                // Leftward flings have negative velocityX, so it is negated before the comparison
                // and before setting the animation speed.
                if (progressPercent > 0.3 && -velocityX >= minVeloForPercent) {
                    completeAnimation(-velocityX);

                    return true;
                }
            }

            // Returning false lets onTouch handle the event as a normal move or release.
            return false;
        }
    }

    /**
     * Does not cancel running animations; reset clears it and rolls the thumb back.
     */
    public void setHalt(boolean halt) {
        this.halt = halt;
    }
}
