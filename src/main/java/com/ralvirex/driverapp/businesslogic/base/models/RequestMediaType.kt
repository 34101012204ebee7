/*
 * Ties each request media type to its Ktor content-type string.
 */
package com.ralvirex.driverapp.businesslogic.base.models

import io.ktor.http.ContentType

@Suppress("EnumEntryName")
enum class RequestMediaType(val type: String) {
  URL_ENCODED(ContentType.Application.FormUrlEncoded.toString()),
  JSON(ContentType.Application.Json.toString());

  /**
   * Matches the exact string only, so any other value, such as text/plain, falls back to JSON.
   */
  fun from(type: String): RequestMediaType {
    return when {
      type == ContentType.Application.FormUrlEncoded.toString() -> URL_ENCODED
      type == ContentType.Application.Json.toString() -> JSON
      else -> JSON
    }
  }
}
