package com.ralvirex.driverapp.interfaces

/**
 * interface use for analytics purpose to get component screen name
 *
 */
interface AnalyticsScreenReporter {
    fun getClassName(): String

    /**
     * Returns a function rather than a string, so the name is read only when invoked.
     */
    fun getScreenName(): (() -> String)
}
