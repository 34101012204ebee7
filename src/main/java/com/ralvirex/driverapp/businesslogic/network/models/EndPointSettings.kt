/*
 * Holds the data channel and Web API endpoint lists as a serializable model, together with a
 * current and a last good Web API index. set replaces both lists from an MdtEndPoints value and
 * resets both indexes to zero.
 */
package com.ralvirex.driverapp.businesslogic.network.models

import kotlinx.serialization.Serializable

@Serializable
class EndPointSettings {
    var dataChannelEndPoints: List<MdtEndPoint> = emptyList()
    var webApiEndPoints: List<MdtEndPoint> = emptyList()
    private var webApiEndPointIndex: Int = 0
    private var lastGoodWebApiEndPointIndex: Int = 0

    /**
     * trimIndent strips the shared leading whitespace, so each line starts at column zero.
     */
    override fun toString(): String = """
                EndPointSettings:
                Data Channel EndPoints: ${dataChannelEndPoints}
                Web API EndPoints: ${webApiEndPoints}
                Web API EndPoint Index: ${webApiEndPointIndex}
                Last Good Web API EndPoint Index: ${lastGoodWebApiEndPointIndex}
            """.trimIndent()

    fun set(aEndPoints: MdtEndPoints) {
        dataChannelEndPoints = aEndPoints.dataChannelEndPoints
        webApiEndPoints = aEndPoints.webApiEndPoints
        // Start again from the first Web API endpoint
        webApiEndPointIndex = 0
        // Resetting the last good index as well keeps it from pointing past the end of a shorter
        // new list.
        lastGoodWebApiEndPointIndex = 0
    }
}
