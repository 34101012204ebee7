/*
 * Starts Koin dependency injection for the app, with the Android application as its context, and
 * registers six modules built here. Most modules are empty Koin module blocks that hand their
 * receiver to a helper defined elsewhere, which adds the definitions; the analytics services are
 * created before their module is built and captured by it.
 */
package com.ralvirex.driverapp

import android.app.Application
import com.ralvirex.driverapp.controllers.AnalyticsController
import com.ralvirex.driverapp.services.analytics.BugseeService
import com.ralvirex.driverapp.services.analytics.ConsoleService
import com.ralvirex.driverapp.services.analytics.CrashalyticsService
import com.ralvirex.driverapp.services.analytics.FirebaseService
import com.ralvirex.driverapp.services.analytics.GainsightService
import com.google.gson.Gson
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.dsl.module

object Bootstrap {

    @JvmStatic
    fun start(application: Application) {
        startKoin {
            // Registers the application so definitions can resolve an Android Context.
            androidContext(application)
            modules(
                setUpGeneral(),
                setUpAnalytics(),
                setUpNotifications(),
                setupChallenges(),
                setupInstraPay(),
                setupDriverSheets()
            )
        }
    }

    private fun setupDriverSheets(): Module = module {
        DriverSheetsModule(this)
    }

    private fun setupInstraPay(): Module = module {
        InstraPayModule.instraPayDefinition(this)
    }

    private fun setUpGeneral(): Module = module {
        with(SetUpGeneralModule) { setup() }
    }

    private fun setupChallenges(): Module = module {
        ChallengesModule(this)
    }

    /**
     * Returned as is rather than built inside a new module block.
     */
    private fun setUpNotifications(): Module = SetUpNotificationsModule

    private fun setUpAnalytics(): Module {
        // The service instances are created once and shared by every definition below.
        val bugseeService = BugseeService()
        val firebaseService = FirebaseService()
        val crashalyticsService = CrashalyticsService()
        val gainsightService = GainsightService()

        return module {
            // The constructed value is invoked with this module as receiver, adding its
            // definitions here.
            BootstrapAnalyticsModule(bugseeService, crashalyticsService, firebaseService, gainsightService)(this)
        }
    }
}
