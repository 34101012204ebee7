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

object GoToWelcomeScreenClover {

	/**
	 * Calls Clover Terminal to go to welcome screen.
	 *
	 * @param deviceId Unique ID of the Clover device on the local network.
	 * @param podId POD assigned to the Clover device.
	 * @param onComplete Unit action called after response from server.
	 */
	@JvmStatic
	fun perform(deviceId: String, podId: String, onComplete: (ApiResponse<Unit>) -> Unit) {
		// Fire-and-forget: perform returns at once, and onComplete later runs on an IO thread
		// rather than the caller's, so UI callers must switch threads themselves.
		CoroutineScope(Dispatchers.IO).launch {
			val request = CloverRequest.getHolder<Unit>(
				RequestHolder.RestMethod.POST,
				CloverRequest.HeaderType.GENERAL,
				"v1/device/welcome",
				null,
				deviceId,
				podId,
				"Clover Welcome",
				null,
				false
			).apply {
				// Set before the call so makeNetworkCall sees the Clover re-auth type.
				authType = RequestReAuthType.CLOVER
			}

			val response = withContext(NETWORK) {
				// The reply body is read as Unit, so only success or failure reaches onComplete.
				KtorApiClient.makeNetworkCall(
					request,
					ApiConfiguration.WebApiAddress(CloverRequest.cloverUrl(), 443, ApiConfiguration.SCHEME.HTTPS)
				) { httpResponse -> httpResponse.body<Unit>() }
			}
			onComplete(response)
		}
	}
}
