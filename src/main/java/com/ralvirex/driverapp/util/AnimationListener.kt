package com.ralvirex.driverapp.util

import android.view.animation.Animation

/**
 * An [Animation.AnimationListener] with empty callbacks, so a user overrides only the ones it
 * needs.
 */
abstract class AnimationListener : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {}

    override fun onAnimationRepeat(animation: Animation) {}
}
