package com.ralvirex.driverapp.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.ralvirex.driverapp.R
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * A ring split into what was missed and what was earned, starting at the top and going
 * clockwise with the missed part first. The selected part is drawn full width, the other thinner.
 * Tapping a part of the ring selects it and tells the listener whether the missed part is now
 * selected.
 */
class CircleChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface SelectedListener {
        fun notifySelectedChanged(state: Boolean)
    }

    private var missed = 0
    private var earned = 0
    private var missedSelected = false
    private var listener: SelectedListener? = null

    private val stroke = 16 * resources.displayMetrics.density
    private val bounds = RectF()
    private val missedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(context, R.color.red)
    }
    private val earnedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(context, R.color.money_green)
    }

    fun setData(missed: Int, earned: Int) {
        this.missed = missed.coerceAtLeast(0)
        this.earned = earned.coerceAtLeast(0)
        invalidate()
    }

    fun setMissedSelected(selected: Boolean) {
        missedSelected = selected
        invalidate()
    }

    fun setOnSelectedChangedListener(listener: SelectedListener?) {
        this.listener = listener
    }

    /** Degrees of the ring the missed part takes; with no data the ring is split evenly. */
    private fun missedSweep(): Float {
        val total = missed + earned
        return if (total == 0) 180f else 360f * missed / total
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val size = minOf(w, h) - stroke
        bounds.set((w - size) / 2f, (h - size) / 2f, (w + size) / 2f, (h + size) / 2f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val sweep = missedSweep()
        missedPaint.strokeWidth = if (missedSelected) stroke else stroke / 2
        earnedPaint.strokeWidth = if (missedSelected) stroke / 2 else stroke
        canvas.drawArc(bounds, -90f, sweep, false, missedPaint)
        canvas.drawArc(bounds, -90f + sweep, 360f - sweep, false, earnedPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) return true
        if (event.actionMasked != MotionEvent.ACTION_UP) return super.onTouchEvent(event)

        val dx = event.x - width / 2f
        val dy = event.y - height / 2f
        // Only a tap on or near the ring counts, not one in its middle or outside it.
        val radius = bounds.width() / 2
        if (hypot(dx, dy) < radius - stroke * 1.5f || hypot(dx, dy) > radius + stroke * 1.5f) return true

        // Angle clockwise from the top, 0 to 360.
        val angle = (Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())) + 90 + 360) % 360
        val tappedMissed = angle < missedSweep()
        if (tappedMissed != missedSelected) {
            missedSelected = tappedMissed
            invalidate()
            listener?.notifySelectedChanged(missedSelected)
        }
        performClick()
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}
