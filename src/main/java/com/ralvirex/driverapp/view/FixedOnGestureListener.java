/*
 * Adapts GestureDetector's listener to single Kotlin functions. Each nested subclass overrides one
 * callback, forwards it to the function given at construction and returns that function's Boolean
 * as the callback's result. Every other gesture keeps the SimpleOnGestureListener behaviour, which
 * returns false.
 */
package com.ralvirex.driverapp.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public class FixedOnGestureListener extends GestureDetector.SimpleOnGestureListener {

    public static class OnFling extends FixedOnGestureListener {
        private final Function2<Float, Float, Boolean> function;

        public OnFling(Function2<Float, Float, Boolean> function) {
            this.function = function;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only the two velocities reach the function; both MotionEvents are dropped.
            return function.invoke(velocityX, velocityY);
        }
    }

    public static class OnSingleTapConfirmed extends FixedOnGestureListener {
        private final Function0<Boolean> function;

        public OnSingleTapConfirmed(Function0<Boolean> function) {
            this.function = function;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return function.invoke();
        }
    }

    public static class OnScroll extends FixedOnGestureListener {
        private final Function2<Float, Float, Boolean> function;

        public OnScroll(Function2<Float, Float, Boolean> function) {
            this.function = function;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The function receives the distance scrolled since the previous onScroll call, not
            // the total offset.
            return function.invoke(distanceX, distanceY);
        }
    }
}
