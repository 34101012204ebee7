/*
 * Builds a swipe-to-reject track by inflating a thumb, background, icon and message into this
 * RelativeLayout. After each layout pass it builds a SwipeGestureManager sized to the view, or
 * rebuilds it when the size has changed. The manager is set as this view's touch listener, with
 * dragging to the right turned off and this layout as its swipe listener. When the manager reports
 * a completed swipe, the layout either resets the thumb or passes the event to the registered
 * OnSwipeToRejectListener objects and hides the keyboard. Calls to setLock before the first layout
 * pass do nothing, because the manager does not exist yet.
 */
package com.ralvirex.driverapp.view.layout.frame

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.ralvirex.driverapp.BaseActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.view.FloatingActionThumb
import com.ralvirex.driverapp.view.layout.SwipeGestureManager
import com.ralvirex.driverapp.view.layout.listener.OnSwipeToRejectListener
import com.ralvirex.driverapp.view.layout.listener.SwipeToAcceptListener

class SwipeToRejectLayout @JvmOverloads constructor(context: Context,
                                                    val attrs: AttributeSet?,
                                                    defStyleAttr: Int = 0) :
        RelativeLayout(context, attrs, defStyleAttr), SwipeToAcceptListener {

    private var thumb: FloatingActionThumb
    private var trackBackground: View
    private var swipeIcon: ImageView
    private var swipeMessage: TextView

    private var swipeManager: SwipeGestureManager? = null
    /**
     * Because this is a HashSet, adding the same listener twice registers it only once, and the
     * order in which listeners are notified is not defined.
     */
    private val swipedListeners = HashSet<OnSwipeToRejectListener>()

    init {
        inflate(context, R.layout.swipe_to_reject_layout, this)

        thumb = findViewById(R.id.reject_thumb_image)
        trackBackground = findViewById(R.id.reject_track_background)
        swipeIcon = findViewById(R.id.reject_swipe_icon)
        swipeMessage = findViewById(R.id.reject_swipe_message)

        // The thumb is coloured once at construction, before any gesture manager exists.
        thumb.setColours(
            ContextCompat.getColor(context, R.color.red),
            ContextCompat.getColor(context, R.color.red_light)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        // The current measured size is passed on, so the manager always matches the laid-out view.
        initSwipeManager(height, width)
    }

    private fun initSwipeManager(height: Int, width: Int) {
        // A new manager is built only when none exists or the size differs. For example, if the
        // width changes from 1080 to 1920, the old manager and its drag state are replaced.
        if (swipeManager == null ||
            swipeManager!!.width != width ||
            swipeManager!!.height != height) {
            val builder = SwipeGestureManager.Builder(context, thumb)
            builder.setDisabled(false)
            builder.setHeight(height)
            builder.setWidth(width)
            builder.setDragRight(false)
            swipeManager = builder.create()
            // The new manager replaces any earlier touch listener on this view.
            setOnTouchListener(swipeManager)
            swipeManager?.setOnSwipedListener(this)
        }
    }

    override fun onLayoutSwiped(activity: BaseActivity) {
        if (swipedListeners.isEmpty()) {
            // With no listeners, the thumb is reset, so the swipe has no effect. The !! assumes
            // that a manager exists, which holds when the call comes from the registered manager.
            swipeManager!!.reset()
        } else {
            swipedListeners.forEach { it.onLayoutSwiped(this, activity) }

            //Remove the keyboard if it is visible
            hideKeyboard(activity)
        }
    }

    fun addSwipedListener(listener: OnSwipeToRejectListener) {
        swipedListeners.add(listener)
    }

    fun removeSwipedListener(listener: OnSwipeToRejectListener) {
        swipedListeners.remove(listener)
    }

    fun setMessage(@StringRes message: Int) {
        swipeMessage.setText(message)
    }

    fun setLock(lock: Boolean) {
        // Does nothing while the manager is still null. Unlocking calls reset rather than
        // setLock(false).
        swipeManager?.let {
            if (lock) {
                it.setLock(true)
            }
            else {
                it.reset()
            }
        }
    }

    override fun onSwipeStarted(activity: BaseActivity) {
    }

    override fun onSwipeStopped(activity: BaseActivity) {
    }

    override fun onSwipe(activity: BaseActivity, percent: Float) {
    }

    private fun hideKeyboard(activity: Activity) {
        var view = activity.currentFocus
        if (view == null) {
            // If no view has focus, a new view stands in so that a window token can still be
            // requested.
            view = View(activity)
        }
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
