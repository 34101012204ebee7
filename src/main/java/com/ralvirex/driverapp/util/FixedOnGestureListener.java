/*
 * Adapts Android's gesture callbacks to Kotlin functions: each nested subclass overrides one
 * SimpleOnGestureListener callback and returns whatever its function returns, so the function
 * decides whether the gesture is consumed. The MotionEvent arguments are dropped; only the two
 * velocities, the two scroll distances, or nothing reach the function. Every other gesture keeps
 * the SimpleOnGestureListener default.
 */
package com.ralvirex.driverapp.util;

import android.view.GestureDetector;
import android.view.MotionEvent;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Base class for gesture listeners that forward a single gesture callback to a function.
 */
public class FixedOnGestureListener extends GestureDetector.SimpleOnGestureListener {

    public static class OnFling extends FixedOnGestureListener {

        private final Function2<Float, Float, Boolean> function;

        public OnFling(final Function2<Float, Float, Boolean> function) {
            this.function = function;
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            // Gets the X and Y fling speeds, in that order. A true result tells the
            // GestureDetector the fling was handled.
            return function.invoke(velocityX, velocityY);
        }
    }

    public static class OnScroll extends FixedOnGestureListener {

        private final Function2<Float, Float, Boolean> function;

        public OnScroll(final Function2<Float, Float, Boolean> function) {
            this.function = function;
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
            // Gets the distances scrolled since the last scroll event, X before Y, not the total
            // from the first touch.
            return function.invoke(distanceX, distanceY);
        }
    }

    public static class OnSingleTapConfirmed extends FixedOnGestureListener {

        private final Function0<Boolean> function;

        public OnSingleTapConfirmed(final Function0<Boolean> function) {
            this.function = function;
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            return function.invoke();
        }
    }
}
