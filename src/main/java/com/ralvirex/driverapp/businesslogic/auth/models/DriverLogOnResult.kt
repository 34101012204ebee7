/*
 * Holds a driver logon reply decoded from XML. Each value is a child element in the update
 * namespace, and an element missing from the reply keeps its default. A ProgramId of -1 marks an
 * unfilled result, which validate rejects. The Status text is read two ways, as a logon error or
 * as a cloud activation status, by exact match against enum constant names, with a fixed fallback
 * when nothing matches. The Flags bitmask is decoded through a private mask held in the companion
 * object.
 */
package com.ralvirex.driverapp.businesslogic.auth.models

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.ExperimentalXmlUtilApi
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Class containing the account and returned program version from driver logon
 */
@Serializable
data class DriverLogOnResult
    /**
     * Every parameter is marked as a child element rather than an attribute, so the XML must nest
     * each value inside its own named tag.
     */
    @OptIn(ExperimentalXmlUtilApi::class)
    constructor(
    @XmlElement(true)
    @XmlSerialName(value = "ProgramId", namespace = "http://ralvirex.com/update/")
    val programId: Long = -1L,
    @XmlElement(true)
    @XmlSerialName(value = "ProgramVersion", namespace = "http://ralvirex.com/update/")
    val programVersion: Int = 0,
    @XmlElement(true)
    @XmlSerialName(value = "SoftwareVersion", namespace = "http://ralvirex.com/update/")
    val softwareVersion: Int = 0,
    @XmlElement(true)
    @XmlSerialName(value = "MdtId", namespace = "http://ralvirex.com/update/")
    val mdtId: UShort = 0u,
    @XmlElement(true)
    @XmlSerialName(value = "SysId", namespace = "http://ralvirex.com/update/")
    val sysId: UShort = 0u,
    @XmlElement(true)
    @XmlSerialName(value = "WebApiHost", namespace = "http://ralvirex.com/update/")
    val webApiHost: String = "",
    @XmlElement(true)
    @XmlSerialName(value = "WebApiPort", namespace = "http://ralvirex.com/update/")
    val webApiPort: Int = 0,
    @XmlElement(true)
    @XmlSerialName(value = "UseHttps", namespace = "http://ralvirex.com/update/")
    val useHttps: Boolean = false,
    @XmlElement(true)
    @XmlSerialName(value = "Country", namespace = "http://ralvirex.com/update/")
    val country: Short = 0,
    @XmlElement(true)
    @XmlSerialName(value = "CSL", namespace = "http://ralvirex.com/update/")
    val csl: Byte = 0,
    @XmlElement(true)
    @XmlSerialName(value = "Logging", namespace = "http://ralvirex.com/update/")
    val logging: Byte = 0,
    @XmlElement(true)
    @XmlSerialName(value = "MinimumSoftwareVersion", namespace = "http://ralvirex.com/update/")
    val minimumSoftwareVersion: Int = 0,
    @XmlElement(true)
    @XmlSerialName(value = "StoreSoftwareVersion", namespace = "http://ralvirex.com/update/")
    val storeSoftwareVersion: Int = 0,
    @XmlElement(true)
    @XmlSerialName(value = "Status", namespace = "http://ralvirex.com/update/")
    val statusString: String = "",
    @XmlElement(true)
    @XmlSerialName(value = "AccountID", namespace = "http://ralvirex.com/update/")
    val accountID: String = "",
    @XmlElement(true)
    @XmlSerialName(value = "Flags", namespace = "http://ralvirex.com/update/")
    val flags: Int = 0,

) {
    // A reply without ProgramId keeps the default -1 and fails here. A ProgramId of 0 still
    // passes.
    fun validate(): Boolean {
        return programId >= 0
    }

    // Tests only the lowest bit of flags. For example, flags 5 (binary 101) gives true and flags 4
    // (binary 100) gives false.
    val mustChangePassword: Boolean
        get() = flags and FlagMustChangePassword != 0

    // The match is case-sensitive, so an empty or unrecognised status falls back to Failed.
    val driverLogOnStatus: DriverLogOnError
        get() = DriverLogOnError.values().firstOrNull { it.name == statusString } ?: DriverLogOnError.Failed

    // Reads the same status text as driverLogOnStatus. Text that names no activation constant
    // yields InvalidCode.
    val driverActivationStatus: CloudActivationStatus
        get() = CloudActivationStatus.values().firstOrNull { it.name == statusString } ?: CloudActivationStatus.InvalidCode

    companion object {
        /**
         * The mask for bit 0, with value 1, used by mustChangePassword.
         */
        private const val FlagMustChangePassword = 1 shl 0
    }
}
