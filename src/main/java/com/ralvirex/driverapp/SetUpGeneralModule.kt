/*
 * Fills a Koin module with the app's shared controllers and services by binding each interface or
 * class to a definition object or lambda. Koin resolves these bindings lazily on lookup, so the
 * order of the calls here does not decide the order in which objects are constructed.
 */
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
        single<ContextProvider>(definition = ContextProviderFactory)

        single<WorkFiltersController>(definition = WorkFiltersControllerFactory)

        single<CryptographyController>(definition = CryptographyControllerFactory)

        // Every get or inject of VoiceCommandService runs the definition again.
        factory<VoiceCommandService>(definition = VoiceCommandServiceFactory)

        single<ValidateAceCardClover>(definition = ValidateAceCardCloverFactory)

        single<AceCardController>(definition = AceCardControllerFactory)

        single<PassengerChatController>(definition = PassengerChatControllerFactory)

        // Callers must request RetryProvider rather than GeneralRetryProvider, since only the
        // interface type is bound.
        single<RetryProvider> { GeneralRetryProvider() }

        // With no type argument, the binding type is inferred as MeterDeviceController itself.
        single { MeterDeviceController() }

        single<MeterCompanionBroadcastSenderService>(definition = MeterCompanionBroadcastSenderServiceFactory)
    }
}
