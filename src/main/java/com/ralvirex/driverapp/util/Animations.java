/*
 * Static helpers hide or show the soft keyboard and run fade or slide animations on a view. Each
 * animation helper sets a start delay and a duration, and the slide helpers pair an alpha change
 * with a TranslateAnimation in one AnimationSet under a decelerate interpolator. At the start, the
 * helpers make the view visible, except for a fade-out. At the end they either hide the view or
 * clear its animation, then run the optional doAfter callback.
 */
package com.ralvirex.driverapp.util;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;

/**
 * Class to handle animations
 */
public class Animations {

    /**
     * Hide the soft keyboard.
     */
    public static void hideSoftKeyboard(View view) {
        // Looks up the input method service through the view's context and hides the keyboard for
        // the window the view belongs to, with no extra flags.
        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Show the soft keyboard.
     */
    public static void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    /**
     * Fade a view in or out.
     */
    public static AlphaAnimation fade(final View view, final boolean fadeIn, final Runnable doAfter, long delay, long duration) {
        // Delegates with a repeat count of 0, so the fade plays once.
        return fade(view, fadeIn, doAfter, delay, duration, 0);
    }

    /**
     * Fade a view in or out.
     */
    public static AlphaAnimation fade(final View view, final boolean fadeIn, final Runnable doAfter, long delay, long duration, int repeat) {

        // Repeat counts the plays after the first, so repeat 2 runs three times, and the end
        // handling below runs after the last play.
        Animation animation = fadeIn ? new AlphaAnimation(0.0f, 1.0f) : new AlphaAnimation(1.0f, 0.0f);
        animation.setStartOffset(delay);
        animation.setDuration(duration);
        animation.setRepeatCount(repeat);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Only a fade-in changes visibility at the start; a fade-out leaves it alone until
                // it ends.
                if (fadeIn) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A fade-out ends with INVISIBLE, which keeps the view's layout space, unlike the
                // GONE used by the exit helpers.
                if (!fadeIn) {
                    view.setVisibility(View.INVISIBLE);
                }
                if (doAfter != null) {
                    doAfter.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
        // The cast holds because both branches create an AlphaAnimation, and returning it lets a
        // caller keep a handle on the running fade.
        return (AlphaAnimation) animation;
    }

    /**
     * Fade a view in.
     */
    public static void fadeIn(final View view, int delay, int duration, final Runnable doAfter) {

        // Passing true makes both children share the set's decelerate interpolator.
        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(new AlphaAnimation(0.0f, 1.0f));
        // All from and to deltas are zero, so this set changes only opacity.
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, 0.0f);
        animSet.addAnimation(animation);
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.setDuration(duration);
        animSet.setStartOffset(delay);
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the animation once it ends drops its transformation and leaves the view
                // visible in place.
                view.clearAnimation();
                if (doAfter != null) {
                    doAfter.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animSet);
    }

    /**
     * Fade and animate a view vertically from its current position by "y".
     */
    public static void exit(final View view, int delay, int duration, float y, final Runnable doAfter) {

        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(new AlphaAnimation(1.0f, 0.0f));
        // A negative y delta moves the view up: with y 100 it slides from its position to 100
        // pixels above while fading out.
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, 0.0f - y);
        animSet.addAnimation(animation);
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.setDuration(duration);
        animSet.setStartOffset(delay);
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE removes the view from layout only after the slide has finished.
                view.setVisibility(View.GONE);
                if (doAfter != null) {
                    doAfter.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animSet);
    }

    /**
     * Fade and animate a view vertically to its current position by "y".
     */
    public static void enter(final View view, int delay, int duration, float y, final Runnable doAfter) {

        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(new AlphaAnimation(0.0f, 1.0f));
        // Starts y pixels below its place (above it when y is negative) and settles at its layout
        // position.
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, y, 0.0f);
        animSet.addAnimation(animation);
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.setDuration(duration);
        animSet.setStartOffset(delay);
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                if (doAfter != null) {
                    doAfter.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animSet);
    }

    /**
     * Fade and an animate a view horizontally (left) from its current position by "x".
     */
    public static void exitHorizontal(final View view, int delay, int duration, float x, final Runnable doAfter) {

        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(new AlphaAnimation(1.0f, 0.0f));
        // Moves left by x pixels; a negative x moves it right instead.
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f - x, 0.0f, 0.0f);
        animSet.addAnimation(animation);
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.setDuration(duration);
        animSet.setStartOffset(delay);
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                if (doAfter != null) {
                    doAfter.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animSet);
    }

    /**
     * Fade and an animate a view horizontally (from left) to its current position by "x".
     */
    public static void enterHorizontal(final View view, int delay, int duration, float x, final Runnable doAfter) {

        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(new AlphaAnimation(0.0f, 1.0f));
        // The from-x delta is +x, so with x 80 the view starts 80 pixels to the right of its
        // place, while a negative x starts it on the left.
        TranslateAnimation animation = new TranslateAnimation(x, 0.0f, 0.0f, 0.0f);
        animSet.addAnimation(animation);
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.setDuration(duration);
        animSet.setStartOffset(delay);
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                if (doAfter != null) {
                    doAfter.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animSet);
    }

}
