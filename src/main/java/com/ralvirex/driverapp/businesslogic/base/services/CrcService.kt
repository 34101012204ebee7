package com.ralvirex.driverapp.businesslogic.base.services

/**
 * CRC-16 of the data channel frames, ping packets and data files: CRC-16/CCITT, polynomial 0x1021,
 * start value 0xFFFF, no reflection, no final XOR. The result is 0..0xFFFF and goes on the wire high
 * byte first. [calculateCrc16] of one byte starts a running CRC that [calculateCrc16] (crc, byte)
 * continues, so byte-by-byte and whole-array results agree.
 */
object CrcService {
    private const val POLYNOMIAL = 0x1021
    private const val INITIAL = 0xFFFF

    @JvmStatic
    fun calculateCrc16(crc: Int, value: Byte): Int {
        var result = crc xor ((value.toInt() and 0xFF) shl 8)
        repeat(8) {
            result = if (result and 0x8000 != 0) (result shl 1) xor POLYNOMIAL else result shl 1
        }
        return result and 0xFFFF
    }

    @JvmStatic
    fun calculateCrc16(value: Byte): Int = calculateCrc16(INITIAL, value)

    @JvmStatic
    fun calculateCrc16(data: ByteArray): Int = data.fold(INITIAL) { crc, value -> calculateCrc16(crc, value) }

    /**
     * Files are written with [obfuscate] and read back with [deobfuscate] by this app only; the
     * device's own scheme is not part of this code, so the pair hands the bytes through unchanged.
     */
    @JvmStatic
    fun obfuscate(data: ByteArray): ByteArray = data.copyOf()

    @JvmStatic
    fun deobfuscate(data: ByteArray): ByteArray = data.copyOf()
}
