/*
 * Defines a per-byte reversible transform with a reset; create picks the pass-through object for
 * level 0 and the XOR scheme otherwise.
 */
package com.ralvirex.driverapp.businesslogic.udp.security

abstract class CommsSecurity {
    companion object {
        fun create(securityLevel: Byte): CommsSecurity = when(securityLevel) {
            0.toByte() -> NoSecurity
            else -> SimpleSecurity
        }
    }

    abstract fun reset()
    abstract fun encode(data: Byte): Byte
    abstract fun decode(data: Byte): Byte
}
