/*
 * Wraps a lambda as a lifecycle Observer of LegacyRideOffer values and passes each change straight
 * to it; equality and hashing follow the wrapped function, so two wrappers around one lambda count
 * as one observer.
 */
package com.ralvirex.driverapp.fragment.jobOffer

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * Legacy ride offer observer, equal to any observer adapter wrapping the same function
 */
internal class LegacyJobOfferObserver(private val function: (LegacyRideOffer?) -> Unit):
        Observer<LegacyRideOffer?>, FunctionAdapter {

    override fun onChanged(t: LegacyRideOffer?) {
        function(t)
    }

    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    /**
     * Also matches other types that are both Observer and FunctionAdapter, such as
     * JobOfferObserver, when their delegates are equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionAdapter &&
                getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
