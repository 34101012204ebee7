/*
 * Fetches fresh channel end points once the base system or web API is reported unreachable, and
 * limits how often it asks. onBaseUnreachable, or setting webApiUnreachable from outside, leads
 * into getLatestEndpoints. That function returns early unless a failure flag is set or this is the
 * first call, no fetch is running, and enough time has passed since the last response. The fetch
 * runs on an IO-scope coroutine. When it completes, it clears the failure flags and the attempt
 * count, and a non-null result is stored through updateEndPoints before the connection list is
 * refreshed.
 */
package com.ralvirex.driverapp.businesslogic.base.controllers

import com.ralvirex.driverapp.businesslogic.SystemTime
import com.ralvirex.driverapp.businesslogic.auth.controllers.AuthenticationController
import com.ralvirex.driverapp.businesslogic.devicesecurity.controllers.DeviceSecurityController
import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import com.ralvirex.driverapp.businesslogic.network.models.MdtEndPoints

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object EndPointRequester {

    /**
     * This flag is set when a fetch is launched and cleared when it returns. While it is set,
     * getLatestEndpoints, onBaseContact and onBaseUnreachable do nothing, and canDisconnect is
     * false.
     */
    var inProgress = false
    private var baseUnreachable = false
    var webApiUnreachable = false

    private var attempts = 0

    val canDisconnect get() = !inProgress
    private var lastBaseContactTime = SystemTime.now
    /**
     * This starts one long interval before the object is created, so the elapsed time logged on
     * the first call is at least 600000 ms.
     */
    private var lastResponseTime = lastBaseContactTime - LONG_REQUEST_INTERVAL

    private var job: Job? = null
    /**
     * This stays true until the first fetch is launched, which lets the first call skip both the
     * failure check and the interval check.
     */
    private var first = true

    //Every minute for 10 minutes then every 10 minutes.
    private const val SHORT_REQUEST_INTERVAL = 60000
    private const val LONG_REQUEST_INTERVAL = 600000
    /**
     * Attempt counts 0 to 9 use the 60000 ms gap; from 10 on, the 600000 ms gap applies.
     */
    private const val ATTEMPTS_BEFORE_LONG_INTERVAL = 10

    suspend fun getLatestEndpoints() {
        AnalyticsController.log("EndPointRequester", "getLatestEndpoints $baseUnreachable $webApiUnreachable $inProgress")
        if(!baseUnreachable && !webApiUnreachable && !first) return     //if we haven't failed just return
        if(inProgress) return                                           //if the request is already in progress return

        val now = SystemTime.now
        val requestInterval = if(attempts < ATTEMPTS_BEFORE_LONG_INTERVAL) SHORT_REQUEST_INTERVAL else LONG_REQUEST_INTERVAL
        AnalyticsController.log("EndPointRequester", "Requesting channel end points... " + (now - lastResponseTime))
        // Example: with attempts at 3 and the last response 45000 ms ago, 45000 < 60000, so the
        // call returns; at 61000 ms it goes ahead.
        if(now - lastResponseTime < requestInterval && !first) return //if the time since the last request is less than the request interval return
        first = false
        inProgress = true
        attempts++

        job?.cancel()
        // The caller returns without waiting for the network, because the fetch runs in its own
        // IO-scope job.
        job = CoroutinesUtility.IOScope().launch {
            AnalyticsController.log("EndPointRequester", "updateEndPoints endpoints requested")
            val endpoints = AuthenticationController.getEndpoints()
            AnalyticsController.log("EndPointRequester", "updateEndPoints endpoints recieved")
            // These resets run after getEndpoints returns, whether or not it gave end points, so a
            // null result still clears both failure flags and starts the interval from now.
            inProgress = false
            lastResponseTime = SystemTime.now
            job = null
            baseUnreachable = false
            webApiUnreachable = false
            attempts = 0

            endpoints?.let {
                AnalyticsController.log("EndPointRequester", "updateEndPoints endpoints not null $it")
                // Storing runs in a further coroutine, and the connection list is refreshed only
                // when updateEndPoints reports true.
                CoroutinesUtility.IOScope().launch {
                    if (updateEndPoints(it)) {
                        AnalyticsController.log("EndPointRequester", "updateEndPoints true")
                        XamarinController.updateConnectionList()
                    } else {
                        AnalyticsController.log("EndPointRequester", "updateEndPoints false")
                    }
                }
            }
        }
    }

    /**
     * Applies the settings, HTTPS flag and TCP comms setting, saves the config, then signals the
     * host change. It always returns true.
     */
    private suspend fun updateEndPoints(aEndPoints: MdtEndPoints) : Boolean {
        DeviceSecurityController.setEndPointsSettings(aEndPoints)
        DeviceSecurityController.setWebApiHttps(aEndPoints.useHttps)
        DeviceSecurityController.setTcpSystemComms(aEndPoints.tcpSystemComms)
        DeviceSecurityController.saveConfig()
        XamarinController.remoteHostChanged()
        return true
    }

    /**
     * While a fetch runs, the contact is ignored entirely. This clears only the base flag, not
     * webApiUnreachable.
     */
    suspend fun onBaseContact() {
        AnalyticsController.log("EndPointRequester", "onBaseContact $inProgress")
        if (!inProgress) {
            lastBaseContactTime = SystemTime.now
            XamarinController.onBaseSystemDataReceived()
            baseUnreachable = false
            attempts = 0
        }
    }

    /**
     * This is ignored during a running fetch, so the base flag is not set then.
     */
    suspend fun onBaseUnreachable() {
        AnalyticsController.log("EndPointRequester", "onBaseUnreachable $inProgress")
        if (!inProgress) {
            baseUnreachable = true
            getLatestEndpoints()
        }
    }
}
