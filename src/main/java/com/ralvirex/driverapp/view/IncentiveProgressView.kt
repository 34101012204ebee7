/*
 * Draws a circular progress indicator: a filled background circle with a drop shadow, a full
 * outline ring, and a gradient arc that grows clockwise from the top. setColour supplies the
 * gradient and background colour. Until it is called, onDraw draws nothing. The overridden
 * invalidate rebuilds all three paints on every redraw request. setProgress animates a percentage
 * from 0 over 600 ms, and each frame becomes a sweep angle and a redraw. onSizeChanged recomputes
 * the bounds so that the strokes stay inside the view.
 */
package com.ralvirex.driverapp.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

import androidx.core.content.ContextCompat

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.util.UtilMethods

class IncentiveProgressView @JvmOverloads constructor(context: Context, val attrs: AttributeSet?, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    private var outlineCircleBounds = RectF()
    private var progressBounds = RectF()
    private val progressStrokeWidth = UtilMethods.getDPToPixels(4)
    private val outlineCircleStrokeWidth = UtilMethods.getDPToPixels(4)
    private var sweepAngle = 0.0f
    private var circleColor: Int = R.color.gray
    private var shaderGradient: Shader? = null
    private var background: Int? = null
    private val port =
        PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)

    private val outlineCirclePaint: Paint = Paint()
    private var backgroundPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val progressArcPaint = Paint()
    private val backgroundPath = Path()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // background is set only by setColour, so nothing is drawn before that call.
        if (background == null) return

        backgroundPath.reset()
        // The centre and radius come from the outline bounds' right and bottom edges. With a width
        // of 100 and a 4 px stroke, right is 98, giving a centre at 49 and a radius of 49.
        backgroundPath.addCircle(
            outlineCircleBounds.right / 2,
            outlineCircleBounds.bottom / 2,
            outlineCircleBounds.right / 2,
            Path.Direction.CW,
        )
        canvas.drawPath(backgroundPath, backgroundPaint)
        canvas.drawArc(
            outlineCircleBounds.left,
            outlineCircleBounds.top,
            outlineCircleBounds.right,
            outlineCircleBounds.bottom,
            0.0f,
            360f,
            false,
            outlineCirclePaint,
        )
        // 270 degrees is the top of the circle, and a positive sweep runs clockwise from there.
        canvas.drawArc(progressBounds, 270f, sweepAngle, false, progressArcPaint)
    }

    /**
     * Paint setup lives here rather than in onDraw, so every invalidate call, including those from
     * setColour, updateBounds and drawProgress, reapplies colour, shader and stroke.
     */
    override fun invalidate() {
        super.invalidate()
        if (background == null) return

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
            shader = shaderGradient
            strokeCap = Paint.Cap.ROUND
            strokeWidth = progressStrokeWidth
        }

        backgroundPaint.style = Paint.Style.FILL_AND_STROKE
        // The null return above makes this assertion hold.
        backgroundPaint.color = background!!
        // No shadow behind a transparent circle
        if (background == null || background != Color.TRANSPARENT) {
            // This adds an 18 px blur shadow shifted 16 px downward.
            backgroundPaint.setShadowLayer(18.0f, 0f, 16f, ContextCompat.getColor(context, R.color.incentive_shadow_colour))
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateBounds()
    }

    fun setColour(startBackgroundColor: Int = Color.parseColor("#CB39E6"), endBackgroundColor: Int = Color.parseColor("#652EE6"), circleBackground: Int = Color.WHITE) {
        // The gradient runs from (180, 0) to (0, height). height is read at call time, so the
        // gradient matches the size the view has then.
        shaderGradient = LinearGradient(180.0f, 0f, 0.0f, height.toFloat(), startBackgroundColor, endBackgroundColor, Shader.TileMode.CLAMP)
        this.background = circleBackground
        invalidate()
    }

    fun setProgress(currentProgress: Int, total: Int) {
        // The target is a percentage plus 0.1. For example, 3 of 4 gives 75.1, and a total of 0
        // gives 0.1, which is a 0.36 degree sweep.
        val animator = ValueAnimator.ofFloat(0.0f, (if (total == 0) 0.0f else currentProgress.toFloat() / total) * 100 + 0.1f)
        animator.run {
            duration = 600
            interpolator = LinearInterpolator()
            addUpdateListener {
                drawProgress(it.animatedValue as Float)
            }
            start()
        }
    }

    private fun updateBounds() {
        // Each rectangle is inset by half its stroke width, so the stroke's outer edge meets the
        // view's edge.
        outlineCircleBounds = RectF(outlineCircleStrokeWidth / 2, outlineCircleStrokeWidth / 2, width - outlineCircleStrokeWidth / 2, height - outlineCircleStrokeWidth / 2)
        progressBounds = RectF(progressStrokeWidth / 2, progressStrokeWidth / 2, width - progressStrokeWidth / 2, height - progressStrokeWidth / 2)
        invalidate()
    }

    private fun drawProgress(progress: Float) {
        // Percent becomes degrees, so 50 gives 180.
        sweepAngle = progress / 100.0f * 360.0f
        invalidate()
    }
}
