package com.ralvirex.driverapp.offers

import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.start.StartWalker
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The main screen reached from the app's start, as AppStartRun reaches it (answers from start/answers.properties). */
object MainScreen {
    private var opened: ActivityController<MainActivity>? = null

    fun open(): MainActivity {
        StartHarness.startStandIns()
        StartHarness.grantPermissions()
        val splash = StartHarness.launch().get()
        val walker = StartWalker.load()
        check(walker.walk(splash, 180_000) { walker.openedMain(splash) }) { "the start-up did not open the main screen: " + walker.texts(splash.window.decorView) }
        opened = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).peekNextStartedActivity()).setup()
        StartHarness.pump(1000)
        return opened!!.get()
    }

    /**
     * Leaves the main screen as a driver leaving the app does: it is paused, stopped and destroyed, so it leaves the
     * app's controllers, which here outlive the test (one process for the class) where a device's process would not.
     */
    fun close() {
        opened?.pause()?.stop()?.destroy()
        opened = null
    }
}
