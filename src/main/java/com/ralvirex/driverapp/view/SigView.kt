package com.ralvirex.driverapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.ralvirex.driverservice.RalvirexSignatureVertex

/**
 * A pad to sign on with a finger. Each stroke is kept as vertices: the first point of a stroke
 * with Draw false (move there), the following ones with Draw true (draw a line to there), in view
 * pixels. Listeners hear when the first ink is put down and when the pad is cleared.
 */
class SigView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface InkListener {
        fun onInkClear()
        fun onInkDraw()
    }

    private val vertices = ArrayList<RalvirexSignatureVertex>()
    private val listeners = LinkedHashSet<InkListener>()
    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 3 * resources.displayMetrics.density
        color = Color.BLACK
    }

    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }

    fun addInkListener(listener: InkListener) {
        listeners.add(listener)
    }

    fun removeInkListener(listener: InkListener) {
        listeners.remove(listener)
    }

    /** A copy of the strokes drawn so far. */
    fun getRalvirexSignatureVertices(): ArrayList<RalvirexSignatureVertex> = ArrayList(vertices)

    fun clear() {
        vertices.clear()
        path.reset()
        invalidate()
        listeners.toList().forEach { it.onInkClear() }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        val x = event.x.toInt()
        val y = event.y.toInt()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                vertices.add(RalvirexSignatureVertex(false, x, y))
                path.moveTo(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                val firstInk = vertices.none { it.Draw }
                vertices.add(RalvirexSignatureVertex(true, x, y))
                path.lineTo(event.x, event.y)
                if (firstInk) listeners.toList().forEach { it.onInkDraw() }
            }
            else -> return false
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(path, paint)
    }
}
