/*
 * Lets Ktor's content negotiation plugin encode and decode bodies as JSON through one shared
 * serializer instance.
 */
package com.ralvirex.driverapp.businesslogic.base.services

import com.ralvirex.driverapp.businesslogic.utils.JsonSerializer

import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json

/** Ktor [ContentNegotiation.Config] block: installs [JsonSerializer]'s [kotlinx.serialization.json.Json] config. */
private object ContentNegotiationConfig : (ContentNegotiation.Config) -> Unit {
    override fun invoke(install: ContentNegotiation.Config) {
        // Passing the shared Json instance means its settings, not Ktor's defaults, govern body
        // encoding.
        install.json(JsonSerializer.jsonSerializer)
    }
}
