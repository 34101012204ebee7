package com.ralvirex.driverapp.businesslogic.base.services

import io.ktor.client.plugins.HttpTimeout
import kotlin.jvm.internal.Lambda

// Class invoked on demand of each request.
// Used to set the timeout of a request
internal class KtorApiClientSetTimeOut(private val timeoutMillis: Long) : Lambda<Unit>(1), Function1<HttpTimeout.HttpTimeoutCapabilityConfiguration, Unit> {
  override fun invoke(timeout: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
    // Only the request timeout is set here; connect and socket timeouts are left unchanged.
    timeout.requestTimeoutMillis = timeoutMillis
  }
}
