package com.ralvirex.driverapp.businesslogic.base.services

import io.ktor.client.plugins.HttpTimeout

/** Ktor [HttpTimeout.HttpTimeoutCapabilityConfiguration] block: applies a 60 second limit to all three timeouts. */
internal object HttpTimeoutConfig : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    override fun invoke(install: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        // Each limit is 60000 ms, or 60 s, covering the whole call, connecting, and silence
        // between data packets.
        install.requestTimeoutMillis = 60000L
        install.connectTimeoutMillis = 60000L
        install.socketTimeoutMillis = 60000L
    }
}
