/*
 * Lists the navigation apps by byte code and keeps the currently selected one.
 */
package com.ralvirex.driverapp.businesslogic.parameters

object MapParameters {
    enum class NavSoftware constructor(val value: Byte) {
        Ralvirex(0),
        Tomtom(1),
        RasterMap(2),
        NDrive(3),
        Navitel(4),
        GoogleNavigation(5),
        GoogleMaps(6),
        Osmand(7),
        UserSelected(99),
        NoMap(100),
    }

    /**
     * A mutable var, so every reader sees the latest assignment made anywhere in the app.
     */
    var navSoftware = NavSoftware.GoogleNavigation
}
