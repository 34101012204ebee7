/*
 * Wraps an OkHttp Cookie so that cookies compare and hash by identity: two wrappers are equal when
 * name, domain, path, secure and hostOnly match, whatever their value or expiry. Instances come
 * only from wrap, and the expiry and URL checks defer to the wrapped cookie.
 */
package com.ralvirex.driverapp.util

import okhttp3.Cookie
import okhttp3.HttpUrl

class WrappedCookie private constructor(
        val cookie: Cookie
) {
    fun unwrap(): Cookie {
        return cookie
    }

    val isExpired: Boolean
        get() = cookie.expiresAt < System.currentTimeMillis()

    fun matches(url: HttpUrl): Boolean {
        return cookie.matches(url)
    }

    override fun equals(other: Any?): Boolean {
        if(other !is WrappedCookie) return false
        return other.cookie.name == cookie.name &&
                other.cookie.domain == cookie.domain &&
                other.cookie.path == cookie.path &&
                other.cookie.secure == cookie.secure &&
                other.cookie.hostOnly == cookie.hostOnly
    }

    /**
     * Hashes the same fields that equals compares, so equal wrappers get equal hashes.
     */
    override fun hashCode(): Int {
        var hash = 17
        hash = hash * 31 + cookie.name.hashCode()
        hash = hash * 31 + cookie.domain.hashCode()
        hash = hash * 31 + cookie.path.hashCode()
        hash = hash * 31 + if(cookie.secure) 0 else 1
        hash = hash * 31 + if(cookie.hostOnly) 0 else 1
        return hash
    }

    companion object {
        fun wrap(cookie: Cookie): WrappedCookie {
            return WrappedCookie(cookie)
        }
    }
}
