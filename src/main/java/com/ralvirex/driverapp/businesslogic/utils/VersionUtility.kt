/*
 * Packs a dotted version string into one Int and unpacks it again, so versions can be stored and
 * compared as numbers.
 */
package com.ralvirex.driverapp.businesslogic.utils

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.controllers.XamarinController

object VersionUtility {
    private const val CloudAppSuffix = 'C'

    fun getVersionInt(): Int = softwareVersionFromString(XamarinController.getXamarinVersionString())

    fun softwareVersionFromString(version: String): Int {
        // Strips trailing C characters, so "2.5.10C" parses the same as "2.5.10".
        val trimmedVersion = version.trimEnd(CloudAppSuffix)

        val components = trimmedVersion.split('.')

        // Strings with two to four parts are accepted, and a fourth part is ignored. Any other
        // count, or a non-numeric part, gives 0.
        if (components.size !in 2..4) return 0

        var major = 0
        var minor = 0
        var build = 0
        try {
            major = components[0].toInt()

            minor = components[1].toInt()

            if (components.size > 2) {
                build = components[2].toInt()
            }
        } catch (e: Exception) {
            AnalyticsController.log("VersionUtility", "softwareVersionFromString: exception occurred -> $e")
            return 0
        }

        // When major and build are both positive, the layout is 8 bits major, 12 bits minor and 12
        // bits build, so 2.5.10 gives 0x0200500A. Otherwise major goes in bits 16-23 and minor in
        // the low 16 bits, and build is dropped.
        return if (major > 0 && build > 0) {
            ((major and 0xFF) shl 24) or
            ((minor and 0xFFF) shl 12) or
             (build and 0xFFF)
        } else {
            ((major and 0xFF) shl 16) or
            (minor and 0xFFFF)
        }
    }

    fun softwareVersionToComponents(version: Int): IntArray {
        val components = intArrayOf(0, 0, 0)

        if (version == 0) return components

        // A nonzero top byte marks the three-part layout, because the two-part layout leaves that
        // byte zero.
        components[0] = (version shr 24) and 0xFF

        if (components[0] > 0) {
            components[1] = (version shr 12) and 0xFFF
            components[2] = version and 0xFFF
        } else {
            components[0] = (version shr 16) and 0xFF
            components[1] = version and 0xFFFF
        }

        return components
    }

    fun compareVersions(left: IntArray, right: IntArray): Int {
        // The result is the first nonzero comparison of major, minor and build, so a negative
        // value means left is older. Both arrays need at least three entries.
        return (0..2).fold(0) { acc, i ->
             acc.takeIf { it != 0 } ?: left[i].compareTo(right[i])
        }
    }
}
