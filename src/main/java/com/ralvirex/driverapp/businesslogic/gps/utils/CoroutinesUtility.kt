/*
 * Each IOScope call creates a new, separate scope backed by the IO dispatcher.
 */
package com.ralvirex.driverapp.businesslogic.gps.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

object CoroutinesUtility {
    fun IOScope(): CoroutineScope = CoroutineScope(Dispatchers.IO)
}
