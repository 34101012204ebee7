/*
 * Keeps OkHttp cookies in an in-memory set, wrapped as WrappedCookie. Every method is synchronized
 * on the jar, so loads, saves and clear() never overlap.
 */
package com.ralvirex.driverapp.util

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class MemoryCookieJar : CookieJar {
   private val cache: MutableSet<WrappedCookie> = mutableSetOf()

   @Synchronized
   override fun loadForRequest(url: HttpUrl): MutableList<Cookie> {
      // Expired cookies are purged on every load. Filtering into a copy first avoids changing the
      // set while iterating over it.
      for (expired: WrappedCookie in cache.filter { it.isExpired }.toSet()) {
         cache.remove(expired)
      }

      return cache.filter { it.matches(url) }.map { it.unwrap() }.toMutableList()
   }

   @Synchronized
   override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
      val wrappedCookies = MutableList(cookies.size) { WrappedCookie.wrap(cookies[it]) }

      // Removing first lets each incoming cookie replace a stored one that compares equal, because
      // addAll would skip elements already in the set.
      for (cookie: WrappedCookie in wrappedCookies) {
         cache.remove(cookie)
      }

      cache.addAll(wrappedCookies)
   }

   @Synchronized
   fun clear() {
      cache.clear()
   }
}
