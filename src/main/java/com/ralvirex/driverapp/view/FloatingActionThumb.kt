package com.ralvirex.driverapp.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * The thumb a driver drags along a swipe track. With colours set, it takes the warning colour
 * while a warning is on and the normal colour otherwise; disabled it is shown faded.
 */
class FloatingActionThumb @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private var normalColour: Int? = null
    private var warningColour: Int? = null
    private var warning = false

    fun setColours(normal: Int, warning: Int) {
        normalColour = normal
        warningColour = warning
        applyColour()
    }

    fun setWarning(warning: Boolean) {
        this.warning = warning
        applyColour()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1f else 0.5f
    }

    private fun applyColour() {
        val colour = (if (warning) warningColour else normalColour) ?: return
        backgroundTintList = ColorStateList.valueOf(colour)
    }
}
