/*
 * XORs each byte with a rolling key held in this shared object; reset seeds the key from the
 * system id, and encode or decode advance it from the ciphertext byte, so both sides must reset
 * and then handle the same bytes in the same order.
 */
package com.ralvirex.driverapp.businesslogic.udp.security

import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import kotlin.experimental.xor

object SimpleSecurity : CommsSecurity() {
    private var codeByte: Byte = 0

    override fun reset() {
        codeByte = initialCodeByte()
    }

    override fun encode(data: Byte): Byte {
        val encoded = (data xor codeByte).toByte()
        codeByte = nextCodeByte(encoded)
        return encoded
    }

    override fun decode(data: Byte): Byte {
        val decoded = (codeByte xor data).toByte()
        codeByte = nextCodeByte(data)
        return decoded
    }

    private fun initialCodeByte(): Byte {
        val systemId = ApiConfiguration.systemId
        return nextCodeByte((systemId + ((systemId shr 8) and 0xff)).toByte())
    }

    /**
     * The result wraps to a byte; for example, 0 gives 53 and 1 gives 90.
     */
    private fun nextCodeByte(codeByte: Byte) = (codeByte * 37 + 53).toByte()
}
