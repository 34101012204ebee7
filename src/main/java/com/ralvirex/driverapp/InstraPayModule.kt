package com.ralvirex.driverapp

import org.koin.core.module.Module

/**
 * Registers the InstaPay controller and its two services as singletons, from the definitions
 * declared alongside.
 */
object InstraPayModule {
    fun instraPayDefinition(module: Module) {
        module.single(definition = InstaPayControllerDefinition)
        module.single(definition = GetInstaPayDetailsDefinition)
        module.single(definition = PostInstaPayBankAccountDetailsDefinition)
    }
}
