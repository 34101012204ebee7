/*
 * Builds a countdown button by inflating countdown_timer_layout into this FrameLayout and keeping
 * references to its icon, image, timer and root children. Its public methods forward start, pause,
 * colour and end-callback settings to the CountdownTimer child, or swap the icon for an image.
 */
package com.ralvirex.driverapp.view.layout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.res.ResourcesCompat
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.view.CountdownTimer
import com.mikepenz.iconics.view.IconicsImageView

class CountdownBtnLayout @JvmOverloads constructor(context: Context,
                                                   val attrs: AttributeSet?,
                                                   defStyleAttr: Int = 0) :
        FrameLayout(context, attrs, defStyleAttr) {

    private var icon: IconicsImageView
    private var image: ImageView
    private var timer: CountdownTimer

    var root: View

    init {
        // Inflation attaches the layout to this view, so it must run before the findViewById
        // lookups below, which would otherwise fail to find the views.
        View.inflate(context, R.layout.countdown_timer_layout, this)

        icon = findViewById(R.id.countdown_icon)
        image = findViewById(R.id.countdown_image)
        timer = findViewById(R.id.countdown_timer)

        root = findViewById(R.id.root)
    }

    /**
     * With no argument, the timer starts with a duration of 10000.
     */
    fun startTimer(duration: Long = 10000) {
        timer.start(duration)
    }

    /**
     * This takes a colour resource id and resolves it against the current theme, unlike
     * setCircleColour, which takes an already resolved colour value.
     */
    fun setBackgroundColour(@ColorRes colour: Int) {
        timer.backgroundColor = ResourcesCompat.getColor(resources, colour, context.theme)
    }

    /**
     * The same colour goes to both the circle and its progress, so the two cannot be told apart.
     */
    fun setCircleColour(@ColorInt colour: Int) {
        timer.circleColor = colour
        timer.circleColorProgress = colour
    }

    fun setOnCountdownFinished(onFinished: () -> Unit) {
        timer.doOnEndCallback = onFinished
    }

    /**
     * Hides the icon and shows the image instead; nothing here switches back to the icon.
     */
    fun setImage(@DrawableRes image: Int) {
        icon.visibility = View.GONE
        this.image.visibility = View.VISIBLE
        this.image.setImageDrawable(ResourcesCompat.getDrawable(resources, image, context.theme))
    }

    fun toggleTimer(run: Boolean) {
        timer.toggleTimer(run)
    }

}
