/*
 * Koin module of notification singletons: the controller under its own type, four notification
 * classes also bound to NotificationService, and the channel service bound to
 * NotificationChannelCreator.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.controllers.NotificationChannelCreator
import com.ralvirex.driverapp.controllers.NotificationController
import com.ralvirex.driverapp.controllers.NotificationService
import com.ralvirex.driverapp.services.notificasion.FobEligibleNotification
import com.ralvirex.driverapp.services.notificasion.FobNotification
import com.ralvirex.driverapp.services.notificasion.JobOfferNotification
import com.ralvirex.driverapp.services.notificasion.NotificationChannelService
import com.ralvirex.driverapp.services.notificasion.PrebookModeNotification
import org.koin.dsl.bind
import org.koin.dsl.module

val SetUpNotificationsModule = module {
    // Registered only as NotificationController, so it is not among the NotificationService
    // bindings.
    single { NotificationController() }
    // single keeps one lazily built instance per Koin container; bind also exposes it as
    // NotificationService, shared with the next three.
    single { FobNotification() } bind NotificationService::class
    single { JobOfferNotification() } bind NotificationService::class
    single { PrebookModeNotification() } bind NotificationService::class
    single { FobEligibleNotification() } bind NotificationService::class
    single { NotificationChannelService() } bind NotificationChannelCreator::class
}
