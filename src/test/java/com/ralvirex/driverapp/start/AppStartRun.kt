package com.ralvirex.driverapp.start

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.ralvirex.driverapp.MainActivity
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

/**
 * The start runner: `mvn -B -o test -Dtest=AppStartRun -Dstart=true` starts the manifest's
 * Application and launcher activity under Robolectric with the stand-ins (dispatch servers, Mono
 * driver service), walks the start-up stages as far as they go with the answers of an answers file
 * (-Dstart.answers=FILE, default src/test/resources/start/answers.properties; any answer also as
 * -Dstart.KEY=VALUE), and for each screen it shows saves a PNG under target/start-run/ and prints
 * the screen's texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartRun {

    private val out = File(System.getProperty("start.out", "target/start-run"))
    private val walker = StartWalker.load()
    /**
     * Count of saved screens, used as the two-digit file prefix so files sort in the order shown,
     * e.g. 03-SplashActivity.png.
     */
    private var shot = 0
    /**
     * Activity name plus all texts of the last saved screen. A screen equal to it is neither saved
     * nor printed again.
     */
    private var lastScreen = ""
    private var lastToast: String? = null

    @Test
    fun start() {
        assumeTrue("the start runner runs with -Dstart=true", System.getProperty("start") == "true")
        out.mkdirs()
        // Deletes only the files directly in the folder, so it holds just this run's screens.
        out.listFiles()?.forEach { it.delete() }

        StartHarness.startStandIns()
        if (walker.answer("permissions") == "grant") StartHarness.grantPermissions()
        println("START application ${StartHarness.app.javaClass.name}")

        val splash = StartHarness.launch().get()
        println("START launcher ${splash.javaClass.name}")

        // The answer is in seconds: no answer gives 180 s, that is 180000 ms. An answer that is
        // not a number throws.
        val timeout = (walker.answer("timeout.seconds") ?: "180").toLong() * 1000
        walker.walk(splash, timeout, ::capture) { walker.openedMain(splash) }

        var main: Activity? = null
        // Peeks at the intent the launcher started without consuming it, so MainActivity is built
        // with that same intent.
        val next = shadowOf(splash).peekNextStartedActivity()
        when {
            walker.openedMain(splash) -> try {
                println("START opened ${next!!.component!!.className}")
                main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
                // Gives MainActivity's looper tasks and background threads one second before its
                // first screen is captured.
                StartHarness.pump(1000)
                capture(main)
            } catch (t: Throwable) {
                println("START MainActivity did not start: $t")
                t.printStackTrace(System.out)
            }
            walker.failed(splash) -> println("START stopped: the start-up failed on the last screen")
            else -> println("START stopped: no further screen within the time")
        }
        println(if (main != null) "START reached MainActivity" else "START did not reach MainActivity")
    }

    /** Prints the texts and saves a PNG when the screen differs from the last one shown. */
    private fun capture(activity: Activity) {
        val lines = walker.texts(activity.window.decorView)
        val shown = walker.dialogs()
        for (d in shown) {
            lines += "-- dialog --"
            d.window?.decorView?.let { walker.texts(it, lines) }
        }
        val toast = ShadowToast.getTextOfLatestToast()
        if (toast != null && toast != lastToast) {
            lastToast = toast
            println("START toast: $toast")
        }
        val screen = activity.javaClass.simpleName + "\n" + lines.joinToString("\n")
        // Dialog texts are part of the screen, so a dialog opening over the same activity counts
        // as a new screen.
        if (screen == lastScreen) return
        lastScreen = screen
        shot++
        val png = File(out, "%02d-%s.png".format(shot, activity.javaClass.simpleName))
        save(activity, shown, png)
        println("START screen ${png.path}")
        lines.forEach { println("    $it") }
    }

    private fun save(activity: Activity, shown: List<Dialog>, png: File) {
        val root = activity.window.decorView
        // At least 1 px, because createBitmap rejects a zero size, as seen before layout.
        val w = root.width.coerceAtLeast(1)
        val h = root.height.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        for (d in shown) {
            val v = d.window?.decorView ?: continue
            if (v.width == 0 || v.height == 0) continue
            // Each dialog first dims everything below it with half-transparent black. It is then
            // drawn centred, and one larger than the screen is pinned to the top-left.
            canvas.drawColor(Color.argb(128, 0, 0, 0))
            canvas.save()
            canvas.translate(((w - v.width) / 2f).coerceAtLeast(0f), ((h - v.height) / 2f).coerceAtLeast(0f))
            v.draw(canvas)
            canvas.restore()
        }
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
