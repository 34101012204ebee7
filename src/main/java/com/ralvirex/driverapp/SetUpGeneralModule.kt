package com.ralvirex.driverapp

import com.ralvirex.driverapp.businesslogic.clover.AceCardController
import com.ralvirex.driverapp.businesslogic.clover.services.ValidateAceCardClover
import com.ralvirex.driverapp.businesslogic.workfilters.controller.WorkFiltersController
import com.ralvirex.driverapp.controllers.MeterDeviceController
import com.ralvirex.driverapp.controllers.PassengerChatController
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.meter.MeterCompanionBroadcastSenderService
import com.ralvirex.driverapp.services.CryptographyController
import com.ralvirex.driverapp.services.VoiceCommandService
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider
import org.koin.core.module.Module

internal object SetUpGeneralModule {
    // Registers the general app dependencies; everything is a singleton except VoiceCommandService.
    fun Module.setup() {
        // Each get() is resolved by type when the single is first requested, and fails then if
        // that type is unregistered.
        single<ContextProvider> { ContextProvider(get()) }

        single<WorkFiltersController> { WorkFiltersController(get(), get()) }

        single<CryptographyController> { CryptographyController(get()) }

        // A new VoiceCommandService is built on every injection, so callers never share an
        // instance.
        factory<VoiceCommandService> { VoiceCommandService(get()) }

        single<ValidateAceCardClover> { ValidateAceCardClover(get(), get(), get()) }

        single<AceCardController> { AceCardController(get(), get(), get(), get(), get()) }

        single<PassengerChatController> { PassengerChatController(get()) }

        // This anonymous object overrides nothing, so every RetryProvider member uses the
        // interface's default.
        single<RetryProvider> { object : RetryProvider {} }

        // With no explicit type, this resolves only as MeterDeviceController, not as a supertype.
        single { MeterDeviceController() }

        single<MeterCompanionBroadcastSenderService> {
            MeterCompanionBroadcastSenderService(get())
        }
    }
}
