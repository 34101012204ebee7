/*
 * Keeps three sets of snackbar messages (warnings, info and pre-booking), each keyed by its
 * message string resource id, and shows them as indefinite, non-swipeable snackbars on the main
 * activity's coordinator layout. Every add or remove call changes a map, raises that category's
 * dirty flag when its key set changes, and then calls update. Update picks the first non-empty map
 * in the order warnings, info, pre-booking, dismisses the other snackbars and rebuilds the chosen
 * one only when its flag is set. All state lives in this singleton, so setMainActivity must supply
 * an activity before anything can appear. Height changes are pushed to attached listeners.
 */
package com.ralvirex.driverapp.controllers

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.listeners.SnackBarListener
import com.ralvirex.driverapp.util.Connection
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.android.material.snackbar.Snackbar

@SuppressLint("RestrictedApi")
object SnackbarController {
    /**
     * The snackbar last built for each category; update nulls all three when there is no usable
     * activity, and hideAll nulls each one it dismisses.
     */
    private var infosSnackBar: Snackbar? = null
    private var warningsSnackBar: Snackbar? = null
    private var preBookingSnackBar: Snackbar? = null
    /**
     * Dirty flags: set when a category's key set changes or when its snackbar was hidden for a
     * higher-priority one, and cleared only when update rebuilds that category.
     */
    private var updatedInfo: Boolean = false
    private var updatedWarning: Boolean = false
    private var updatePreBooking: Boolean = false

    /**
     * Keyed by message id, so adding a second entry with the same message replaces the first
     * instead of repeating its text.
     */
    private val warningMap: MutableMap<Int, Warning> = mutableMapOf()
    private val infoMap: MutableMap<Int, Info> = mutableMapOf()
    private val preBookingMap: MutableMap<Int, Info> = mutableMapOf()
    /**
     * Null until setMainActivity is called; while null, update hides everything.
     */
    private var mainActivity: MainActivity? = null
    private val listeners = mutableListOf<SnackBarListener>()

    @JvmStatic
    var height: Float = 0f
        set(value) {
            // Negative values are clamped, e.g. -12f is stored as 0f; listeners are notified on
            // every assignment, even when the value is unchanged.
            field = value.coerceAtLeast(0f)
            notifyHeightChange()
        }

    @JvmStatic
    fun addWarning(vararg warnings: Warning) {
        // The sound plays at most once per call, and only if at least one message id was new;
        // re-adding an existing id neither plays it nor marks warnings dirty, so a snackbar
        // already built keeps its old text and action.
        var shouldNotify = false
        warnings.forEach { warning ->
            if (!warningMap.containsKey(warning.message)) {
                updatedWarning = true
                shouldNotify = true
            }
            warningMap[warning.message] = warning
        }
        if (shouldNotify) SoundController.playSound(SoundController.SoundType.DISCONNECTED)
        update()
    }

    @JvmStatic
    fun removeWarning(warningMessages: Array<Int>) = removeWarning(*warningMessages.toIntArray())

    @JvmStatic
    fun removeWarning(vararg warningMessages: Int) {
        warningMessages.forEach {
            // Only ids that were present mark warnings dirty; unknown ids are ignored, but update
            // still runs.
            if (warningMap.containsKey(it)) updatedWarning = true
            warningMap.remove(it)
        }
        update()
    }

    @JvmStatic
    fun addInfo(vararg infoList: Info) {
        infoList.forEach {
            // Same rule as for warnings: only a new message id forces a rebuild, while a replaced
            // entry is picked up only at the next rebuild.
            if (!infoMap.containsKey(it.message)) updatedInfo = true
            infoMap[it.message] = it
        }
        update()
    }

    @JvmStatic
    fun removeInfo(vararg infoList: Int) {
        infoList.forEach {
            if (infoMap.containsKey(it)) updatedInfo = true
            infoMap.remove(it)
        }
        update()
    }

    @JvmStatic
    fun addPreBookingInfo(vararg infoList: Info) {
        infoList.forEach {
            if (!preBookingMap.containsKey(it.message)) updatePreBooking = true
            preBookingMap[it.message] = it
        }
        update()
    }

    @JvmStatic
    fun removePreBookingInfo(vararg infoList: Int) {
        infoList.forEach {
            if (preBookingMap.containsKey(it)) updatePreBooking = true
            preBookingMap.remove(it)
        }
        update()
    }

    @JvmStatic
    fun setMainActivity(mainActivity: MainActivity?) {
        this.mainActivity = mainActivity
        // When an activity is attached, Connection.updateUserWarnings runs before the first
        // update.
        if (mainActivity != null) Connection.updateUserWarnings()
        update()
    }

    @JvmStatic
    fun update() {
        // When Connection.getRejectNonCodeBookings() is true, the activity is treated as absent,
        // so everything is hidden and the references are dropped, just as for a null activity.
        val activity: MainActivity? = mainActivity?.takeIf { !Connection.getRejectNonCodeBookings() }
        if (activity != null) {
            // While an offer is on screen, everything is hidden. The flags are set so warnings,
            // info and pre-booking are rebuilt once the offer ends.
            if (JobOfferController.isOffering() || UserEnquiryController.isNewFOBOffering || activity.hideSnackBar()) {
                hideAll()
                updatedWarning = true
                updatedInfo = true
                updatePreBooking = true
            } else if (!warningMap.isNullOrEmpty()) {
                // With no flag set, a warning snackbar already on screen is left as it is.
                if (updatedWarning) {
                    updatedWarning = false
                    updatedInfo = true
                    updatePreBooking = true
                    hideAll()
                    showWarnings()
                }
            } else if (!infoMap.isNullOrEmpty()) {
                if (updatedInfo) {
                    updatedInfo = false
                    updatePreBooking = true
                    hideAll()
                    showInfoList()
                }
            } else if (!preBookingMap.isNullOrEmpty()) {
                if (updatePreBooking) {
                    updatePreBooking = false
                    hideAll()
                    showPreBooking()
                }
            } else {
                hideAll()
            }
        } else {
            hideAll()
            updatedWarning = true
            updatedInfo = true
            updatePreBooking = true
            // References are dropped even for snackbars that hideAll skipped because they were not
            // shown, so the next show builds against the current activity.
            warningsSnackBar = null
            infosSnackBar = null
            preBookingSnackBar = null
        }
    }

    /**
     * Only snackbars that are currently shown are dismissed and nulled; one that was built but is
     * not shown keeps its reference.
     */
    private fun hideAll() {
        if (warningsSnackBar?.isShown == true) {
            warningsSnackBar?.dismiss()
            warningsSnackBar = null
        }
        if (infosSnackBar?.isShown == true) {
            infosSnackBar?.dismiss()
            infosSnackBar = null
        }
        if (preBookingSnackBar?.isShown == true) {
            preBookingSnackBar?.dismiss()
            preBookingSnackBar = null
        }
    }

    private fun showPreBooking() {
        // Stops a second pre-booking snackbar from being built while one is showing.
        if (preBookingSnackBar?.isShown == true) return
        val mainActivity = mainActivity ?: return
        MainApplication.log("last_UI_action", "show warningsSnackBar")
        // Messages are joined with single spaces, in the map's insertion order.
        val text = preBookingMap.values.joinToString(" ") {mainActivity.getString(it.message) }
        val coordLayout = mainActivity.findViewById<View>(R.id.fCoordinatorLayout)
        val preBookingLayout = LayoutInflater.from(mainActivity).inflate(R.layout.snack_bar_pre_booking, null)
        val snack = Snackbar.make(coordLayout, text, Snackbar.LENGTH_INDEFINITE)
        val layout = snack.view as Snackbar.SnackbarLayout
        layout.setPadding(0, 0, 0, 0)
        // The default message and action views are removed, and the inflated pre-booking layout
        // fills the snackbar with zero padding.
        layout.removeAllViews()
        layout.addView(preBookingLayout)
        // The behavior can only be set once the layout params are CoordinatorLayout params. If the
        // view is already laid out, it is set now; otherwise a one-shot listener sets it after the
        // first layout and removes itself so it does not run on every relayout.
        if (ViewCompat.isLaidOut(layout) && !layout.isLayoutRequested) {
            (layout.layoutParams as? CoordinatorLayout.LayoutParams)?.let {
                it.behavior = DisableSwipeBehavior()
                layout.layoutParams = it
            }
        }
        else {
            layout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    (layout.layoutParams as? CoordinatorLayout.LayoutParams)?.let {
                        it.behavior = DisableSwipeBehavior()
                        view.layoutParams = it
                    }
                }
            })
        }
        preBookingSnackBar = snack
        // Only the first entry with an actionText is wired. Its listener goes on the text, the
        // image and the root, so a tap anywhere on the layout triggers it; if no entry has an
        // actionText, nothing is clickable.
        val info: Info? = preBookingMap.values.firstOrNull { snackInfo -> snackInfo.actionText != null }

        if (info != null) {
            val action = preBookingLayout.findViewById<TextView>(R.id.snack_bar_pre_booking_text)
            // actionText is non-null here because of the filter above.
            action.setText(info.actionText!!)
            action.setOnClickListener(info.onClickListener)
            preBookingLayout.findViewById<ImageView>(R.id.snack_bar_pre_booking_image).setOnClickListener(info.onClickListener)
            preBookingLayout.findViewById<View>(R.id.snack_bar_pre_booking_root).setOnClickListener(info.onClickListener)
        }

        preBookingSnackBar?.show()
    }

    private fun showWarnings() {
        if (warningsSnackBar?.isShown == true) return
        val mainActivity = mainActivity ?: return
        MainApplication.log("last_UI_action", "show warningsSnackBar")
        // All current warnings share one snackbar, their texts joined in insertion order.
        val text = warningMap.values.joinToString(" ") { mainActivity.getString(it.message) }

        val coordLayout = mainActivity.findViewById<View>(R.id.fCoordinatorLayout)
        val snack = Snackbar.make(coordLayout, text, Snackbar.LENGTH_INDEFINITE)
        val layout = snack.view as Snackbar.SnackbarLayout
        layout.setPadding(0, 0, 0, 0)
        // The default message view is kept and its text is drawn in white.
        layout.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.WHITE)
        if (ViewCompat.isLaidOut(layout) && !layout.isLayoutRequested) {
            (layout.layoutParams as? CoordinatorLayout.LayoutParams)?.let {
                it.behavior = DisableSwipeBehavior()
                layout.layoutParams = it
            }
        }
        else {
            layout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    (layout.layoutParams as? CoordinatorLayout.LayoutParams)?.let {
                        it.behavior = DisableSwipeBehavior()
                        view.layoutParams = it
                    }
                }
            })
        }
        warningsSnackBar = snack
        // Only the first warning with an actionText supplies the action; the actions of the other
        // warnings are not shown.
        val warningInfo = warningMap.values.firstOrNull { info -> info.actionText != null }
        if (warningInfo != null) {
            warningsSnackBar!!.setAction(warningInfo.actionText!!, warningInfo.onClickListener)
            val snackbarAction = warningsSnackBar!!.view.findViewById<TextView>(R.id.snackbar_action)
            snackbarAction.setTextColor(
                ContextCompat.getColor(
                    mainActivity,
                    R.color.accent
                )
            )
            // This replaces the listener installed by setAction, which also dismisses the
            // snackbar, so a tap only runs the given listener and the snackbar stays until update
            // hides it.
            snackbarAction.setOnClickListener(warningInfo.onClickListener)
        }
        warningsSnackBar!!.show()
    }

    // Keeps the snackbars from being swiped away.
    private class DisableSwipeBehavior : SwipeDismissBehavior<Snackbar.SnackbarLayout>() {
        /**
         * Returning false means a swipe never dismisses the snackbar, so it stays until update
         * removes it.
         */
        override fun canSwipeDismissView(view: View): Boolean {
            return false
        }

        /**
         * Returning false means the behavior never takes touch events, so taps still reach the
         * snackbar's action and click listeners.
         */
        override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: Snackbar.SnackbarLayout, event: MotionEvent): Boolean {
            return false
        }
    }

    private fun showInfoList() {
        if (infosSnackBar?.isShown == true) return
        val mainActivity = mainActivity ?: return
        MainApplication.log("last_UI_action", "Show infosSnackbar")
        val text = infoMap.values.joinToString(" ") { mainActivity.getString(it.message) }
        val coordLayout = mainActivity.findViewById<View>(R.id.fCoordinatorLayout)
        val snack = Snackbar.make(coordLayout, text, Snackbar.LENGTH_INDEFINITE)
        val layout = snack.view as Snackbar.SnackbarLayout
        layout.setPadding(0, 0, 0, 0)
        // As with warnings, the default message view is kept in white and a single action comes
        // from the first entry that has one.
        layout.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.WHITE)

        if (ViewCompat.isLaidOut(layout) && !layout.isLayoutRequested) {
            (layout.layoutParams as? CoordinatorLayout.LayoutParams)?.let {
                it.behavior = DisableSwipeBehavior()
                layout.layoutParams = it
            }
        }
        else {
            layout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    (layout.layoutParams as? CoordinatorLayout.LayoutParams)?.let {
                        it.behavior = DisableSwipeBehavior()
                        view.layoutParams = it
                    }
                }
            })
        }
        infosSnackBar = snack
        val actionInfo = infoMap.values.firstOrNull { info -> info.actionText != null }
        if (actionInfo != null) {
            infosSnackBar!!.setAction(actionInfo.actionText!!, actionInfo.onClickListener)
            val snackbarAction = infosSnackBar!!.view.findViewById<TextView>(R.id.snackbar_action)
            snackbarAction.setTextColor(ContextCompat.getColor(mainActivity, R.color.accent))
            // As with warnings, replacing setAction's listener keeps the snackbar on screen after
            // a tap.
            snackbarAction.setOnClickListener(actionInfo.onClickListener)
        }
        infosSnackBar!!.show()
    }

    @JvmStatic
    fun refresh() {
        val mainActivity = mainActivity ?: return
        val coordLayout = mainActivity.findViewById<CoordinatorLayout>(R.id.fCoordinatorLayout)
        if (warningsSnackBar?.isShown == true) coordLayout.dispatchDependentViewsChanged(
            warningsSnackBar!!.view
        )
        if (infosSnackBar?.isShown == true) coordLayout.dispatchDependentViewsChanged(infosSnackBar!!.view)
        if (preBookingSnackBar?.isShown == true) coordLayout.dispatchDependentViewsChanged(preBookingSnackBar!!.view)
    }

    private fun notifyHeightChange() {
        // Each listener receives the clamped height, in the order the listeners were attached.
        listeners.forEach { listener -> listener.onHeightChange(height) }
    }

    @JvmStatic
    fun attach(aObserver: SnackBarListener): Boolean {
        // Duplicates are allowed: attaching the same listener twice gives two callbacks per
        // change, and each remove call takes out one occurrence.
        return listeners.add(aObserver)
    }

    @JvmStatic
    fun remove(aObserver: SnackBarListener): Boolean {
        // Returns false when the listener was not attached.
        return listeners.remove(aObserver)
    }

    /**
     * message is the map key, so Info objects left with the default of 0 all share one entry; a
     * null actionText means this entry supplies no action.
     */
    data class Info(
        @JvmField @StringRes var message: Int = 0,
        @JvmField @StringRes var actionText: Int? = null,
        @JvmField var onClickListener: View.OnClickListener? = null
    )

    /**
     * message is the key in warningMap; actionText and onClickListener play the same part as in
     * Info.
     */
    data class Warning(
        @JvmField @StringRes var message: Int = 0,
        @JvmField @ColorInt var background: Int = Color.WHITE,
        @JvmField @StringRes var actionText: Int? = null,
        @JvmField var onClickListener: View.OnClickListener? = null
    ) {

    }
}
