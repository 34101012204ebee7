/*
 * Registers a set of incentive, challenge and perk types with a Koin Module by building each bean
 * definition by hand from Koin's core types, so the file suppresses invisible-member errors to
 * reach Module's internal members. Every type goes through the same steps in order: a lambda that
 * constructs the class with no arguments, an instance factory wrapping a root-scope
 * BeanDefinition, indexing that factory under its primary type, optional eager-creation marking,
 * and a KoinDefinition wrapper. Every entry but the last is a singleton; the last is a per-request
 * factory that is also bound to IncentiveController.PerkActions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.ralvirex.driverapp

import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController
import com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentiveChallenges
import com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentiveImageLookUp
import com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentiveJobChallenges
import com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentiveOverview
import com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentivePerks
import com.ralvirex.driverapp.businesslogic.incentives.services.GetSuperJobCount
import com.ralvirex.driverapp.businesslogic.incentives.services.PostActivatePerk
import com.ralvirex.driverapp.services.challenges.GetPointsShop
import com.ralvirex.driverapp.services.challenges.GetStreaks
import com.ralvirex.driverapp.services.challenges.GetStreaksLeaderboard
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.KoinDefinition
import org.koin.core.instance.FactoryInstanceFactory
import org.koin.core.instance.SingleInstanceFactory
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.registry.ScopeRegistry
import org.koin.core.scope.Scope
import org.koin.dsl.bind

// Registers the incentive and challenge services as singletons and the destination mode perk actions as a factory.
object ChallengesModule : Function1<Module,Unit> {
	/**
	 * Called with the module being assembled, this only adds definitions to it and creates no
	 * instances. Each definition lambda runs later, either when Koin first resolves the type or,
	 * for singletons in a created-at-start module, when Koin starts.
	 */
	override fun invoke(module: Module) {
		// Both lambda arguments are ignored, so parameters passed at a get call have no effect.
		// The controller is built through its no-argument constructor without any injected
		// dependencies.
		val `IncentiveControllerDefinition`: (Scope, ParametersHolder) -> IncentiveController = { _,_ ->
			com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController()
		}
		// SingleInstanceFactory runs the definition once and returns the cached instance on later
		// lookups, so calling get<IncentiveController>() twice gives the same object. The root
		// scope qualifier puts the definition in the global scope, and the empty secondaryTypes
		// list means it resolves only as IncentiveController itself.
		val incentiveControllerFactory =  SingleInstanceFactory< IncentiveController>(
			beanDefinition = BeanDefinition(
				scopeQualifier = ScopeRegistry.rootScopeQualifier,
				kind = Kind.Singleton,
				primaryType = IncentiveController::class,
				qualifier = null,
				definition = `IncentiveControllerDefinition`,
				secondaryTypes = listOf(),
				
			)
		)
		// Stores the factory in the module's mapping under a key built from the primary type, the
		// null qualifier and the root scope qualifier; without this step Koin could not find the
		// definition by type.
		module.indexPrimaryType(incentiveControllerFactory)
		// The singleton is queued for eager construction only when the module was declared as
		// created at start; otherwise it stays lazy until first requested.
		if (module._createdAtStart) module.prepareForCreationAtStart(incentiveControllerFactory)
		// The returned wrapper is discarded here; it only matters when a further call such as bind
		// is chained onto it, as in the last entry.
		KoinDefinition(module = module, factory = incentiveControllerFactory)
		val `GetIncentiveChallengesDefinition`: (Scope, ParametersHolder) -> GetIncentiveChallenges = { _,_ ->
			com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentiveChallenges()
		}
		// Every singleton here is shared for the lifetime of the Koin container, so any state a
		// service keeps between calls is seen by every class that injects it.
		val getIncentiveChallengesFactory =  SingleInstanceFactory< GetIncentiveChallenges>(
			beanDefinition = BeanDefinition(
				scopeQualifier = ScopeRegistry.rootScopeQualifier,
				kind = Kind.Singleton,
				primaryType = GetIncentiveChallenges::class,
				qualifier = null,
				definition = `GetIncentiveChallengesDefinition`,
				secondaryTypes = listOf(),
				
			)
		)
		module.indexPrimaryType(getIncentiveChallengesFactory)
		if (module._createdAtStart) module.prepareForCreationAtStart(getIncentiveChallengesFactory)
		KoinDefinition(module = module, factory = getIncentiveChallengesFactory)
		val `GetIncentiveOverviewDefinition`: (Scope, ParametersHolder) -> GetIncentiveOverview = { _,_ ->
			com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentiveOverview()
		}
		val getIncentiveOverviewFactory =  SingleInstanceFactory< GetIncentiveOverview>(
			beanDefinition = BeanDefinition(
				scopeQualifier = ScopeRegistry.rootScopeQualifier,
				kind = Kind.Singleton,
				primaryType = GetIncentiveOverview::class,
				qualifier = null,
				definition = `GetIncentiveOverviewDefinition`,
				secondaryTypes = listOf(),
				
			)
		)
		module.indexPrimaryType(getIncentiveOverviewFactory)
		if (module._createdAtStart) module.prepareForCreationAtStart(getIncentiveOverviewFactory)
		KoinDefinition(module = module, factory = getIncentiveOverviewFactory)
		// Lookups go by type key and singletons are created lazily, so reordering these blocks
		// does not change what any lookup returns; a second block for an already registered type
		// would produce the same key.
		val `GetStreaksDefinition`: (Scope, ParametersHolder) -> GetStreaks = { _,_ ->
			com.ralvirex.driverapp.services.challenges.GetStreaks()
		}
		val getStreaksFactory =  SingleInstanceFactory< GetStreaks>(
			beanDefinition = BeanDefinition(
				scopeQualifier = ScopeRegistry.rootScopeQualifier,
				kind = Kind.Singleton,
				primaryType = GetStreaks::class,
				qualifier = null,
				definition = `GetStreaksDefinition`,
				secondaryTypes = listOf(),
				
			)
		)
		module.indexPrimaryType(getStreaksFactory)
		if (module._createdAtStart) module.prepareForCreationAtStart(getStreaksFactory)
		KoinDefinition(module = module, factory = getStreaksFactory)
		val `GetStreaksLeaderboardDefinition`: (Scope, ParametersHolder) -> GetStreaksLeaderboard = { _,_ ->
			com.ralvirex.driverapp.services.challenges.GetStreaksLeaderboard()
		}
		val getStreaksLeaderboardFactory =  SingleInstanceFactory< GetStreaksLeaderboard>(
			beanDefinition = BeanDefinition(
				scopeQualifier = ScopeRegistry.rootScopeQualifier,
				kind = Kind.Singleton,
				primaryType = GetStreaksLeaderboard::class,
				qualifier = null,
				definition = `GetStreaksLeaderboardDefinition`,
				secondaryTypes = listOf(),
				
			)
		)
		module.indexPrimaryType(getStreaksLeaderboardFactory)
		if (module._createdAtStart) module.prepareForCreationAtStart(getStreaksLeaderboardFactory)
		KoinDefinition(module = module, factory = getStreaksLeaderboardFactory)
		val `GetPointsShopDefinition`: (Scope, ParametersHolder) -> GetPointsShop = { _,_ ->
			com.ralvirex.driverapp.services.challenges.GetPointsShop()
		}
		val getPointsShopFactory =  SingleInstanceFactory< GetPointsShop>(
			beanDefinition = BeanDefinition(
				scopeQualifier = ScopeRegistry.rootScopeQualifier,
				kind = Kind.Singleton,
				primaryType = GetPointsShop::class,
				qualifier = null,
				definition = `GetPointsShopDefinition`,
				secondaryTypes = listOf(),
				
			)
		)
		module.indexPrimaryType(getPointsShopFactory)
		if (module._createdAtStart) module.prepareForCreationAtStart(getPointsShopFactory)
		KoinDefinition(module = module, factory = getPointsShopFactory)
		val `GetIncentivePerksDefinition`: (Scope, ParametersHolder) -> GetIncentivePerks = { _,_ ->
			com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentivePerks()
		}
		val getIncentivePerksFactory =  SingleInstanceFactory< GetIncentivePerks>(
			beanDefinition = BeanDefinition(
				scopeQualifier = ScopeRegistry.rootScopeQualifier,
				kind = Kind.Singleton,
				primaryType = GetIncentivePerks::class,
				qualifier = null,
				definition = `GetIncentivePerksDefinition`,
				secondaryTypes = listOf(),
				
			)
		)
		module.indexPrimaryType(getIncentivePerksFactory)
		if (module._createdAtStart) module.prepareForCreationAtStart(getIncentivePerksFactory)
		KoinDefinition(module = module, factory = getIncentivePerksFactory)
		val `GetIncentiveImageLookUpDefinition`: (Scope, ParametersHolder) -> GetIncentiveImageLookUp = { _,_ ->
			com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentiveImageLookUp()
		}
		val getIncentiveImageLookUpFactory =  SingleInstanceFactory< GetIncentiveImageLookUp>(
			beanDefinition = BeanDefinition(
				scopeQualifier = ScopeRegistry.rootScopeQualifier,
				kind = Kind.Singleton,
				primaryType = GetIncentiveImageLookUp::class,
				qualifier = null,
				definition = `GetIncentiveImageLookUpDefinition`,
				secondaryTypes = listOf(),
				
			)
		)
		module.indexPrimaryType(getIncentiveImageLookUpFactory)
		if (module._createdAtStart) module.prepareForCreationAtStart(getIncentiveImageLookUpFactory)
		KoinDefinition(module = module, factory = getIncentiveImageLookUpFactory)
		val `PostActivatePerkDefinition`: (Scope, ParametersHolder) -> PostActivatePerk = { _,_ ->
			com.ralvirex.driverapp.businesslogic.incentives.services.PostActivatePerk()
		}
		val postActivatePerkFactory =  SingleInstanceFactory< PostActivatePerk>(
			beanDefinition = BeanDefinition(
				scopeQualifier = ScopeRegistry.rootScopeQualifier,
				kind = Kind.Singleton,
				primaryType = PostActivatePerk::class,
				qualifier = null,
				definition = `PostActivatePerkDefinition`,
				secondaryTypes = listOf(),
				
			)
		)
		module.indexPrimaryType(postActivatePerkFactory)
		if (module._createdAtStart) module.prepareForCreationAtStart(postActivatePerkFactory)
		KoinDefinition(module = module, factory = postActivatePerkFactory)
		val `GetIncentiveJobChallengesDefinition`: (Scope, ParametersHolder) -> GetIncentiveJobChallenges = { _,_ ->
			com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentiveJobChallenges()
		}
		val getIncentiveJobChallengesFactory =  SingleInstanceFactory< GetIncentiveJobChallenges>(
			beanDefinition = BeanDefinition(
				scopeQualifier = ScopeRegistry.rootScopeQualifier,
				kind = Kind.Singleton,
				primaryType = GetIncentiveJobChallenges::class,
				qualifier = null,
				definition = `GetIncentiveJobChallengesDefinition`,
				secondaryTypes = listOf(),
				
			)
		)
		module.indexPrimaryType(getIncentiveJobChallengesFactory)
		if (module._createdAtStart) module.prepareForCreationAtStart(getIncentiveJobChallengesFactory)
		KoinDefinition(module = module, factory = getIncentiveJobChallengesFactory)
		val `GetSuperJobCountDefinition`: (Scope, ParametersHolder) -> GetSuperJobCount = { _,_ ->
			com.ralvirex.driverapp.businesslogic.incentives.services.GetSuperJobCount()
		}
		val getSuperJobCountFactory =  SingleInstanceFactory< GetSuperJobCount>(
			beanDefinition = BeanDefinition(
				scopeQualifier = ScopeRegistry.rootScopeQualifier,
				kind = Kind.Singleton,
				primaryType = GetSuperJobCount::class,
				qualifier = null,
				definition = `GetSuperJobCountDefinition`,
				secondaryTypes = listOf(),
				
			)
		)
		module.indexPrimaryType(getSuperJobCountFactory)
		if (module._createdAtStart) module.prepareForCreationAtStart(getSuperJobCountFactory)
		KoinDefinition(module = module, factory = getSuperJobCountFactory)
		// This lambda runs on every lookup rather than once, because the factory below does not
		// cache its result.
		val `DestinationModePerkActionsDefinition`: (Scope, ParametersHolder) -> com.ralvirex.driverapp.viewmodel.incentive.actions.DestinationModePerkActions = { _,_ ->
			com.ralvirex.driverapp.viewmodel.incentive.actions.DestinationModePerkActions()
		}
		// FactoryInstanceFactory with Kind.Factory creates a new object on each resolution, so two
		// calls to get<DestinationModePerkActions>() return two distinct instances and the
		// container holds none of them.
		val destinationModePerkActionsFactory =  FactoryInstanceFactory< com.ralvirex.driverapp.viewmodel.incentive.actions.DestinationModePerkActions>(
			beanDefinition = BeanDefinition(
				scopeQualifier = ScopeRegistry.rootScopeQualifier,
				kind = Kind.Factory,
				primaryType = com.ralvirex.driverapp.viewmodel.incentive.actions.DestinationModePerkActions::class,
				qualifier = null,
				definition = `DestinationModePerkActionsDefinition`,
				secondaryTypes = listOf(),
				
			)
		)
		// This entry has no prepareForCreationAtStart step, so the module's created-at-start flag
		// has no effect on it.
		module.indexPrimaryType(destinationModePerkActionsFactory)
		// bind adds IncentiveController.PerkActions as a secondary type and indexes the factory
		// under it as well, so each request for PerkActions also yields a new
		// DestinationModePerkActions.
		KoinDefinition(module = module, factory = destinationModePerkActionsFactory).bind<IncentiveController.PerkActions>()
	}
}
