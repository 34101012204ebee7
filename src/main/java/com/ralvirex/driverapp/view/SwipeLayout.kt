/*
 * A FrameLayout that lets the user drag one card child sideways with a ViewDragHelper to reveal a
 * background on either side, and reports which side ended up fully open. Touches inside the card's
 * vertical span go to both a gesture detector and the drag helper; the detector's scroll callback
 * asks ancestors not to intercept, so a scrolling parent doesn't take over the drag. While the
 * card moves, position callbacks scale the side icons and tick the vibrator at the trigger
 * distance. On release the card settles open or back to zero, and when motion stops at a fully
 * open position the actions listener gets LEFT or RIGHT. onFinishInflate must run before any
 * touch, drag or wobble call, since it resolves every lateinit view and the helper.
 */
package com.ralvirex.driverapp.view

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.ViewCompat
import androidx.customview.widget.ViewDragHelper
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.util.AnimationListener
import com.ralvirex.driverapp.util.FixedOnGestureListener.OnScroll
import com.ralvirex.driverapp.util.UtilMethods
import kotlin.math.max
import kotlin.math.min

class SwipeLayout @JvmOverloads constructor(context: Context, val attrs: AttributeSet?, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private lateinit var leftIcon: View
    private lateinit var rightIcon: View
    private lateinit var dragHelper: ViewDragHelper
    private var disallowIntercept = false
    private lateinit var gestureDetector: GestureDetectorCompat

    /**
     * Full width of this layout, set in onSizeChanged and returned as the horizontal drag range;
     * it stays zero until the first size change.
     */
    private var horizontalWidth: Int = 0
    /**
     * Last ViewDragHelper state seen; the initial 0 matches STATE_IDLE.
     */
    private var currentDraggingState = 0
    private lateinit var draggedView: View

    private lateinit var leftView: View
    private lateinit var rightView: View
    /**
     * Card left from the latest position callback; threshold crossings, isClosed and the open
     * checks all read it, and it starts at CLOSE_POSITION.
     */
    private var draggingViewLeft: Int = 0
    private var isEnabledSwipe = true

    private var isLeftEnabled = true
    private var isRightEnabled = true

    /**
     * Any scroll the detector sees asks ancestors not to intercept this gesture; the callback
     * itself returns false.
     */
    private val gestureDetectorCallBack = OnScroll { _, _ ->
        parent?.requestDisallowInterceptTouchEvent(true)
        false
    }

    private val dragHelperCallback = object: ViewDragHelper.Callback() {

        override fun getViewHorizontalDragRange(child: View): Int {
            return horizontalWidth
        }

        override fun onViewDragStateChanged(state: Int) {
            // Repeated reports of the same state are ignored.
            if (state == currentDraggingState) {
                return
            }
            // Checked before currentDraggingState is overwritten, because isIdleAfterMoving
            // compares against the previous state.
            if (isIdleAfterMoving(state)) {
                updateState()
            }
            currentDraggingState = state
        }

        // Vibrates on each crossing of ±triggerDistance by comparing the new left with the
        // previous one, e.g. with triggerDistance 200, 190→210 grows the left icon and ticks,
        // 210→220 does nothing more, and 210→195 shrinks it and ticks again; a left exactly equal
        // to the threshold matches neither branch.
        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            if (left > triggerDistance && isLeftEnabled) {
                leftIcon.scaleX = 1.5f
                leftIcon.scaleY = 1.5f
                if (draggingViewLeft <= triggerDistance) {
                    vibrate()
                }
            } else if (left < triggerDistance && isLeftEnabled) {
                leftIcon.scaleX = 1f
                leftIcon.scaleY = 1f
                if (draggingViewLeft >= triggerDistance) {
                    vibrate()
                }
            }
            if (left > -triggerDistance && isRightEnabled) {
                rightIcon.scaleX = 1f
                rightIcon.scaleY = 1f
                if (draggingViewLeft <= -triggerDistance) {
                    vibrate()
                }
            } else if (left < -triggerDistance && isRightEnabled) {
                rightIcon.scaleX = 1.5f
                rightIcon.scaleY = 1.5f
                if (draggingViewLeft >= -triggerDistance) {
                    vibrate()
                }
            }
            // Stored last, since every comparison above needs the previous position.
            draggingViewLeft = left
        }

        // Only ticks while a finger drags, so a settle animation crossing the threshold stays
        // silent.
        private fun vibrate() {
            if (currentDraggingState == ViewDragHelper.STATE_DRAGGING) {
                val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                // Pre 26 call on a deprecated method
                v?.let {
                    // API 29+ uses the predefined tick, API 26+ a 50 ms one-shot at default
                    // amplitude, and older versions the millisecond overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        v.vibrate(
                            VibrationEffect.createPredefined(
                                VibrationEffect.EFFECT_TICK)
                        )
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        v.vibrate(50)
                    }
                }
            }
        }

        // Only the view whose id equals the card's id can be captured.
        override fun tryCaptureView(child: View, pointerId: Int): Boolean {
            return child.id == draggedView.id
        }

        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
            // With swipe disabled, every proposed position clamps to 0, so the card stays at rest.
            if (!isEnabledSwipe) return 0
            return clampHorizontalViewPosition(left)
        }

        // finalTop holds the horizontal target: past +80dp with left enabled it is the swipe
        // width, past -80dp with right enabled its negative, otherwise 0; velocity is ignored.
        override fun onViewReleased(releasedChild: View, xVel: Float, yVel: Float) {
            var finalTop = 0
            if (releasedChild.x > UtilMethods.getDPToPixels(80) && isLeftEnabled) {
                finalTop = getSwipeWidth()
            }
            if (releasedChild.x < -UtilMethods.getDPToPixels(80) && isRightEnabled) {
                finalTop = -getSwipeWidth()
            }
            // A true result means motion remains, so an animation frame is posted and
            // computeScroll keeps the settle going.
            if (dragHelper.settleCapturedViewAt(finalTop, draggedView.top)) {
                ViewCompat.postInvalidateOnAnimation(this@SwipeLayout)
            }
        }
    }
    fun setEnabledSwipe(enabledSwipe: Boolean) {
        isEnabledSwipe = enabledSwipe
    }

    fun isEnabledSwipe() = isEnabledSwipe

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        horizontalWidth = w
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // A new gesture starts with intercepting allowed again.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            disallowIntercept = false
        }
        // When a descendant has disallowed intercepting, find the first nested group that would
        // intercept and, if the touch lies in its left/top/right/bottom box, leave the event to
        // it.
        if (disallowIntercept && draggedView.isViewGroup()) {
            getNeededTouchView(ev, draggedView as ViewGroup)?.let {
                val touchPoint = Point(ev.x.toInt(), ev.y.toInt())
                if (it.isViewTouchTarget(touchPoint)) {
                    return false
                }
            }
        }
        // Only touches within the card's vertical span are offered to the drag helper.
        return if (ev.isSwipeViewTarget()) {
            dragHelper.shouldInterceptTouchEvent(ev)
        } else false
    }

    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept)
        // Kept so onInterceptTouchEvent can see it; super still passes the request up the parent
        // chain.
        this.disallowIntercept = disallowIntercept
    }

    override fun onFinishInflate() {
        // The layout must contain all five ids; each lateinit is set here.
        draggedView = findViewById(R.id.drag_card)
        leftView = findViewById(R.id.rejecting_background)
        rightView = findViewById(R.id.accepting_background)

        leftIcon = findViewById(R.id.default_btn)
        rightIcon = findViewById(R.id.remove_btn)

        dragHelper = ViewDragHelper.create(this, 1f, dragHelperCallback)
        gestureDetector = GestureDetectorCompat(context, gestureDetectorCallBack)
        super.onFinishInflate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // An active drag or settle keeps receiving events even if the finger leaves the card's
        // span; returning true keeps the event stream coming here.
        return if (event.isSwipeViewTarget() || isMoving()) {
            gestureDetector.onTouchEvent(event)
            dragHelper.processTouchEvent(event)
            true
        } else {
            super.onTouchEvent(event)
        }
    }

    override fun computeScroll() {
        // Advances a settle by one step per frame and requests the next frame until it finishes.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    fun setLeftEnabled(enabled: Boolean) {
        isLeftEnabled = enabled
    }

    fun setRightEnabled(enabled: Boolean) {
        isRightEnabled = enabled
    }

    fun close() {
        // When this slide ends at 0, updateState reports nothing because the card is closed.
        dragHelper.smoothSlideViewTo(draggedView, 0, draggedView.top)
        ViewCompat.postInvalidateOnAnimation(this)
    }

    private fun isMoving(): Boolean {
        return (currentDraggingState == ViewDragHelper.STATE_DRAGGING ||
            currentDraggingState == ViewDragHelper.STATE_SETTLING)
    }

    fun isClosed(): Boolean {
        // Uses the last position from the drag callbacks, not a fresh layout read.
        return draggingViewLeft == CLOSE_POSITION
    }

    /**
     * No-op until set; called with LEFT or RIGHT.
     */
    private var actionsListener = { _: Int -> }

    fun setOnActionsListener(listener: (type: Int) -> Unit) {
        actionsListener = listener
    }

    private fun updateState() {
        // Reports only when the card stopped exactly at plus or minus the swipe width; any other
        // resting position is silent.
        if (!isClosed()) {
            when {
                isLeftViewOpen() -> {
                    actionsListener.invoke(LEFT)
                }
                isRightViewOpen() -> {
                    actionsListener.invoke(RIGHT)
                }
            }
        }
    }

    private fun clampHorizontalViewPosition(left: Int): Int {
        // A positive left shows leftView and caps at the swipe width; zero or negative shows
        // rightView, e.g. with width 900, 1000 becomes 900 and -1200 becomes -900.
        return if (left > 0) {
            leftView.visibility = View.VISIBLE
            rightView.visibility = View.GONE
            min(left, getSwipeWidth())
        } else {
            leftView.visibility = View.GONE
            rightView.visibility = View.VISIBLE
            max(left, -getSwipeWidth())
        }
    }

    private fun View.isViewTouchTarget(point: Point): Boolean {
        // Bounds are half-open: top and left included, bottom and right excluded.
        return point.y >= this.top &&
            point.y < this.bottom &&
            point.x >= this.left &&
            point.x < this.right
    }

    // Depth-first search for the first nested view group that wants to intercept the event
    private fun getNeededTouchView(ev: MotionEvent, viewGroup: ViewGroup): View? {
        // Pre-order: the group is asked before its children, and the first group that answers true
        // is returned.
        if (viewGroup.onInterceptTouchEvent(ev)) {
            return viewGroup
        }
        for (index in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(index)
            if (child.isViewGroup()) {
                getNeededTouchView(ev, child as ViewGroup)?.let {
                    return it
                }
            }
        }
        return null
    }

    private fun View.isViewGroup(): Boolean {
        return this is ViewGroup
    }

    private fun MotionEvent.isSwipeViewTarget(): Boolean {
        // Compares the raw screen Y with the card's on-screen top and bottom, both excluded; X is
        // not checked.
        val locationView = IntArray(2)
        draggedView.getLocationOnScreen(locationView)
        val topView = locationView[1]
        val bottomView: Int = topView + draggedView.measuredHeight
        val touchY = this.rawY.toInt()
        return touchY > topView && touchY < bottomView
    }

    private fun isIdleAfterMoving(state: Int): Boolean {
        // True only for a move from dragging or settling into idle.
        return (currentDraggingState == ViewDragHelper.STATE_DRAGGING ||
            currentDraggingState == ViewDragHelper.STATE_SETTLING) &&
            state == ViewDragHelper.STATE_IDLE
    }

    private fun isRightViewOpen(): Boolean {
        return draggingViewLeft == -getSwipeWidth()
    }

    private fun isLeftViewOpen(): Boolean {
        return draggingViewLeft == getSwipeWidth()
    }

    private fun getSwipeWidth(): Int {
        // Looked up on every call; e.g. a card 1080 px wide at density 3 gives 1080 - 45 = 1035.
        return (findViewById<View>(R.id.address_card).width -
            UtilMethods.getDPToPixels(15)).toInt()
    }

    fun wobble() {
        // Runs only when closed; chains four 200 ms translations: 50dp right, back, 50dp left,
        // back.
        if (!isClosed()) return
        val distance = UtilMethods.getDPToPixels(50)
        val offsetRightAnimation: Animation = TranslateAnimation(0f, distance, 0f, 0f)
        val offsetToLeftAnimation: Animation = TranslateAnimation(distance, 0f, 0f, 0f)
        val offsetLeftAnimation: Animation = TranslateAnimation(0f, -distance, 0f, 0f)
        val offsetToRightAnimation: Animation = TranslateAnimation(-distance, 0f, 0f, 0f)

        // leftView shows during the rightward half, and rightView from the return onward;
        // rightView stays visible at the end.
        leftView.visibility = View.VISIBLE
        rightView.visibility = View.GONE
        // animation length
        val duration: Long = 200

        offsetRightAnimation.interpolator = AccelerateDecelerateInterpolator()
        offsetRightAnimation.duration = duration
        offsetRightAnimation.setAnimationListener(object : AnimationListener() {
            override fun onAnimationEnd(animation: Animation) {
                // Each leg starts the next from its end callback; TranslateAnimation leaves the
                // layout position and drag state untouched.
                draggedView.startAnimation(offsetToLeftAnimation)
            }
        })

        offsetToLeftAnimation.interpolator = AccelerateInterpolator()
        offsetToLeftAnimation.duration = duration
        offsetToLeftAnimation.setAnimationListener(object : AnimationListener() {
            override fun onAnimationEnd(animation: Animation) {
                leftView.visibility = View.GONE
                rightView.visibility = View.VISIBLE
                draggedView.startAnimation(offsetLeftAnimation)
            }
        })

        offsetLeftAnimation.interpolator = DecelerateInterpolator()
        offsetLeftAnimation.duration = duration
        offsetLeftAnimation.setAnimationListener(object : AnimationListener() {
            override fun onAnimationEnd(animation: Animation) {
                draggedView.startAnimation(offsetToRightAnimation)
            }
        })

        offsetToRightAnimation.interpolator = AccelerateDecelerateInterpolator()
        offsetToRightAnimation.duration = duration
        // start animation
        draggedView.startAnimation(offsetRightAnimation)
    }

    companion object {
        private const val CLOSE_POSITION = 0
        const val LEFT = 1
        const val RIGHT = 2

        /**
         * Computed once when the companion initialises, and the same 80dp threshold as the release
         * check in onViewReleased.
         */
        val triggerDistance = UtilMethods.getDPToPixels(80)
    }
}
