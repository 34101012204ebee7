package com.ralvirex.driverapp.start

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.PowerManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.ralvirex.driverapp.ForegroundService
import com.ralvirex.driverapp.MainApplication
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings
import com.google.gson.JsonObject
import stubs.dispatch.DispatchServer
import stubs.dispatch.Store
import stubs.mono.ServiceHost
import java.time.Duration

/**
 * Starts the app as a device starts it, under Robolectric with the stand-ins running: the dispatch
 * servers on loopback, the system's part in binding ForegroundService (ServiceHost, the Mono
 * stand-in behind MainService), then the launcher activity of the manifest. Used by AppStartRun and
 * the start-up tests.
 */
object StartHarness {

    val app: MainApplication
        get() = RuntimeEnvironment.getApplication() as MainApplication

    fun startStandIns() {
        DispatchServer.start()
        ServiceHost.provide(app, ForegroundService::class.java)
    }

    /** Starts the stand-ins with the company's settings record changed by [change] (features, commands …). */
    fun startStandIns(change: JsonObject.() -> Unit): Store {
        startStandIns()
        return DispatchServer.store().also { it.putRecord("settings", it.record("settings")!!.asJsonObject.apply(change)) }
    }

    /** Grants every permission the manifest asks for, as a driver answering "allow" would. */
    fun grantPermissions() {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*(info.requestedPermissions ?: arrayOf()))
    }

    /**
     * A device whose driver has already allowed what the start-up asks for: every permission,
     * location on, no battery optimisation, drawing over apps and installing updates allowed.
     */
    fun deviceReady() {
        grantPermissions()
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    /** The manifest's MAIN/LAUNCHER activity, created, started, resumed, visible and focused. */
    fun launch(intent: Intent? = null): ActivityController<out Activity> {
        val launch = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in the manifest")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<out Activity>
        val controller = Robolectric.buildActivity(cls, launch).setup()
        controller.windowFocusChanged(true)
        return controller
    }

    /**
     * Lets the app run for [ms] of its clock: starts handed to ForegroundService are delivered,
     * main-looper tasks due in that time run, and background threads (coroutines, AsyncTasks,
     * the stand-ins) get real time to answer.
     */
    fun pump(ms: Long = 100) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        while (left > 0) {
            ServiceHost.deliverStarts(app)
            val step = minOf(left, 50)
            looper.idleFor(Duration.ofMillis(step))
            Thread.sleep(10)
            left -= step
        }
        ServiceHost.deliverStarts(app)
        looper.idle()
    }

    /** Pumps until [done] holds, at most [timeoutMs] of real time; returns whether it held. */
    fun pumpUntil(timeoutMs: Long = 20_000, step: Long = 100, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (done()) return true
            pump(step)
        }
        return done()
    }
}
