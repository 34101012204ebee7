package com.ralvirex.driverapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.ralvirex.driverapp.R
import kotlin.math.hypot

/**
 * Draws an arch over a map between screen points: a curve from the first point to the last,
 * bowed upwards by a third of the distance between them. Fewer than two points draw nothing.
 */
class ArchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var points: Array<Point> = emptyArray()
    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 4 * resources.displayMetrics.density
        color = ContextCompat.getColor(context, R.color.primary)
    }

    fun setPoints(points: Array<Point>) {
        this.points = points
        path.reset()
        if (points.size >= 2) {
            val start = points.first()
            val end = points.last()
            val bow = hypot((end.x - start.x).toFloat(), (end.y - start.y).toFloat()) / 3
            path.moveTo(start.x.toFloat(), start.y.toFloat())
            path.quadTo((start.x + end.x) / 2f, (start.y + end.y) / 2f - bow, end.x.toFloat(), end.y.toFloat())
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(path, paint)
    }
}
