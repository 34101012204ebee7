/*
 * Identifies a server by host and port, and bases equality, hashing and ordering on those two
 * fields alone.
 */
package com.ralvirex.driverapp.businesslogic.network.models

import kotlinx.serialization.Serializable

@Serializable
data class MdtEndPoint(var host: String = "", var port: Int = 0) : Comparable<MdtEndPoint> {
    override fun toString(): String = "${host}:${port}"

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other !is MdtEndPoint)
            return false
        if (host != other.host)
            return false
        return port == other.port
    }

    /**
     * Uses the same fields as equals, so equal endpoints always hash alike.
     */
    override fun hashCode(): Int = 31 * host.hashCode() + port

    /**
     * Orders by host first and uses the port only when the hosts match, so a:443 sorts after a:80
     * but before b:1.
     */
    override fun compareTo(other: MdtEndPoint): Int =
        (host.compareTo(other.host)
            .takeIf { it != 0 } ?: port.compareTo(other.port))
}
