package com.ralvirex.driverapp.view

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar

/**
 * A horizontal progress bar that can move to a new value smoothly.
 */
class AnimateHorizontalProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.progressBarStyleHorizontal
) : ProgressBar(context, attrs, defStyleAttr) {

    private var animator: ObjectAnimator? = null

    /** Moves the bar from where it is to progress over half a second. */
    fun setProgressWithAnim(progress: Int) {
        animator?.cancel()
        animator = ObjectAnimator.ofInt(this, "progress", this.progress, progress.coerceIn(0, max)).apply {
            duration = 500
            interpolator = DecelerateInterpolator()
            start()
        }
    }
}
