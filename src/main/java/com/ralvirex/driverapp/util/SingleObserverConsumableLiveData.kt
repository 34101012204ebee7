/*
 * Wraps a MutableLiveData so each value reaches one observer once: after delivery the inner
 * LiveData is swapped for an empty one and the same observer is re-registered, so a later observe
 * sees no old value. Either one lifecycle-bound or one forever observer may be attached, not both;
 * mixing them throws. A value set before anyone observes waits in a new inner LiveData until the
 * first observe, unless clear discards it.
 */
package com.ralvirex.driverapp.util

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class SingleObserverConsumableLiveData<T> : LifecycleEventObserver {

    /**
     * Replaced on each delivery, on clear and on owner destroy, so no reference to it should be
     * kept.
     */
    private var inner: MutableLiveData<T>? = null

    private var innerObserver: InnerObserver? = null
    private inner class InnerObserver(val owner: LifecycleOwner, val observer: Observer<T>) : Observer<T> {
        override fun onChanged(t: T) {
            observer.onChanged(t)
            reset(this)
        }
    }

    private var observerForever: InnerForeverObserver? = null
    private inner class InnerForeverObserver(val observer: Observer<T>) : Observer<T> {
        override fun onChanged(t: T) {
            observer.onChanged(t)
            reset(this)
        }
    }

    val value: T? get() = inner?.value

    /**
     * Calls MutableLiveData.setValue, so it must run on the main thread; postValue hops there
     * first. With no inner yet the value is stored in a new LiveData.
     */
    fun setValue(value: T) {
        this.inner?.setValue(value) ?: kotlin.run {
            this.inner = MutableLiveData(value)
        }
    }

    fun observe(owner: LifecycleOwner, observer: Observer<T>) {
        observe(owner, false, observer)
    }

    /**
     * If clear is true, the inner live data will be replaced
     */
    fun observe(owner: LifecycleOwner, clear: Boolean = false, observer: Observer<T>) {
        if (observerForever != null) {
            throw RuntimeException("Only use this class is you plan to observe the live data from one place")
        }

        // Create a new inner live data if it's null or if clear is true
        if (inner == null || clear) {
            inner = MutableLiveData()
        }
        // Detaches the previous owner so only the latest observe call receives values.
        innerObserver?.let { inner?.removeObservers(it.owner) }

        innerObserver = InnerObserver(owner, observer)
        inner!!.observe(owner, innerObserver!!)

        // Lets onStateChanged clear state when this owner is destroyed.
        owner.lifecycle.addObserver(this)
    }

    fun observeForever(observer: Observer<T>, clear: Boolean = false) {
        if (innerObserver != null) {
            throw RuntimeException("Only use this class is you plan to observe the live data from one place")
        }

        // Create a new inner live data if it's null or if clear is true
        if (inner == null || clear) {
            inner = MutableLiveData()
        }
        observerForever?.let { inner?.removeObserver(it) }

        observerForever = InnerForeverObserver(observer)
        inner!!.observeForever(observerForever!!)
    }

    fun postValue(value: T) {
        Handler(Looper.getMainLooper()).post {
            setValue(value)
        }
    }

    /**
     * Runs after the wrapped observer: the fresh LiveData holds no value, so the delivered value
     * is consumed and the value property reads null.
     */
    private fun reset(observer: InnerObserver) {
        inner?.removeObservers(observer.owner)

        inner = MutableLiveData()
        inner!!.observe(observer.owner, observer)
    }

    private fun reset(observer: InnerForeverObserver) {
        inner?.removeObserver(observer)

        inner = MutableLiveData()
        inner!!.observeForever(observer)
    }

    fun removeObservers(owner: LifecycleOwner) {
        if (innerObserver?.owner == owner) {
            inner?.removeObservers(owner)
            innerObserver = null
        }
    }

    fun removeObserver(observer: Observer<T>) {
        if (observerForever?.observer == observer) {
            inner?.removeObserver(observerForever!!)
            observerForever = null
        }
    }

    /**
     * When the current owner is destroyed the pending value and the lifecycle observer are dropped, which also lets
     * observeForever be used afterwards.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Destroy events from any owner other than the attached one are ignored.
        if (event.targetState == Lifecycle.State.DESTROYED && innerObserver?.owner == source) {
            inner = MutableLiveData()
            innerObserver = null
        }
    }
}
