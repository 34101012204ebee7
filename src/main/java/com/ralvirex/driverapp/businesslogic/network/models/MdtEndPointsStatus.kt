/*
 * Lookup outcome; for any value but Success, MdtEndPoints.toString prints only this.
 */
package com.ralvirex.driverapp.businesslogic.network.models

enum class MdtEndPointsStatus {
    Success,
    InvalidUniqueId,
    MdtNotFound,
    TerminalGroupNotFound,
    ProgramNotFound
}
