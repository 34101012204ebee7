package com.ralvirex.driverapp.offers

import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.start.StartWalker
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The main screen reached from the app's start, as AppStartRun reaches it (answers from start/answers.properties). */
object MainScreen {
    fun open(): MainActivity {
        StartHarness.startStandIns()
        StartHarness.grantPermissions()
        val splash = StartHarness.launch().get()
        val walker = StartWalker.load()
        check(walker.walk(splash, 180_000) { walker.openedMain(splash) }) { "the start-up did not open the main screen" }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).peekNextStartedActivity()).setup().get()
        StartHarness.pump(1000)
        return main
    }
}
