/*
 * Adds six singleton definitions to the Koin module it is given: three passed as prebuilt
 * definition values and three that call a service's no-argument constructor.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.businesslogic.instapay.services.GetCanWithdrawWithInstaPay
import com.ralvirex.driverapp.businesslogic.instapay.services.GetInstaPayTermsAndCon
import com.ralvirex.driverapp.businesslogic.instapay.services.PostWithdrawAmount
import org.koin.core.module.Module

/**
 * Registers the InstaPay controller and the five services it injects as singletons.
 */
object InstraPayModule {
    fun instraPayDefinition(module: Module) {
        module.single(definition = InstaPayControllerDefinition)
        module.single(definition = GetInstaPayDetailsDefinition)
        module.single(definition = PostInstaPayBankAccountDetailsDefinition)
        // Each of these lambdas runs when its service is first requested, and later requests get
        // that same instance.
        module.single { GetInstaPayTermsAndCon() }
        module.single { PostWithdrawAmount() }
        module.single { GetCanWithdrawWithInstaPay() }
    }
}
