/*
 * Routes retry requests for both response types to the current activity's retryDialog and returns
 * the UUID it produces.
 */
package com.ralvirex.driverapp

import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.RalvirexMessenger
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider
import java.util.UUID

class GeneralRetryProvider : RetryProvider {
    /**
     * Both overloads depend on MainApplication reporting a MainActivity as the current activity at
     * call time.
     */
    override fun retry(response: WebAPIConnection.ResponseObject): UUID =
        (MainApplication.getCurrentActivity() as MainActivity).retryDialog(response)

    override fun retry(response: RalvirexMessenger.ResponseObject): UUID =
        (MainApplication.getCurrentActivity() as MainActivity).retryDialog(response)
}
