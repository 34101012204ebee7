package com.ralvirex.driverapp.businesslogic.base.utils.ktorAuth

import com.ralvirex.driverapp.businesslogic.base.controllers.Authenticate
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.statement.request

/**
 * Provides the ability for the app to customise the bearer auth provider.
 */
fun Auth.customAuth(block: CustomAuthConfig.() -> Unit) {
  val config = CustomAuthConfig()
  config.block()
  // The provider is built after the block runs, so it captures every setting the block made.
  providers.add(
    CustomAuthProvider(config._loadTokens, config._refreshTokens, config._sendWithoutRequest, config.realm)
  )
}

/**
 * Adds the ghost re-authentication to a client.
 */
fun HttpClientConfig<*>.addGhostReAuth() {
  install(Auth) {
    customAuth {
      loadTokens {
        BearerTokens(ApiConfiguration.webApiToken ?: "", "")
      }

      refreshTokens {

        // Only re-authenticate when the failed request was sent with the current token.
        if (this.response.request.headers["Driver-Session"] == ApiConfiguration.webApiToken)
        {
          // The new token replaces the shared value, so later requests pick it up through
          // loadTokens.
          Authenticate.perform()?.token?.let { ApiConfiguration.webApiToken = it }
        }

        // re-extract the authorisation header.
        BearerTokens(ApiConfiguration.webApiToken ?: "", "")
      }
    }
  }
}
