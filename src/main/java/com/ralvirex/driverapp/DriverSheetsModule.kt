/*
 * Registers the driver sheet controller and its GetSheet and GetBalance services in a Koin Module,
 * using the same hand-built steps as ChallengesModule. Each type gets a root-scope singleton
 * BeanDefinition, is indexed by primary type, is marked for eager creation when the module is
 * created at start, and ends with a discarded KoinDefinition wrapper. Here the definition
 * functions are the separate objects DriverSheetsControllerDefinition, GetSheetDefinition and
 * GetBalanceDefinition. Each can stand in for a lambda because it implements Function2 of Scope
 * and ParametersHolder.
 */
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
	override fun invoke(module: Module) {
		// Passing the object itself as the definition means Koin calls its invoke with the
		// resolving scope and parameters, which that object ignores; the result is cached after
		// the first lookup.
		val driverSheetsControllerFactory =  SingleInstanceFactory< DriverSheetsController>(
			beanDefinition = BeanDefinition(
				scopeQualifier = ScopeRegistry.rootScopeQualifier,
				kind = Kind.Singleton,
				primaryType = DriverSheetsController::class,
				qualifier = null,
				definition = `DriverSheetsControllerDefinition`,
				secondaryTypes = listOf(),
				
			)
		)
		module.indexPrimaryType(driverSheetsControllerFactory)
		if (module._createdAtStart) module.prepareForCreationAtStart(driverSheetsControllerFactory)
		KoinDefinition(module = module, factory = driverSheetsControllerFactory)
		val getSheetFactory =  SingleInstanceFactory< GetSheet>(
			beanDefinition = BeanDefinition(
				scopeQualifier = ScopeRegistry.rootScopeQualifier,
				kind = Kind.Singleton,
				primaryType = GetSheet::class,
				qualifier = null,
				definition = `GetSheetDefinition`,
				secondaryTypes = listOf(),
				
			)
		)
		module.indexPrimaryType(getSheetFactory)
		if (module._createdAtStart) module.prepareForCreationAtStart(getSheetFactory)
		KoinDefinition(module = module, factory = getSheetFactory)
		val getBalanceFactory =  SingleInstanceFactory< GetBalance>(
			beanDefinition = BeanDefinition(
				scopeQualifier = ScopeRegistry.rootScopeQualifier,
				kind = Kind.Singleton,
				primaryType = GetBalance::class,
				qualifier = null,
				definition = `GetBalanceDefinition`,
				secondaryTypes = listOf(),
				
			)
		)
		module.indexPrimaryType(getBalanceFactory)
		if (module._createdAtStart) module.prepareForCreationAtStart(getBalanceFactory)
		KoinDefinition(module = module, factory = getBalanceFactory)
	}
}
