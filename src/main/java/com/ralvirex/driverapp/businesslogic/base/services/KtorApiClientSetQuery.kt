package com.ralvirex.driverapp.businesslogic.base.services

import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import io.ktor.http.URLBuilder
import kotlin.jvm.internal.Lambda

// Class invoked on demand of each request. Used to set the query if provided
internal class KtorApiClientSetQuery(private val holder: RequestHolder<*>) : Lambda<Unit>(2), Function2<URLBuilder, URLBuilder, Unit> {
  override fun invoke(url: URLBuilder, it: URLBuilder) {
    // An empty query leaves the URL untouched.
    if (holder.query.isNotEmpty()) { // Check that a query has been sent
      // For example, "a=1&b=2" gives the pairs "a=1" and "b=2", which are appended as a→1 and b→2.
      val queries = holder.query.split("&") // Seperating each query
      for (query in queries) { // go through each individual query
        val key = query.split("=")
          .toTypedArray()[0] // Seperate it again to get the key and the value
        val value = query.split("=", limit = 2)
          .getOrElse(1) { "" } // Seperate it again to get the key and the value
        // Append adds a value, so a repeated key gives several values rather than replacing one.
        url.parameters.append(
          key,
          value
        ) // Append the key and the value to the request
      }
    }
  }
}
