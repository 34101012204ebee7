/*
 * Base for view models that report analytics through a Koin-injected controller, resolved on first
 * use. The screen is logged in onCreate, which runs only if the view model is added as an observer
 * to a lifecycle. Subclasses log user actions through the two event overloads.
 */
package com.ralvirex.driverapp.viewmodel

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import com.ralvirex.driverapp.controllers.AnalyticsController
import com.ralvirex.driverapp.interfaces.AnalyticsScreenReporter
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

abstract class BaseInjectionViewModel : ViewModel(), DefaultLifecycleObserver, AnalyticsScreenReporter, KoinComponent {

    val analyticsController: AnalyticsController by inject()

    override fun onCreate(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onCreate(owner)
        analyticsController.logScreen(this)
    }

    fun event(event: String) {
        analyticsController.logAction(this, event)
    }

    fun event(event: AnalyticsController.ACTION) {
        analyticsController.logAction(this, event)
    }
}
