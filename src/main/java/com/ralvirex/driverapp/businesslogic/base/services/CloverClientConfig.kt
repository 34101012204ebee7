package com.ralvirex.driverapp.businesslogic.base.services

import com.ralvirex.driverapp.businesslogic.base.utils.ktorAuth.addCloverReAuth

import io.ktor.client.HttpClientConfig

/** Ktor config block for the Clover API variant: [addCloverReAuth] then [KtorApiClient.makeCommonHttp]. */
internal object CloverClientConfig : (HttpClientConfig<*>) -> Unit {
    override fun invoke(httpClient: HttpClientConfig<*>) {
        // The Clover re-auth is installed first, and the shared plugins are added after it.
        httpClient.addCloverReAuth()
        with(KtorApiClient) { httpClient.makeCommonHttp() }
    }
}
