/*
 * Checks whether the device currently has validated internet access, using the ConnectivityManager
 * obtained from the app-wide context that AppContext returns.
 */
package com.ralvirex.driverapp.businesslogic.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import com.ralvirex.driverapp.businesslogic.base.utils.AppContext

object Connectivity {
    /**
     * Returns true when the active network offers internet access that has been validated.
     */
    @Throws(Exception::class)
    fun hasInternet(): Boolean {
        val connectivityManager = AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // With no active network there is nothing to inspect, so the answer is false.
        val currentNetwork = connectivityManager.activeNetwork ?: return false

        val networkCapabilities = connectivityManager.getNetworkCapabilities(currentNetwork) ?: return false

        // Both flags are needed: INTERNET only means the network claims internet access, while
        // VALIDATED means the system's own check succeeded, so a network behind a captive portal
        // yields false.
        return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
