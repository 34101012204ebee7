package com.ralvirex.driverapp.businesslogic.utils

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json

/**
 * The JSON settings shared by the web clients: unknown keys are ignored and null properties left out.
 */
object JsonSerializer {
    @OptIn(ExperimentalSerializationApi::class)
    val jsonSerializer = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /** A byte array as one Base64 string. */
    object ByteArrayBase64Serializer : KSerializer<ByteArray> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("ByteArrayBase64", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: ByteArray) = encoder.encodeString(Base64.encode(value))

        override fun deserialize(decoder: Decoder): ByteArray = Base64.decode(decoder.decodeString())
    }
}
