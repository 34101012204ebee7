/*
 * Holds one host and port read from XML, prints as host:port, and sorts by host then port, as used
 * for entries in DataChannelEndPoints lists.
 */
package com.ralvirex.driverapp.businesslogic.auth.models

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

@Serializable
@XmlSerialName(value = "MdtEndPoint", namespace = "http://ralvirex.com/update/")
data class MdtEndPoint (
    @XmlElement
    @XmlSerialName(value = "Host", namespace = "http://ralvirex.com/update/")
    var host : String = "",
    @XmlElement
    @XmlSerialName(value = "Port", namespace = "http://ralvirex.com/update/")
    var port : Int = 0
): Comparable<MdtEndPoint> {

    override fun toString(): String {
        return "$host:$port"
    }

    // Orders by host first, then by port.
    override fun compareTo(other: MdtEndPoint): Int {
        // Case-sensitive lexicographic String comparison, so host "a" port 9 sorts before host "b"
        // port 1.
        val hc =  host.compareTo(other.host)
        if(hc != 0)
            return hc

        return port.compareTo(other.port)
    }
}
