/*
 * Serializable result of an endpoint lookup: a status, lists of data-channel and web API
 * endpoints, and HTTPS and TCP flags, defaulting to an empty success. toString builds a
 * comma-joined summary, and equals and hashCode both cover all five fields in the same order.
 */
package com.ralvirex.driverapp.businesslogic.network.models

import kotlinx.serialization.Serializable

@Serializable
data class MdtEndPoints (
    var status: MdtEndPointsStatus = MdtEndPointsStatus.Success,
    var dataChannelEndPoints: List<MdtEndPoint> = listOf(),
    var webApiEndPoints: List<MdtEndPoint> = listOf(),
    var useHttps: Boolean = false,
    var tcpSystemComms: Boolean = false)
{
    override fun toString(): String {
        // A failed lookup is described by its status alone
        if (status != MdtEndPointsStatus.Success) {
            return status.toString()
        }

        // Status comes first, then TCP if set, then each data and web endpoint; useHttps is never
        // shown. Success with TCP and one data endpoint e gives "Success, TCP, Data: e".
        val strings = mutableListOf(status.toString())
        if (tcpSystemComms) {
            strings.add("TCP")
        }

        for (loop in dataChannelEndPoints) {
            strings.add("Data: $loop")
        }

        for (loop in webApiEndPoints) {
            strings.add("Web: $loop")
        }

        return strings.joinToString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is MdtEndPoints) {
            return false
        }

        if (status != other.status) {
            return false
        }
        // Lists are compared element by element, so the same endpoints in another order count as
        // different.
        if (dataChannelEndPoints != other.dataChannelEndPoints) {
            return false
        }
        if (webApiEndPoints != other.webApiEndPoints) {
            return false
        }
        if (useHttps != other.useHttps) {
            return false
        }
        if (tcpSystemComms != other.tcpSystemComms) {
            return false
        }

        return true
    }

    /**
     * Folds the same fields as equals with multiplier 31, so objects that equals accepts hash
     * alike.
     */
    override fun hashCode(): Int {
        var result = status.hashCode()
        result = 31 * result + dataChannelEndPoints.hashCode()
        result = 31 * result + webApiEndPoints.hashCode()
        result = 31 * result + useHttps.hashCode()
        result = 31 * result + tcpSystemComms.hashCode()
        return result
    }
}
