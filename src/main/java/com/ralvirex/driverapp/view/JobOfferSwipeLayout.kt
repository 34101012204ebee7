/*
 * Lets the user swipe a job-offer card right to accept or left to reject it. Touches reach
 * touchEvent from both the intercept and the touch callbacks. It records where the finger went
 * down, fixes the direction once the move passes a padding, and turns the horizontal distance into
 * a signed ratio from -1 to 1. dragView renders that ratio by tilting, lowering and lifting the
 * card and fading in the matching background. On release, a ratio beyond 0.5 is animated out to ±1
 * by completeDrag, which then calls onFinished to show the result text and notify the listener. A
 * smaller ratio is animated back to 0 by undoDrag.
 */
package com.ralvirex.driverapp.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.util.UtilMethods
import kotlin.math.absoluteValue

class JobOfferSwipeLayout @JvmOverloads constructor(
    context: Context, val attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Direction of the current drag, fixed by the first move that passes the padding and kept
     * until the next drag starts.
     */
    private var dragRight: Boolean = true
    private var isSuperJob = false
    /**
     * The card that is moved; set by the caller, and while it is null no drag takes place.
     */
    var viewToMove: CardView? = null
    private var rejectView: View? = null
    private var acceptView: View? = null
    private var acceptingText: TextView? = null
    private var rejectingText: TextView? = null
    private var headerView: View? = null
    private var rejectingDots: View? = null
    private var acceptingDots: View? = null
    private var startX = 0f
    private var startY = 0f
    /**
     * Cleared when a gesture turns out to be more vertical than horizontal, so the rest of that
     * gesture is left to the children; each ACTION_DOWN sets it again.
     */
    private var canDrag = true
    private var dragStarted = false
    /**
     * Tracks whether the card is past the halfway mark, so the tick plays once on each crossing
     * and not on every move event.
     */
    private var vibrated = false
    private var canReject = true
    private var canSwipe = true
    private var dragAnimation: ValueAnimator? = null
    /**
     * Set while a return or throw animation runs; touchEvent rejects every event while it is true.
     */
    private var animating = false
    private var acceptString: CharSequence
    private var rejectString: CharSequence

    private var actionsListener: (Int) -> Unit = {}

    companion object {
        /**
         * Largest corner radius and elevation the card reaches while dragged.
         */
        private val radiusElevation = UtilMethods.getDPToPixels(16)
        private val dragPaddingPx = UtilMethods.getDPToPixels(24)
        private const val animationDuration = 300
        /**
         * Direction codes passed to the actions listener: LEFT for a reject, RIGHT for an accept.
         */
        const val LEFT = 1
        const val RIGHT = 2
    }

    /**
     * Puts the card back at rest and unblocks touches. It does not clear the background alphas or
     * the result texts.
     */
    fun reset() {
        dragAnimation?.cancel()
        animating = false
        viewToMove?.apply {
            pivotX = 0f
            pivotY = 0f
            translationY = 0f
            rotation = 0f
            cardElevation = 0f
            radius = 0f
        }
    }

    /**
     * Animates the card from ratioComplete back to flat. The duration scales with the distance
     * left, so a card released at 0.3 takes 300 * 0.3 = 90 ms to return.
     */
    private fun undoDrag(dragView: CardView, ratioComplete: Float) {
        animating = true
        dragAnimation?.cancel()
        dragAnimation = ValueAnimator.ofFloat(ratioComplete, 0f).apply {
            duration = (animationDuration * ratioComplete.absoluteValue).toLong()
            addUpdateListener {
                dragView(dragView, it.animatedValue as Float)
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(p0: Animator) {
                }

                override fun onAnimationCancel(p0: Animator) {
                }

                override fun onAnimationStart(p0: Animator) {
                    animating = true
                }

                override fun onAnimationRepeat(p0: Animator) {
                }

            })
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator) {
                }

                override fun onAnimationCancel(p0: Animator) {
                }

                override fun onAnimationRepeat(p0: Animator) {
                }

                // Touches are re-enabled only once the card is back flat.
                override fun onAnimationEnd(p0: Animator) {
                    animating = false
                }
            })
            start()
        }
    }

    /**
     * Throws the card to +1 or -1 in the same scale, so it takes 300 * (1 - 0.6) = 120 ms from a
     * ratio of 0.6. When it ends, onFinished reports the direction.
     */
    private fun completeDrag(dragView: CardView, dragRight: Boolean, ratioComplete: Float) {
        animating = true
        dragAnimation?.cancel()

        dragAnimation = ValueAnimator.ofFloat(ratioComplete, if (dragRight) 1.0f else -1.0f).apply {
            duration = (animationDuration * (1 - ratioComplete.absoluteValue)).toLong()
            addUpdateListener {
                dragView(dragView, it.animatedValue as Float)
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(p0: Animator) {
                }

                override fun onAnimationCancel(p0: Animator) {
                }

                override fun onAnimationStart(p0: Animator) {
                    animating = true
                }

                override fun onAnimationRepeat(p0: Animator) {
                }

            })
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator) {
                }

                override fun onAnimationCancel(p0: Animator) {
                }

                override fun onAnimationRepeat(p0: Animator) {
                }

                override fun onAnimationEnd(p0: Animator) {
                    onFinished(if (dragRight) RIGHT else LEFT)
                }
            })
            start()
        }
    }

    /**
     * Maps the signed ratio onto the card. Positive values pivot on the bottom-left corner,
     * negative values on the bottom-right. At 0.4 the card turns 6 degrees and drops 0.4 of the
     * header's height, while elevation and radius grow tenfold faster, reaching their maximum at
     * 0.1. Only the background on the side being dragged is visible, with alpha equal to the
     * ratio.
     */
    private fun dragView(view: CardView, percent: Float) {
        view.pivotX = if (percent > 0) 0f else view.width.toFloat()
        view.pivotY = view.height.toFloat()
        val percentAbs = percent.absoluteValue
        view.translationY = percentAbs * (headerView?.height ?: 0)
        val progress = (percentAbs * 10f).coerceAtMost(1f) * radiusElevation
        view.rotation = percent * 15f
        view.cardElevation = progress
        view.radius = progress
        if (percent > 0) {
            acceptView?.alpha = percent.absoluteValue
            rejectView?.alpha = 0f
        } else {
            rejectView?.alpha = percent.absoluteValue
            acceptView?.alpha = 0f
        }
    }

    /**
     * Finds the child views by id, so the layout must contain them. The two backgrounds must exist
     * because of the non-null assertions below. Each call starts both backgrounds fully
     * transparent.
     */
    override fun onFinishInflate() {
        rejectView = findViewById(R.id.rejecting_background)
        acceptView = findViewById(R.id.accepting_background)
        if (isSuperJob && acceptView != null) {
            acceptView!!.background =
                ContextCompat.getDrawable(context, R.drawable.gradient_incentive_overview)
        }
        headerView = findViewById(R.id.accepting)
        acceptingText = findViewById(R.id.acceptingText)
        rejectingText = findViewById(R.id.rejectingText)
        rejectingDots = findViewById(R.id.rejectingDot)
        acceptingDots = findViewById(R.id.acceptingDot)
        rejectView?.visibility = View.VISIBLE
        acceptView?.visibility = View.VISIBLE
        acceptView!!.alpha = 0f
        rejectView!!.alpha = 0f
        super.onFinishInflate()
    }

    /**
     * Sharing touchEvent with onTouchEvent lets this layout take over a horizontal drag from its
     * children. ACTION_DOWN and moves that have not yet passed the padding return false, so the
     * children still receive taps.
     */
    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return false
        return touchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return touchEvent(event)
    }

    private fun touchEvent(event: MotionEvent): Boolean {
        // Touches are ignored while the card animates. After completeDrag only reset clears
        // animating, so the card stays where it was thrown until then.
        if (animating) return false
        viewToMove?.apply {
            val halfwidth = (width / 2)
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.x
                    startY = event.y
                    canDrag = true
                    dragStarted = false
                    return false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dragWidth = (event.x - startX)
                    val dragHeight = (event.y - startY)
                    if (!canSwipe) return false
                    if (dragWidth < 0 && !canReject) return false
                    var xPercent = dragWidth / halfwidth
                    val dragPadding = dragPaddingPx / halfwidth

                    if (!canDrag) {
                        return false
                    }

                    // Moves shorter than the padding are ignored. Once the padding is passed, a
                    // drag that is steeper than it is wide cancels dragging for the rest of the
                    // gesture.
                    if (!dragStarted && xPercent.absoluteValue < dragPadding) return false
                    if (!dragStarted && (xPercent.absoluteValue > dragPadding) && dragWidth.absoluteValue < dragHeight.absoluteValue) {
                        canDrag = false
                        return false
                    }
                    // In portrait a drag must head towards the half opposite to where it started
                    if (!UtilMethods.isLandscape()) {
                        if (startX > halfwidth && xPercent > 0) return false
                        if (startX <= halfwidth && xPercent < 0) return false
                    }

                    if (!dragStarted) {
                        dragRight = dragWidth > 0
                    }
                    dragStarted = true
                    // The padding is subtracted so the ratio starts from 0 at the point where the
                    // drag began. The clamp keeps the card on its chosen side even if the finger
                    // crosses back.
                    xPercent = if (dragRight) {
                        (xPercent - dragPadding).coerceIn(-0f, 1f)
                    } else {
                        (xPercent + dragPadding).coerceIn(-1f, 0f)
                    }
                    // Gives a haptic tick each time the ratio crosses 0.5 in either direction, the
                    // same mark used to decide a throw on release.
                    if (xPercent.absoluteValue > 0.5) {
                        if (!vibrated) {
                            vibrate()
                            vibrated = true
                        }
                    } else {
                        if (vibrated) {
                            vibrate()
                            vibrated = false
                        }
                    }

                    dragView(this, xPercent)
                }
                // Recomputes the ratio from the final position using a fixed 0.1 offset. For
                // example, a half-width of 500 and a move of 350 to the right give 0.7, minus 0.1
                // is 0.6, so the card is thrown. A move of 250 gives 0.4 and the card returns.
                MotionEvent.ACTION_UP -> {
                    if (!dragStarted) return false
                    var xPercent: Float = (event.x - startX) / halfwidth
                    startX = 0f
                    startY = 0f
                    vibrated = false
                    dragStarted = false
                    xPercent = if (dragRight) {
                        (xPercent - 0.1f).coerceIn(-0f, 1f)
                    } else {
                        (xPercent + 0.1f).coerceIn(-1f, 0f)
                    }
                    if (xPercent.absoluteValue > 0.5) {
                        completeDrag(this, dragRight, xPercent)
                    } else {
                        undoDrag(this, xPercent)
                    }
                }
            }
        }
        return true
    }

    /**
     * Picks the haptic call by API level: the predefined tick from Q, a 50 ms one-shot from O, and
     * otherwise the legacy duration call.
     */
    private fun vibrate() {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        if (vibrator != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                vibrator.vibrate(
                    VibrationEffect.createPredefined(
                        VibrationEffect.EFFECT_TICK
                    )
                )
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    vibrator.vibrate(
                        VibrationEffect.createOneShot(
                            50,
                            VibrationEffect.DEFAULT_AMPLITUDE
                        )
                    )
                } else {
                    vibrator.vibrate(50)
                }
            }
        }
    }

    /**
     * When false, leftward drags are ignored, so the offer can only be accepted.
     */
    fun setCanReject(canReject: Boolean) {
        this.canReject = canReject
    }

    fun setCanSwipe(canSwipe: Boolean) {
        this.canSwipe = canSwipe
    }

    /**
     * Reruns the inflate setup so the accept background can switch to the incentive gradient. This
     * also resets both background alphas to 0.
     */
    fun isSuperJob(isSuperJob: Boolean) {
        this.isSuperJob = isSuperJob
        onFinishInflate()
    }

    fun setOnActionsListener(actionsListener: (Int) -> Unit) {
        this.actionsListener = actionsListener
    }

    /**
     * Called once a throw animation ends. It hides the dots and shows the result text on the
     * chosen side, then passes LEFT or RIGHT to the listener.
     */
    internal fun onFinished(direct: Int) {
        if (direct == LEFT) {
            rejectingDots?.visibility = View.GONE
            rejectingText?.text = rejectString
            actionsListener(direct)
        } else {
            acceptingDots?.visibility = View.GONE
            acceptingText?.text = acceptString
            actionsListener(direct)
        }
    }

    /**
     * The result texts default to string resources. The setters below replace them, and the new
     * text appears at the next onFinished.
     */
    init {
        acceptString = context.getText(R.string.accepted)
        rejectString = context.getText(R.string.rejected)
    }

    fun setAcceptedText(text: String) {
        this.acceptString = text
    }

    fun setRejectedText(text: String) {
        this.rejectString = text
    }
}
