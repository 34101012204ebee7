/*
 * Fills a Koin module with analytics singletons: an AnalyticsController, a Gson, and each log
 * service bound to whichever of the GeneralLogService, EventLogService or UserLogService
 * interfaces it serves. The four services come in through the constructor already built, so each
 * of their definitions hands back that same instance, and one instance can stand behind several
 * roles.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.controllers.AnalyticsController
import com.ralvirex.driverapp.services.analytics.BugseeService
import com.ralvirex.driverapp.services.analytics.ConsoleService
import com.ralvirex.driverapp.services.analytics.CrashalyticsService
import com.ralvirex.driverapp.services.analytics.FirebaseService
import com.ralvirex.driverapp.services.analytics.GainsightService
import com.google.gson.Gson
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind

// Registers each analytics service as a singleton under the log-service role it fulfils.
internal class BootstrapAnalyticsModule(
    private val bugseeService: BugseeService, private val crashalyticsService: CrashalyticsService,
    private val firebaseService: FirebaseService, private val gainsightService: GainsightService
) : (Module) -> Unit {
    override fun invoke(module: Module) {
        with(module) {
            single { AnalyticsController() }
            single { Gson() }
            single { bugseeService } bind AnalyticsController.GeneralLogService::class
            // Unlike the injected services, ConsoleService is constructed inside the definition,
            // when it is first resolved.
            single { ConsoleService() } bind AnalyticsController.GeneralLogService::class
            single { crashalyticsService } bind AnalyticsController.GeneralLogService::class
            // The qualifier keeps this second BugseeService definition from colliding with the
            // unqualified one above, and the same holds for each named definition below.
            single(named("bugseeEventLog")) { bugseeService } bind AnalyticsController.EventLogService::class
            single { firebaseService } bind AnalyticsController.EventLogService::class
            single { gainsightService } bind AnalyticsController.EventLogService::class
            single(named("bugseeUserLog")) { bugseeService } bind AnalyticsController.UserLogService::class
            single(named("crashalyticsUserLog")) { crashalyticsService } bind AnalyticsController.UserLogService::class
            single(named("gainsightUserLog")) { gainsightService } bind AnalyticsController.UserLogService::class
        }
    }
}
