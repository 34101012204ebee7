package com.ralvirex.driverapp.businesslogic.clover.services

import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.models.RequestReAuthType
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.clover.cloverUrl
import io.ktor.client.call.body
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.JvmStatic

object HardResetClover {

	/**
	 * Calls Clover Terminal to hard reset the device.
	 *
	 * @param deviceId Unique ID of the Clover device on the local network.
	 * @param podId POD assigned to the Clover device.
	 * @param onComplete Unit action called after response from server.
	 */
	@JvmStatic
	fun perform(deviceId: String, podId: String, onComplete: (ApiResponse<Unit>) -> Unit) {
		// Returns before the reset is sent; onComplete runs on an IO thread, so callers touching
		// UI must move to the main thread.
		CoroutineScope(Dispatchers.IO).launch {
			val request = CloverRequest.getHolder<Unit>(
				RequestHolder.RestMethod.POST,
				CloverRequest.HeaderType.GENERAL,
				"v1/device/reset",
				null,
				deviceId,
				podId,
				"Clover Reset",
				"{}"
			).apply {
				// Must be set before makeNetworkCall so the request carries the Clover re-auth
				// type.
				authType = RequestReAuthType.CLOVER
			}

			val response = withContext(NETWORK) {
				// Targets cloverUrl() over HTTPS on port 443; the reply body is discarded as Unit.
				KtorApiClient.makeNetworkCall(
					request,
					ApiConfiguration.WebApiAddress(CloverRequest.cloverUrl(), 443, ApiConfiguration.SCHEME.HTTPS)
				) { httpResponse -> httpResponse.body<Unit>() }
			}
			onComplete(response)
		}
	}
}
