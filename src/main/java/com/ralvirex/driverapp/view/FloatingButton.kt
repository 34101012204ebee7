/*
 * Shows and hides the card with a 150 ms animation that scales it on both axes and fades it
 * together. Three flags track its state: settled hidden, animating out, or animating in. hide and
 * show each return early when their target state is already reached or already under way. Both
 * methods store their animation in the single hideAnimationSet field and cancel any running one
 * first. When the view has not been laid out, or is shown in the layout editor, the final state is
 * applied at once with no animation.
 */
package com.ralvirex.driverapp.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.core.view.ViewCompat
import androidx.interpolator.view.animation.FastOutLinearInInterpolator

import com.google.android.material.card.MaterialCardView

class FloatingButton
    : MaterialCardView {

    // All three flags are false when the card is fully visible. In hidden and showing, only one of
    // them is true, and each animation's end listener settles all three.
    private var isHidden = false
    private var isHiding = false
    private var isShowing = false

    // This holds the show animation as well as the hide one, so either method can cancel whichever
    // animation is running.
    private var hideAnimationSet: AnimatorSet? = null

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    fun hide() {
        // The early return happens when a hide is already running, or when the card is hidden with
        // no show in progress. A hide called during a show falls through and reverses it.
        if (isHiding || (isHidden && !isShowing)) {
            return
        }

        // Cancelling an AnimatorSet also calls its end listener, so the old listener settles the
        // flags before the new flags are written below. This order lets the flags set here take
        // effect.
        hideAnimationSet?.run {
            if (isRunning) {
                cancel()
            }
        }

        if (shouldAnimateVisibilityChange()) {
            isHiding = true
            isShowing = false
            // Each animation starts from its full start value rather than from the current value.
            // A hide that interrupts a show therefore jumps to full size before it shrinks.
            val scaleXAnimator = ObjectAnimator.ofFloat(this, SCALE_X, 1f, 0f)
            val scaleYAnimator = ObjectAnimator.ofFloat(this, SCALE_Y, 1f, 0f)
            val alphaAnimator = ObjectAnimator.ofFloat(this, ALPHA, 1f, 0f)
            val animatorSet = AnimatorSet().also {
                hideAnimationSet = it
            }

            animatorSet.apply {
                duration = 150L
                interpolator = FastOutLinearInInterpolator()
                playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator)

                addListener(object : AnimatorListenerAdapter() {
                    // The view is set to GONE only after the shrink has finished, so the whole
                    // animation stays visible.
                    override fun onAnimationEnd(animation: Animator) {
                        isHiding = false
                        isShowing = false
                        isHidden = true
                        this@FloatingButton.apply {
                            alpha = 0f
                            scaleX = 0f
                            scaleY = 0f
                            visibility = View.GONE
                        }
                    }
                })
            }

            hideAnimationSet?.start()
        } else {
            isHiding = false
            isShowing = false
            isHidden = true
            alpha = 0f
            scaleX = 0f
            scaleY = 0f
            visibility = View.GONE
        }
    }

    private fun shouldAnimateVisibilityChange(): Boolean {
        return ViewCompat.isLaidOut(this) && !isInEditMode
    }

    fun show() {
        // The early return happens when a show is already running, or when the card is settled
        // visible. Because && binds tighter than ||, the second part reads as (!isHidden &&
        // !isHiding).
        if (isShowing || !isHidden && !isHiding) {
            return
        }

        // When a running hide is cancelled, its end listener leaves the view GONE at scale 0. The
        // show below then grows the view from exactly that state.
        hideAnimationSet?.run {
            if (isRunning) {
                cancel()
            }
        }

        if (shouldAnimateVisibilityChange()) {
            isShowing = true
            isHiding = false
            val scaleXAnimator = ObjectAnimator.ofFloat(this, SCALE_X, 0f, 1f)
            val scaleYAnimator = ObjectAnimator.ofFloat(this, SCALE_Y, 0f, 1f)
            val alphaAnimator = ObjectAnimator.ofFloat(this, ALPHA, 0f, 1f)
            val animatorSet = AnimatorSet().also {
                hideAnimationSet = it
            }

            animatorSet.apply {
                duration = 150L
                interpolator = FastOutLinearInInterpolator()
                playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator)
                addListener(object : AnimatorListenerAdapter() {
                    // A hide leaves the view GONE, so the view has to be made VISIBLE when the
                    // animation starts, or the grow animation would not be drawn.
                    override fun onAnimationStart(animation: Animator) {
                        super.onAnimationStart(animation)
                        this@FloatingButton.visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        isHiding = false
                        isShowing = false
                        isHidden = false
                        this@FloatingButton.apply {
                            alpha = 1f
                            scaleX = 1f
                            scaleY = 1f
                        }
                    }
                })
            }

            hideAnimationSet?.start()
        } else {
            isHiding = false
            isShowing = false
            isHidden = false
            alpha = 1f
            scaleX = 1f
            scaleY = 1f
            this@FloatingButton.visibility = View.VISIBLE
        }
    }
}
