/*
 * Saves cookies from two responses for the same URL, then checks which cookies loadForRequest
 * returns: a cookie saved again under the same name replaces its earlier value, and a cookie that
 * has expired is left out.
 */
package com.ralvirex.driverapp.util

import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Test

class MemoryCookieJarTest {
    private val url = "https://dispatch.example/api/driverapp/Authenticate".toHttpUrl()

    private fun cookie(name: String, value: String, expiresAt: Long = Long.MAX_VALUE) =
        Cookie.Builder().name(name).value(value).domain("dispatch.example").path("/").expiresAt(expiresAt).build()

    @Test
    fun newCookieReplacesTheCachedOneAndExpiredOnesAreNotSent() {
        val jar = MemoryCookieJar()
        jar.saveFromResponse(url, listOf(cookie("session", "one"), cookie("old", "x", System.currentTimeMillis() + 50)))
        jar.saveFromResponse(url, listOf(cookie("session", "two")))
        // The 100 ms sleep outlasts the 50 ms lifetime of "old".
        Thread.sleep(100)

        val sent = jar.loadForRequest(url)

        assertEquals(listOf("session=two"), sent.map { "${it.name}=${it.value}" })
    }
}
