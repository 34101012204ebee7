/*
 * Maps an XML element to a mutable list of MdtEndPoint child entries, which defaults to empty when
 * no entries appear.
 */
package com.ralvirex.driverapp.businesslogic.auth.models

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

@Serializable
@XmlSerialName(value = "DataChannelEndPoints", namespace = "http://ralvirex.com/update/")
data class DataChannelEndPoints(
    @XmlElement
    @XmlSerialName(value = "MdtEndPoint", namespace = "http://ralvirex.com/update/")
    var mdtEndPoint : MutableList<MdtEndPoint> = mutableListOf()
)
