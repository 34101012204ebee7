/*
 * Draws a busy spinner of two opposite arcs. start() and stop() set a flag and show or hide the
 * view, and onDraw turns the arcs 10 degrees each frame, asking for the next frame only while the
 * flag is set.
 */
package com.ralvirex.driverapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.ralvirex.driverapp.R

/**
 * A busy indicator: two arcs turning around a circle. start() shows it and sets it turning,
 * stop() hides it; isStart() tells whether it is running.
 */
class RotateLoading @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 4 * resources.displayMetrics.density
        color = ContextCompat.getColor(context, R.color.white)
    }
    private val bounds = RectF()
    private var angle = 10f
    private var started = false

    fun start() {
        started = true
        visibility = VISIBLE
        invalidate()
    }

    fun stop() {
        started = false
        visibility = GONE
        invalidate()
    }

    fun isStart(): Boolean = started

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val inset = paint.strokeWidth
        // Inset by the full stroke width so the stroke, centred on the oval's edge, is never cut
        // off by the view's sides.
        bounds.set(inset, inset, w - inset, h - inset)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Returning here also ends the frame loop, since only a running draw posts the next frame.
        if (!started) return

        canvas.drawArc(bounds, angle, 120f, false, paint)
        // Starting 180 degrees on, the two 120-degree arcs face each other with 60-degree gaps.
        canvas.drawArc(bounds, angle + 180f, 120f, false, paint)
        // Wraps the angle, so 350 becomes 0, not 360.
        angle = (angle + 10f) % 360f
        postInvalidateOnAnimation()
    }
}
