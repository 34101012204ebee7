/*
 * Draws a circular countdown: an optional filled background disc, a thin full outline ring, and a
 * thicker round-capped progress arc that grows clockwise from the top. start builds a linear
 * ValueAnimator whose update listener calls drawProgress, which stores sweepAngle and invalidates
 * so onDraw repaints the arc. onSizeChanged recomputes both drawing rectangles through
 * updateBounds, so the view must be sized before the drawing is correct. When the animation
 * finishes, doOnEndCallback runs, and toggleTimer pauses or resumes the running animation.
 */
package com.ralvirex.driverapp.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.util.UtilMethods

class CountdownTimer @JvmOverloads constructor(
    context: Context,
    val attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Both rectangles stay empty until updateBounds runs from onSizeChanged, and each is replaced
     * with a new RectF rather than changed in place.
     */
    private var outlineCircleBounds = RectF()
    private var progressBounds = RectF()

    private val progressStrokeWidth = UtilMethods.getDPToPixels(5)
    /**
     * The outline ring is one third as thick as the progress arc, and both widths are fixed when
     * the view is built.
     */
    private val outlineCircleStrokeWidth = progressStrokeWidth / 3

    /**
     * Written only by drawProgress and read by onDraw; a value of 0 draws no progress arc.
     */
    private var sweepAngle = 0f

    /**
     * These two fields hold color resource ids, which ContextCompat resolves on every draw.
     */
    @ColorRes
    var circleColor: Int = R.color.white_40

    @ColorRes
    var circleColorProgress: Int = R.color.white

    /**
     * Unlike the two fields above, this holds a ready color value rather than a resource id; while
     * it is null, no background disc is drawn.
     */
    var backgroundColor: Int? = null

    var doOnEndCallback: (() -> Unit)? = null

    private val port = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
    private val outlineCirclePaint = Paint()
    private var backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val progressArcPaint = Paint()

    private val backgroundPath = Path()

    private var timerAnimation: ValueAnimator? = null

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        backgroundColor?.let {
            backgroundPaint.apply {
                color = it
                style = Paint.Style.FILL_AND_STROKE
            }
            backgroundPath.reset()
            // The disc's center and radius come from the outline rectangle's right and bottom
            // edges, so it stays blank until updateBounds has run.
            backgroundPath.addCircle(
                outlineCircleBounds.right / 2,
                outlineCircleBounds.bottom / 2,
                outlineCircleBounds.right / 2,
                Path.Direction.CW
            )
            canvas.drawPath(backgroundPath, backgroundPaint)
        }

        outlineCirclePaint.apply {
            style = Paint.Style.STROKE
            isAntiAlias = true
            color = ContextCompat.getColor(context, circleColor)
            xfermode = port
            strokeWidth = outlineCircleStrokeWidth
        }

        progressArcPaint.apply {
            style = Paint.Style.STROKE
            isAntiAlias = true
            color = ContextCompat.getColor(context, circleColorProgress)
            strokeCap = Paint.Cap.ROUND
            strokeWidth = progressStrokeWidth
        }

        with(outlineCircleBounds) {
            canvas.drawArc(left, top, right, bottom, 0f, 360f, false, outlineCirclePaint)
        }

        // An angle of 270 is the top of the circle in Android's canvas angles, and a positive
        // sweep runs clockwise from there; a sweep of 360 or more is drawn as a full ring.
        canvas.drawArc(progressBounds, 270f, sweepAngle, false, progressArcPaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateBounds()
    }

    override fun onDetachedFromWindow() {
        // Listeners are removed before cancel because cancelling also sends onAnimationEnd, which
        // would otherwise run doOnEndCallback after the view has left the window.
        timerAnimation?.removeAllListeners()
        timerAnimation?.removeAllUpdateListeners()
        timerAnimation?.cancel()
        super.onDetachedFromWindow()
    }

    fun start(countdownDuration: Long) {
        // The value runs to 1.1, so the ring is full once progress reaches 1.0, at about 91% of
        // the duration, and the end callback fires only at the full duration. For 11000 ms, the
        // ring closes at 10000 ms and the callback runs at 11000 ms.
        timerAnimation = ValueAnimator.ofFloat(0f, 1.1f).apply {
            duration = countdownDuration
            interpolator = LinearInterpolator()
            addUpdateListener {
                drawProgress(it.animatedValue as Float)
            }

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(p0: Animator) {}

                override fun onAnimationEnd(p0: Animator) {
                    doOnEndCallback?.invoke()
                }

                override fun onAnimationCancel(p0: Animator) {}

                override fun onAnimationStart(p0: Animator) {}

            })

            start()
        }
    }

    /**
     * This does nothing until start has created timerAnimation.
     */
    fun toggleTimer(run: Boolean) {
        if (run) {
            timerAnimation?.resume()
        } else {
            timerAnimation?.pause()
        }
    }

    private fun updateBounds() {
        // Each rectangle is inset by half its stroke width so the stroke, which is centered on the
        // oval edge, stays inside the view. For a 100 px view with a 10 px stroke, the bounds run
        // from 5 to 95.
        val outlineCircleInset = 0f + (outlineCircleStrokeWidth / 2)
        outlineCircleBounds = RectF(
            outlineCircleInset, outlineCircleInset,
            width.toFloat() - outlineCircleStrokeWidth / 2, height.toFloat() - outlineCircleStrokeWidth / 2
        )

        val progressInset = 0f + (progressStrokeWidth / 2)
        progressBounds = RectF(
            progressInset, progressInset,
            width.toFloat() - progressStrokeWidth / 2, height.toFloat() - progressStrokeWidth / 2
        )
    }

    private fun drawProgress(progressValue: Float) {
        // For example, a progress of 0.25 gives a 90 degree arc.
        sweepAngle = 360 * progressValue
        invalidate()
    }
}
