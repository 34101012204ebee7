package com.ralvirex.driverapp.fragment.jobOffer

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * Observer class for ride offers, stores reference to a lambda function and
 * executes it when the value is updated
 */
internal class JobOfferObserver(private val function: (RideOffer?) -> Unit): Observer<RideOffer?>,
        FunctionAdapter {

    override fun onChanged(t: RideOffer?) {
        function(t)
    }

    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    /**
     * Equality depends only on the wrapped function, so another observer adapter around the same
     * lambda matches this one when it is removed or looked up.
     */
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionAdapter &&
                getFunctionDelegate() == other.getFunctionDelegate()
    }

    /**
     * Hashing the delegate keeps hashCode consistent with equals.
     */
    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
