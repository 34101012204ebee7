/*
 * Rotates a list left so that index newStart comes first.
 */
package com.ralvirex.driverapp.businesslogic.utils

fun <T> List<T>.rotate(newStart: Int): List<T> {
    return if (this.size >= 2 && newStart % this.size != 0) {
        // Example: size 3, newStart -1 gives -1 % 3 + 3 = 2, so [a,b,c] becomes [c,a,b].
        val innerNewStart = (if (newStart > 0) newStart else newStart % this.size + this.size) % this.size
        this.slice(innerNewStart until this.size) +
                this.slice(0 until innerNewStart)
    } else this
}
