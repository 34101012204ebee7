/*
 * Supplies Bearer authorization for a Ktor client. addRequestHeaders writes the access token from
 * loadTokens into outgoing requests, and isApplicable accepts a server challenge only for the
 * Bearer scheme and, when set, a matching realm. refreshToken asks refreshTokens for new tokens
 * through tokensHolder after a rejected response. Rejected challenges are logged as warnings under
 * TAG.
 */
package com.ralvirex.driverapp.businesslogic.base.utils.ktorAuth

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController.LogLevel
import io.ktor.client.plugins.auth.AuthProvider
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.auth.AuthScheme
import io.ktor.http.auth.HttpAuthHeader

/**
 * Bearer authentication provider that loads its tokens on demand and refreshes them
 * through a shared [AuthTokenHolder].
 */
@Suppress("TooManyFunctions")
class CloverCustomAuthProvider(
  private val loadTokens: suspend () -> BearerTokens?,
  private val refreshTokens: suspend RefreshTokensParams.() -> BearerTokens?,
  private val sendWithoutRequestCallback: (HttpRequestBuilder) -> Boolean = { true },
  private val realm: String?,
  ) : AuthProvider {
  // Built from loadTokens; only refreshToken reads and replaces its value, while addRequestHeaders
  // calls loadTokens directly.
  private val tokensHolder: AuthTokenHolder<BearerTokens> = AuthTokenHolder(loadTokens)

  @Deprecated(
    message = "Please use sendWithoutRequest function instead",
    replaceWith = ReplaceWith("sendWithoutRequestCallback(HttpRequestBuilder())", "io.ktor.client.request.HttpRequestBuilder")
  )
  // Runs the callback against a fresh, empty builder; with the default callback this is true.
  override val sendWithoutRequest: Boolean
  get() = sendWithoutRequestCallback(HttpRequestBuilder())

  override fun isApplicable(auth: HttpAuthHeader): Boolean {
    if (auth.authScheme != AuthScheme.Bearer) {
      AnalyticsController.log(TAG, "Bearer Auth Provider is not applicable for $auth", LogLevel.WARNING)
      return false
    }
    // A null realm accepts any Bearer challenge. With realm "api", a header Bearer realm="api"
    // passes, but a header without parameters yields null and fails.
    val realmCheck = realm == null ||
        (auth as? HttpAuthHeader.Parameterized)?.parameter("realm") == realm
    if (!realmCheck) AnalyticsController.log(
      TAG, "Bearer Auth Provider is not applicable for this realm", LogLevel.WARNING
    )
    return (realmCheck)
  }

  override suspend fun addRequestHeaders(request: HttpRequestBuilder, authHeader: HttpAuthHeader?) {
    // A null result leaves the request without an Authorization header.
    val token = loadTokens() ?: return

    request.headers {
      // Removing first keeps a single Authorization header when a request is sent again after a
      // refresh.
      remove(HttpHeaders.Authorization)
      append(HttpHeaders.Authorization, "Bearer ${token.accessToken}")
    }
  }

  override suspend fun refreshToken(response: HttpResponse): Boolean {
    val newToken = tokensHolder.setToken {
      // The holder's current tokens go to the callback as the old tokens.
      refreshTokens.invoke(RefreshTokensParams(response.call.client, response, tokensHolder.loadToken()))
    }
    // True only when the callback produced tokens, which lets the plugin retry the failed request.
    return newToken != null
  }

  /**
   * This companion object [TAG] is used to label the log entries produced by this provider.
   */
  companion object {
    val TAG = CustomAuthProvider::class.simpleName ?: "CustomAuthProvider"
  }
}
