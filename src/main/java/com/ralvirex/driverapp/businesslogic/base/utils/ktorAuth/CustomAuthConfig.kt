package com.ralvirex.driverapp.businesslogic.base.utils.ktorAuth

import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams
import io.ktor.client.request.HttpRequestBuilder

/**
 * What [customAuth] and [cloverCustomAuth] blocks set: how tokens are loaded and refreshed, which
 * requests carry them unasked, and the realm a challenge must name (any when null).
 */
class CustomAuthConfig {
    internal var _refreshTokens: suspend RefreshTokensParams.() -> BearerTokens? = { null }
    internal var _loadTokens: suspend () -> BearerTokens? = { null }
    internal var _sendWithoutRequest: (HttpRequestBuilder) -> Boolean = { true }

    var realm: String? = null

    fun refreshTokens(block: suspend RefreshTokensParams.() -> BearerTokens?) {
        _refreshTokens = block
    }

    fun loadTokens(block: suspend () -> BearerTokens?) {
        _loadTokens = block
    }

    fun sendWithoutRequest(block: (HttpRequestBuilder) -> Boolean) {
        _sendWithoutRequest = block
    }
}
