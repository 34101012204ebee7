/*
 * Plugs into Ktor's Auth plugin to put the session token on requests and to refresh it after a
 * 401. Each request takes the token straight from loadTokens. refreshToken runs refreshTokens
 * through tokensHolder, which lets only one refresh run at a time and supplies the previous
 * tokens. A non-null result lets Ktor send the request again.
 */
package com.ralvirex.driverapp.businesslogic.base.utils.ktorAuth

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController.LogLevel
import com.ralvirex.driverapp.businesslogic.base.utils.WebApiConstants
import io.ktor.client.plugins.auth.AuthProvider
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.statement.HttpResponse
import io.ktor.http.auth.AuthScheme
import io.ktor.http.auth.HttpAuthHeader

/**
 * The web API's session provider: sends the session token in the Driver-Session header and, when
 * the server answers 401, gets a new one through refreshTokens and lets the request be sent again.
 */
class CustomAuthProvider(
    private val loadTokens: suspend () -> BearerTokens?,
    private val refreshTokens: suspend RefreshTokensParams.() -> BearerTokens?,
    private val sendWithoutRequestCallback: (HttpRequestBuilder) -> Boolean = { true },
    private val realm: String?,
) : AuthProvider {
    // Built over the same loadTokens, so the first refresh loads the old tokens once. It is read
    // only in refreshToken.
    private val tokensHolder: AuthTokenHolder<BearerTokens> = AuthTokenHolder(loadTokens)

    // This form has no request to look at, so it asks the callback about an empty builder.
    @Deprecated("Please use sendWithoutRequest function instead")
    override val sendWithoutRequest: Boolean
        get() = sendWithoutRequestCallback(HttpRequestBuilder())

    override fun sendWithoutRequest(request: HttpRequestBuilder): Boolean = sendWithoutRequestCallback(request)

    override fun isApplicable(auth: HttpAuthHeader): Boolean {
        if (auth.authScheme != AuthScheme.Bearer) {
            AnalyticsController.log(TAG, "Auth Provider is not applicable for $auth", LogLevel.WARNING)
            return false
        }
        // With no realm, any Bearer challenge is accepted. With a realm, the challenge must carry
        // a matching realm parameter, so a challenge without parameters is refused.
        return realm == null || (auth as? HttpAuthHeader.Parameterized)?.parameter("realm") == realm
    }

    override suspend fun addRequestHeaders(request: HttpRequestBuilder, authHeader: HttpAuthHeader?) {
        // A null token leaves the request without the session header.
        val token = loadTokens() ?: return

        request.headers {
            // Removing first leaves exactly one header value even if the builder already holds
            // one.
            remove(WebApiConstants.AUTH_SESSION_HEADER)
            append(WebApiConstants.AUTH_SESSION_HEADER, token.accessToken)
        }
    }

    override suspend fun refreshToken(response: HttpResponse): Boolean {
        val newToken = tokensHolder.setToken {
            refreshTokens.invoke(RefreshTokensParams(response.call.client, response, tokensHolder.loadToken()))
        }
        return newToken != null
    }

    companion object {
        val TAG = CustomAuthProvider::class.simpleName ?: "CustomAuthProvider"
    }
}
