/*
 * Pass-through scheme: it holds no state and returns bytes unchanged.
 */
package com.ralvirex.driverapp.businesslogic.udp.security

object NoSecurity : CommsSecurity() {
    override fun reset() { }
    override fun encode(data: Byte): Byte = data
    override fun decode(data: Byte): Byte = data
}
