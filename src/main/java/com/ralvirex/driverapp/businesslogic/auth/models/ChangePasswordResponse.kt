/*
 * Maps a namespaced DriverLogOnError XML element to one string taken from its text content, not
 * from child elements or attributes.
 */
package com.ralvirex.driverapp.businesslogic.auth.models

import kotlinx.serialization.Serializable

import nl.adaptivity.xmlutil.serialization.XmlSerialName
import nl.adaptivity.xmlutil.serialization.XmlValue

@Serializable
@XmlSerialName("DriverLogOnError", namespace = "http://vendor.example/update/")
data class ChangePasswordResponse (
    @XmlValue(true)
    val value: String
)
