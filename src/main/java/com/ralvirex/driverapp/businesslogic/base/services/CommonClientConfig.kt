package com.ralvirex.driverapp.businesslogic.base.services

import io.ktor.client.HttpClientConfig

/** Ktor config block for the common (non-Ghost/Clover) API variant. */
internal object CommonClientConfig : (HttpClientConfig<*>) -> Unit {
    override fun invoke(httpClient: HttpClientConfig<*>) {
        // This variant gets only the shared plugins and adds no re-auth handling.
        with(KtorApiClient) { httpClient.makeCommonHttp() }
    }
}
