package com.ralvirex.driverapp.businesslogic.base.services

import com.ralvirex.driverapp.businesslogic.base.utils.ktorAuth.addGhostReAuth

import io.ktor.client.HttpClientConfig

/** Ktor config block for the Ghost API variant: [addGhostReAuth] then [KtorApiClient.makeCommonHttp]. */
internal object GhostClientConfig : (HttpClientConfig<*>) -> Unit {
    override fun invoke(httpClient: HttpClientConfig<*>) {
        // The Ghost re-auth is installed first, and the shared plugins are added after it.
        httpClient.addGhostReAuth()
        with(KtorApiClient) { httpClient.makeCommonHttp() }
    }
}
