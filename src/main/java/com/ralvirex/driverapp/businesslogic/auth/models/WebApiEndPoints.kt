/*
 * Describes an XML element whose repeated MdtEndPoint children deserialize into one list through
 * kotlinx serialization with xmlutil annotations.
 */
package com.ralvirex.driverapp.businesslogic.auth.models

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

@Serializable
@XmlSerialName("WebApiEndPoints", namespace = "http://ralvirex.com/update/")
data class WebApiEndPoints( @XmlSerialName("MdtEndPoint", namespace = "http://ralvirex.com/update/")
                            @XmlElement
                            var mdtEndPoint: List<MdtEndPoint> = ArrayList())
