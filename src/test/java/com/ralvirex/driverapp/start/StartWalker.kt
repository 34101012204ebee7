package com.ralvirex.driverapp.start

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.view.pininput.CodeInput
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Properties

/**
 * Answers the start-up screens as a driver would, from a set of answers (see
 * src/test/resources/start/answers.properties): the GDPR consent, the system dialogs, the runtime
 * permissions, activation code or e-mail and password, a new password, the driver PIN, the
 * biometrics offer and the update offer. It works only through what is on screen: the views' own click listeners and inputs.
 */
class StartWalker(private val answers: Properties) {

    /** Whether the walker answers by touching the screen ([tap]) rather than by the views' click listeners. */
    var touch = false

    private val answered = HashSet<Any>()

    fun answer(key: String): String? = System.getProperty("start.$key") ?: answers.getProperty(key)

    /** The dialogs showing now, oldest first. */
    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** The texts a driver sees under [root]; inputs as "[input id: text]". */
    fun texts(root: View, into: MutableList<String> = ArrayList()): MutableList<String> {
        if (!root.isShown) return into
        when (root) {
            is EditText -> into += "[input ${if (root.id != View.NO_ID) root.resources.getResourceEntryName(root.id) else ""}: ${root.text}]"
            is TextView -> root.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { into += it }
        }
        if (root is ViewGroup) for (i in 0 until root.childCount) texts(root.getChildAt(i), into)
        return into
    }

    /** The start-up shows its failure text with the progress bar hidden (and shuts down 10 s later). */
    fun failed(activity: Activity): Boolean {
        val bar = activity.findViewById<View>(R.id.animate_progress_bar) ?: return false
        return bar.isAttachedToWindow && bar.visibility == View.INVISIBLE &&
                activity.findViewById<View>(R.id.mLoadingArea)?.isShown == true
    }

    /** Whether the activity has asked for MainActivity. */
    fun openedMain(activity: Activity): Boolean =
        shadowOf(activity).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name

    /**
     * Pumps the app and answers what it shows until [done] holds, a failure screen shows or
     * [timeoutMs] of real time pass; [onScreen] sees each step. Returns whether [done] held.
     */
    fun walk(activity: Activity, timeoutMs: Long = 60_000, onScreen: (Activity) -> Unit = {}, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            StartHarness.pump(100)
            onScreen(activity)
            if (done()) return true
            if (failed(activity) || openedMain(activity)) return done()
            act(activity)
        }
        return done()
    }

    /** Answers the dialog on top, or else the input area on screen; each only once. */
    fun act(activity: Activity) {
        val dialog = dialogs().lastOrNull()
        if (dialog != null) {
            if (answered.add(dialog)) answerDialog(activity, dialog)
            return
        }
        val fa = activity as FragmentActivity
        val gdpr = fa.supportFragmentManager.findFragmentByTag("GdprDataFragment")
        if (gdpr?.view?.isShown == true) {
            if (answered.add(gdpr)) click(gdpr.requireView(), if (answer("consent") == "accept") R.id.agreeButton else R.id.disagreeButton)
            return
        }
        val root = activity.window.decorView
        val area = listOf(R.id.password_container, R.id.pin_container, R.id.act_container, R.id.login_container)
            .firstOrNull { shown(root, it) } ?: return
        // An area shown again (a wrong answer, a toast) is answered again only after it was left.
        val key = "area:$area:" + (root.findViewById<TextView>(R.id.tvSplashScreenText)?.text ?: "")
        if (!answered.add(key)) return
        answered.removeAll { it is String && it.startsWith("area:") && it != key }
        val wantActivation = answer("login") == "activation"
        when (area) {
            R.id.password_container -> {
                root.findViewById<EditText>(R.id.newPasswordInput).setText(answer("new.password"))
                click(root, R.id.password_progress_button)
                root.findViewById<EditText>(R.id.confirmPasswordInput).setText(answer("new.password"))
                click(root, R.id.password_confirm)
            }
            R.id.pin_container -> {
                click(root, R.id.pinCodeText)
                root.findViewById<CodeInput>(R.id.etSplashScreenPinCodeInput).setCode(answer("pin"))
                click(root, R.id.pin_accept_btn)
            }
            R.id.act_container -> if (!wantActivation) click(root, R.id.use_login_btn) else {
                click(root, R.id.activationCodeText)
                root.findViewById<CodeInput>(R.id.etSplashScreenActivationCodeInput).setCode(answer("activation.code"))
                click(root, R.id.act_accept_btn)
            }
            R.id.login_container -> if (wantActivation) click(root, R.id.use_act_btn) else {
                click(root, R.id.usernameText)
                root.findViewById<EditText>(R.id.usernameInput).setText(answer("username"))
                click(root, R.id.passwordText)
                root.findViewById<EditText>(R.id.passwordInput).setText(answer("password"))
                click(root, R.id.login_card)
            }
        }
    }

    private fun answerDialog(activity: Activity, dialog: Dialog) {
        val title = dialog.window?.decorView?.let { texts(it).firstOrNull() } ?: ""
        fun s(id: Int) = activity.getString(id)
        // Settings screens a device would open can't be opened here: those offers are skipped.
        val skip = listOf(R.string.white_list_title, R.string.system_draw_permission_required_title,
            R.string.system_install_permission_required_title, R.string.location_services_disabled).map(::s)
        val negative = title in skip ||
                (title == s(R.string.new_update_available_title) && answer("update") != "install") ||
                (title == s(R.string.biometrics_title) && answer("biometrics") != "accept")
        println("START answer \"$title\": ${if (negative) "negative" else "positive"}")
        val which = if (negative) DialogInterface.BUTTON_NEGATIVE else DialogInterface.BUTTON_POSITIVE
        val button = when (dialog) {
            is MaterialDialog -> dialog.getActionButton(if (negative) WhichButton.NEGATIVE else WhichButton.POSITIVE)
            is AlertDialog -> dialog.getButton(which)
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(which)
            else -> null
        }
        if (button != null) press(button)
        StartHarness.pump(100)
        // The runtime permission request a positive answer raises is answered as the answers say.
        val request = shadowOf(activity).lastRequestedPermission
        if (request != null && answered.add(request)) {
            val grant = answer("permissions") == "grant"
            if (grant) shadowOf(StartHarness.app).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
        }
    }

    private fun shown(root: View, id: Int) = root.findViewById<View>(id)?.isShown == true

    private fun click(root: View, id: Int) {
        root.findViewById<View>(id)?.let(::press)
        StartHarness.pump(300)
    }

    private fun press(view: View) {
        if (touch) tap(view) else view.performClick()
    }

    companion object {
        /**
         * A finger on the middle of [view], as a driver touches it: fails when the view is 0 px, lies
         * off its window or the screen, or is not the one the touch reaches (another view covers it).
         */
        fun tap(view: View) {
            val root = view.rootView
            val name = runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault(view.javaClass.simpleName)
            check(view.isShown && view.width > 0 && view.height > 0) { "$name is not shown or is 0 px: ${view.width}x${view.height}" }
            val at = IntArray(2).also(view::getLocationInWindow)
            val screen = view.resources.displayMetrics
            check(at[0] >= 0 && at[1] >= 0 && at[0] + view.width <= root.width && at[1] + view.height <= root.height &&
                    root.width <= screen.widthPixels && root.height <= screen.heightPixels) { "$name lies off the screen at ${at.toList()}" }
            val x = at[0] + view.width / 2f
            val y = at[1] + view.height / 2f
            val down = SystemClock.uptimeMillis()
            root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
            // Past the tap timeout, so a view in a scrolling container shows itself pressed too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + 50L))
            val reached = view.isPressed
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), if (reached) MotionEvent.ACTION_UP else MotionEvent.ACTION_CANCEL, x, y, 0))
            check(reached) { "a touch on $name does not reach it: another view covers it" }
            StartHarness.pump(300)
        }

        /** The default answers with [changes] made. */
        fun with(vararg changes: Pair<String, String>): StartWalker =
            load().also { w -> changes.forEach { (k, v) -> w.answers[k] = v } }

        /** The answers file of -Dstart.answers, else the default one on the test class path. */
        fun load(): StartWalker {
            val p = Properties()
            val file = System.getProperty("start.answers")?.let { java.io.File(it) }
            (file?.inputStream() ?: StartWalker::class.java.getResourceAsStream("/start/answers.properties"))!!.use { p.load(it) }
            return StartWalker(p)
        }
    }
}
