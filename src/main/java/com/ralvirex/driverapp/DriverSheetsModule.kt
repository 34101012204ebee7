@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.ralvirex.driverapp

import com.ralvirex.driverapp.businesslogic.driversheets.controller.DriverSheetsController
import com.ralvirex.driverapp.businesslogic.driversheets.services.GetBalance
import com.ralvirex.driverapp.businesslogic.driversheets.services.GetSheet
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.KoinDefinition
import org.koin.core.instance.SingleInstanceFactory
import org.koin.core.module.Module
import org.koin.core.registry.ScopeRegistry

// Registers the driver sheet controller and services as singletons.
object DriverSheetsModule : Function1<Module,Unit> {
	/**
	 * The definitions here are the named Function2 objects declared alongside, not inline lambdas.
	 * Each object's invoke runs whenever its singleton is created.
	 */
	override fun invoke(module: Module) {
		val singleInstanceFactoryInstance =  SingleInstanceFactory< DriverSheetsController>(
			beanDefinition = BeanDefinition(
				scopeQualifier = ScopeRegistry.rootScopeQualifier,
				kind = Kind.Singleton,
				primaryType = DriverSheetsController::class,
				qualifier = null,
				definition = `DriverSheetsControllerDefinition`,
				secondaryTypes = listOf(),
				
			)
		)
		// Types are indexed with a null qualifier in the root scope, so
		// get<DriverSheetsController>(), get<GetSheet>() and get<GetBalance>() resolve without a
		// name.
		module.indexPrimaryType(singleInstanceFactoryInstance)
		// Singletons are built at Koin start only if the module is created-at-start; otherwise
		// they are built on the first get().
		if (module._createdAtStart) module.prepareForCreationAtStart(singleInstanceFactoryInstance)
		KoinDefinition(module = module, factory = singleInstanceFactoryInstance)
		val singleInstanceFactoryInstance_minusA =  SingleInstanceFactory< GetSheet>(
			beanDefinition = BeanDefinition(
				scopeQualifier = ScopeRegistry.rootScopeQualifier,
				kind = Kind.Singleton,
				primaryType = GetSheet::class,
				qualifier = null,
				definition = `GetSheetDefinition`,
				secondaryTypes = listOf(),
				
			)
		)
		module.indexPrimaryType(singleInstanceFactoryInstance_minusA)
		if (module._createdAtStart) module.prepareForCreationAtStart(singleInstanceFactoryInstance_minusA)
		KoinDefinition(module = module, factory = singleInstanceFactoryInstance_minusA)
		val singleInstanceFactoryInstance_minusB =  SingleInstanceFactory< GetBalance>(
			beanDefinition = BeanDefinition(
				scopeQualifier = ScopeRegistry.rootScopeQualifier,
				kind = Kind.Singleton,
				primaryType = GetBalance::class,
				qualifier = null,
				definition = `GetBalanceDefinition`,
				secondaryTypes = listOf(),
				
			)
		)
		module.indexPrimaryType(singleInstanceFactoryInstance_minusB)
		if (module._createdAtStart) module.prepareForCreationAtStart(singleInstanceFactoryInstance_minusB)
		KoinDefinition(module = module, factory = singleInstanceFactoryInstance_minusB)
	}
}
