/*
 * Draws a vertical dotted line down the horizontal center of the view. The constructor sets up a
 * paint whose PathDashPathEffect stamps a filled circle every gap pixels along the path, and it
 * sets a software layer type for the view. onDraw trims the line's end so that the stroked length
 * is a whole number of size-plus-gap steps.
 */
package com.ralvirex.driverapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathDashPathEffect
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.ralvirex.driverapp.R

class DottedLine @JvmOverloads constructor(
    context: Context,
    val attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val mPaint: Paint
    private var size: Int = 0
    private var gap: Int = 0

    init {
        mPaint = Paint()
        mPaint.color = ContextCompat.getColor(context, R.color.lighter_blue_grey)

        size = resources.getDimensionPixelSize(R.dimen.divider_size_vert)
        gap = resources.getDimensionPixelSize(R.dimen.divider_gap_vert)

        mPaint.style = Paint.Style.FILL_AND_STROKE
        val circlePath = Path()
        // The radius is size, so each dot is 2 * size across; the path effect places one dot every
        // gap pixels, starting at offset 0.
        circlePath.addCircle(0f, 0f, size.toFloat(), Path.Direction.CW)
        mPaint.pathEffect = PathDashPathEffect(
            circlePath,
            gap.toFloat(),
            0f,
            PathDashPathEffect.Style.TRANSLATE
        )

        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    fun setColour(colour: Int) {
        mPaint.color = colour
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val paddingContentHeight = height - paddingTop
        // If height is 100, paddingTop is 0, size is 4 and gap is 10, the remainder is 100 % 14 =
        // 2, and the line runs from 10 to 98. If size and gap are both zero, this modulo throws.
        val availableSpace = paddingContentHeight % (size + gap)

        canvas.drawLine(
            width / 2f,
            gap.toFloat() + paddingTop,
            width / 2f,
            paddingContentHeight.toFloat() - availableSpace,
            mPaint
        )
    }
}
