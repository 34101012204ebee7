/*
 * Describes one outgoing REST request with its method, path, query, headers, body, media types,
 * timeout and re-auth mode, and defaults to a JSON GET with GHOST re-auth.
 */
package com.ralvirex.driverapp.businesslogic.base.models

import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder.RestMethod.GET
import com.ralvirex.driverapp.businesslogic.base.models.RequestMediaType.JSON
import com.ralvirex.driverapp.businesslogic.base.models.RequestReAuthType.GHOST

/**
 * Most fields are var, so a holder can be changed after it is built, while method, body, timeout
 * and serverMediaType stay fixed; timeout is null unless it is given.
 */
data class RequestHolder<T>(
  val method: RestMethod = GET,
  var name: String = "",
  var path: String = "",
  var query: String = "",
  var headers: MutableMap<String, String> = mutableMapOf(),
  var retry: Boolean = true,
  var mediaType: RequestMediaType = JSON,
  val body: Any = "",
  val timeout: Long? = null,
  val serverMediaType: String = "application/json",
  var authType: RequestReAuthType = GHOST,
  var expectBadRequest: Boolean = false,
) {
  enum class RestMethod {
    GET,
    POST,
    DELETE,
    PUT,
  }
}
