package com.ralvirex.driverapp.businesslogic.base.models

import io.ktor.http.ContentType

@Suppress("EnumEntryName")
enum class RequestMediaType(val type: String) {
  URL_ENCODED(ContentType.Application.FormUrlEncoded.contentType),
  JSON(ContentType.Application.Json.contentType);

  /**
   * Any type other than the form-encoded one yields JSON. The receiver entry is never read.
   */
  fun from(type: String): RequestMediaType {
    return when {
      type == ContentType.Application.FormUrlEncoded.contentType -> URL_ENCODED
      type == ContentType.Application.Json.contentType -> JSON
      else -> JSON
    }
  }
}
