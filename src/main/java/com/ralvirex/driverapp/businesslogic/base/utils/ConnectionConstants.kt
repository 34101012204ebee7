/*
 * Keeps the shared BID_ZONE value as a compile-time constant.
 */
package com.ralvirex.driverapp.businesslogic.base.utils

object ConnectionConstants {

    const val BID_ZONE = 500
}
