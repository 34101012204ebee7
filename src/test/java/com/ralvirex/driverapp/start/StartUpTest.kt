package com.ralvirex.driverapp.start

import android.view.View
import com.ralvirex.driverapp.controllers.AnalyticsController
import com.ralvirex.driverapp.BuildConfig
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.meter.BackgroundManager
import com.ralvirex.driverapp.splashscreen.SplashActivity
import com.ralvirex.driverapp.util.Configuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import stubs.dispatch.DispatchServer

/** The start from the launcher to MainActivity and back. */
@RunWith(RobolectricTestRunner::class)
class StartUpTest {

    private val app = StartHarness.app

    @Before
    fun setUp() {
        StartHarness.startStandIns()
        StartHarness.deviceReady()
    }

    /** The manifest's Application sets up DI, the connections and the app's version. */
    @Test
    fun applicationInitialisesTheApp() {
        assertTrue(app.isApplicationInitialised)
        assertNotNull(KoinJavaComponent.get<Any>(AnalyticsController::class.java))
        assertNotNull(BackgroundManager.get())
        assertEquals(BuildConfig.VERSION_NAME, ApiConfiguration.versionName)
    }

    /** The launcher asks for consent once, then shows the disclaimer. */
    @Test
    fun consentIsAskedOnceThenTheDisclaimerShows() {
        val splash = StartHarness.launch().get() as SplashActivity
        val gdpr = splash.supportFragmentManager.findFragmentByTag("GdprDataFragment")!!
        gdpr.requireView().findViewById<View>(R.id.agreeButton).performClick()
        StartHarness.pump(500)

        val walker = StartWalker.load()
        assertEquals(splash.getString(R.string.disclaimer), walker.texts(walker.dialogs().last().window!!.decorView).first())
        val again = StartHarness.launch().get() as SplashActivity
        assertNull(again.supportFragmentManager.findFragmentByTag("GdprDataFragment"))
    }

    /** Past the permissions the app binds ForegroundService, which starts the driver service. */
    @Test
    fun startBindsTheDriverService() {
        val splash = StartHarness.launch().get()

        assertTrue(StartWalker.load().walk(splash, 30_000) { app.isServiceConnected })
    }

    /** The geocoder settings file is fetched from the CDN and read into the configuration. */
    @Test
    fun geocoderSettingsComeFromTheCdn() {
        val splash = StartHarness.launch().get()

        StartWalker.load().walk(splash) { Configuration.ralvirexDirectionsUrl != null }
        assertEquals("", Configuration.ralvirexDirectionsUrl)
        assertTrue(DispatchServer.store().requests().any { it.path.endsWith("drivercompaniongeocodingsettings/settings.json") })
    }

    /** A version on the registration service that the app is below the minimum of must be installed first. */
    @Test
    fun anUpdateIsRequiredBelowTheMinimumVersion() {
        val system = DispatchServer.store().system()
        val saved = system.deepCopy()
        // 9.0.0 as the registration service packs a version (major in bits 16-23, minor below)
        system.addProperty("softwareVersion", 9 shl 16)
        system.addProperty("minimumSoftwareVersion", 9 shl 16)
        try {
            val splash = StartHarness.launch().get()
            val walker = StartWalker.load()
            val required = app.getString(R.string.new_update_required_title)
            assertTrue(walker.walk(splash) { walker.dialogs().any { walker.texts(it.window!!.decorView).firstOrNull() == required } })
        } finally {
            saved.entrySet().forEach { (name, value) -> system.add(name, value) }
        }
    }

    /** After the device checks the launcher opens MainActivity with the app ready. */
    @Test
    fun startEndsInMainActivity() {
        val splash = StartHarness.launch().get()
        val walker = StartWalker.load()

        assertTrue(walker.walk(splash) { walker.openedMain(splash) })
        assertTrue(app.isApplicationReady)
    }

    /** Leaving the app is reported as going to the background. */
    @Test
    fun leavingTheAppIsReportedAsBackground() {
        val controller = StartHarness.launch()
        StartHarness.pump(1000)
        val inForeground = !BackgroundManager.get().isInBackground

        controller.pause().stop()
        StartHarness.pump(1000)
        assertTrue(inForeground)
        assertTrue(BackgroundManager.get().isInBackground)
    }
}
