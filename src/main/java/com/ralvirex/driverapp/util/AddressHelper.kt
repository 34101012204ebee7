package com.ralvirex.driverapp.util

import java.util.Locale

/**
 * Address text as the dispatch system sends it is often all capitals. This puts it in the case a
 * driver reads easily.
 */
object AddressHelper {

    /**
     * Each word gets a capital first letter and a lower-case rest ("HIGH STREET" becomes "High
     * Street"), also after a hyphen, slash, bracket or apostrophe ("O'NEIL" becomes "O'Neil"), but
     * a closing "'S" stays lower ("ST MARY'S" becomes "St Mary's"). Words holding a digit, such as
     * postcodes and house numbers ("ls1", "10a"), are put in capitals. Spacing is kept; null gives
     * "".
     */
    @JvmStatic
    fun fixCaseForAddress(address: String?): String {
        if (address == null) return ""

        val result = StringBuilder(address.length)
        val word = StringBuilder()
        for (c in address) {
            if (c.isWhitespace()) {
                result.append(fixWord(word.toString())).append(c)
                word.setLength(0)
            } else {
                word.append(c)
            }
        }
        result.append(fixWord(word.toString()))
        return result.toString()
    }

    private fun fixWord(word: String): String {
        if (word.isEmpty()) return word
        if (word.any { it.isDigit() }) return word.uppercase(Locale.ENGLISH)

        val lower = word.lowercase(Locale.ENGLISH)
        val out = StringBuilder(lower.length)
        var startOfPart = true
        for (i in lower.indices) {
            val c = lower[i]
            // "'S" at the end of a word is a possessive and stays lower case.
            val possessive = i > 0 && lower[i - 1] == '\'' && i == lower.lastIndex
            out.append(if (startOfPart && c.isLetter() && !possessive) c.titlecaseChar() else c)
            if (c.isLetter()) startOfPart = false
            if (c == '-' || c == '(' || c == '\'' || c == '/') startOfPart = true
        }
        return out.toString()
    }
}
