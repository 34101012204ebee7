/*
 * Installs Ktor's Auth plugin with a custom bearer provider. cloverCustomAuth builds a
 * CustomAuthConfig from the caller's block. It then registers a CloverCustomAuthProvider with that
 * config's load, refresh and send-without-request callbacks and its realm. addCloverReAuth
 * supplies callbacks that load the token from ApiConfiguration.cloverToken and, on refresh, fetch
 * a new one through GetCloverToken.
 */
package com.ralvirex.driverapp.businesslogic.base.utils.ktorAuth

import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.clover.services.GetCloverToken

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens

fun Auth.cloverCustomAuth(block: CustomAuthConfig.() -> Unit) {
    // The block runs before the provider is built, so every callback it sets is captured at this
    // point.
    val config = CustomAuthConfig().apply(block)

    with(providers) {
        add(
            CloverCustomAuthProvider(
                loadTokens = config._loadTokens,
                refreshTokens = config._refreshTokens,
                sendWithoutRequestCallback = config._sendWithoutRequest,
                realm = config.realm
            )
        )
    }
}

fun HttpClientConfig<*>.addCloverReAuth() {
    install(Auth) {
        cloverCustomAuth {
            // The refresh-token slot is always empty; only the access token is used.
            loadTokens { BearerTokens(ApiConfiguration.cloverToken, "") }
            refreshTokens {
                val response = GetCloverToken.perform()
                // On any non-success response no refreshed token is returned and the stored token
                // stays as it was.
                var token = ""
                if (response is ApiResponse.Success) {
                    // Double quotes are stripped from the body, so a body of "abc" in quotes
                    // becomes abc.
                    token = response.data.replace("\"", "")
                    // Keep the refreshed token for later requests.
                    ApiConfiguration.cloverToken = token
                }
                if (response is ApiResponse.Success) BearerTokens(token, "") else null
            }
        }
    }
}
