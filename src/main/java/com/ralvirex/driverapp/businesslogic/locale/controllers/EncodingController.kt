/*
 * Converts between strings and bytes using a charset chosen from the code page XamarinController
 * reports, plus fixed ASCII and UTF-8 paths and a CRC32 helper. getBytes and getString look up the
 * charset on every call, so a code-page change takes effect on the next conversion.
 */
package com.ralvirex.driverapp.businesslogic.locale.controllers

import com.ralvirex.driverapp.businesslogic.base.controllers.XamarinController
import com.ralvirex.driverapp.businesslogic.file.utils.moveToByteArray
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.zip.CRC32

object EncodingController {

    internal fun getCharset(): Any? {
        return getCharset(XamarinController.getCodePage())
    }

    /**
     * Unknown code pages, including 0, fall back to windows-1252; for example 1251 yields
     * windows-1251.
     */
    private fun getCharset(codePage: Int): Charset {
        return when (codePage) {
            1250 -> Charset.forName("windows-1250") //  Central European; Central European (Windows)
            1251 -> Charset.forName("windows-1251") //  Cyrillic; Cyrillic (Windows)
            1256 -> Charset.forName("windows-1256") //  Arabic; Arabic (Windows)
            65001 -> Charset.forName("UTF-8") //   Unicode (UTF-8)
            else -> Charset.forName("windows-1252") //  Western European
        }
    }

    fun getBytes(string: String): ByteArray {
        return when (val charset = getCharset()) {
            is Charset -> {
                // Charset.encode substitutes replacement bytes for unmappable characters rather
                // than throwing.
                val byteBuffer = charset.encode(string)
                byteBuffer.moveToByteArray()
            }
            else -> {
                ByteArray(0)
            }
        }
    }

    fun getAsciiBytes(string: String): ByteArray {
        // Non-ASCII characters become '?' bytes.
        return string.toByteArray(Charsets.US_ASCII)
    }

    fun getString(data: ByteArray, encoderType: EncoderType? = null): String {
        // A non-null encoderType overrides the code page; null falls through to the configured
        // charset.
        if (encoderType != null) {
            return when (encoderType) {
                EncoderType.UTF8 -> {
                    Charsets.UTF_8.decode(ByteBuffer.wrap(data)).toString()
                }
                EncoderType.ASCII -> {
                    Charsets.US_ASCII.decode(ByteBuffer.wrap(data)).toString()
                }
            }
        }
        when (val charset = getCharset()) {
            is Charset -> {
                return charset.decode(ByteBuffer.wrap(data)).toString()
            }
            else -> {
                return ""
            }
        }
    }

    /**
     * Returns the unsigned 32-bit checksum widened to Long, so it is never negative; an empty
     * array gives 0.
     */
    fun calculateCRC32(value: ByteArray): Long {
        val crc = CRC32()
        crc.update(value)
        return crc.value
    }
}
