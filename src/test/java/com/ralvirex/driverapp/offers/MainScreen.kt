package com.ralvirex.driverapp.offers

import android.app.Activity
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.start.StartWalker
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The main screen reached from the app's start, as AppStartRun reaches it (answers from start/answers.properties). */
object MainScreen {
    private val opened = mutableListOf<ActivityController<out Activity>>()

    fun open(): MainActivity {
        StartHarness.startStandIns()
        StartHarness.grantPermissions()
        val splashController = StartHarness.launch().also { opened += it }
        val splash = splashController.get()
        val walker = StartWalker.load()
        check(walker.walk(splash, 180_000) { walker.openedMain(splash) }) { "the start-up did not open the main screen: " + walker.texts(splash.window.decorView) }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).peekNextStartedActivity())
            .also { opened += it }.setup().get()
        StartHarness.pump(1000)
        return main
    }

    /**
     * Closes the activities [open] started, as the driver leaving the app does: the app's static controllers
     * let go of them, so the next test's start-up (a new app in the same process) does not reach them.
     */
    fun close() {
        val all = opened.asReversed().toList()
        opened.clear()
        all.forEach { it.pause().stop().destroy() }
    }
}
