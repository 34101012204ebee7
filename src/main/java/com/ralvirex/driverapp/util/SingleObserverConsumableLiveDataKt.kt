/*
 * Shorthands for postValue, with a no-argument form for Unit events.
 */
package com.ralvirex.driverapp.util

fun SingleObserverConsumableLiveData<Unit>.post() {
    postValue(Unit)
}

fun <T> SingleObserverConsumableLiveData<T>.post(data: T) {
    postValue(data)
}
