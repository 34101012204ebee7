/*
 * Lists the re-authentication modes a request can carry; RequestHolder defaults to GHOST.
 */
package com.ralvirex.driverapp.businesslogic.base.models

enum class RequestReAuthType {
    COMMON,
    GHOST,
    CLOVER,
}
