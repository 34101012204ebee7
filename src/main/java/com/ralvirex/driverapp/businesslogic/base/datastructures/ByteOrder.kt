/*
 * Picks which end of a multi-byte value ByteWriter emits first.
 */
package com.ralvirex.driverapp.businesslogic.base.datastructures

enum class ByteOrder {
    LITTLE_ENDIAN, BIG_ENDIAN
}
