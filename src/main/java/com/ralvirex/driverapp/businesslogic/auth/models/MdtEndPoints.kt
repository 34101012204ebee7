/*
 * Holds the endpoint settings for an MDT as read from XML, with each property written as a
 * namespaced child element, and converts them into the network layer's endpoint model. Defaults
 * make the status Success and both flags false when they are omitted, but both endpoint groups
 * must be supplied. Only toCommonMdtEndpoint adds behaviour; it builds a new network-layer object
 * from the current property values.
 */
package com.ralvirex.driverapp.businesslogic.auth.models

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/// <summary>
/// Desription of MDT end points
/// </summary>
@Serializable
@XmlSerialName("MdtEndPoints", namespace = "http://company.example/update/")
data class MdtEndPoints (
    /// <summary>
    /// Status of returned information
    /// </summary>
    @XmlElement(true)
    @XmlSerialName("Status", namespace = "http://company.example/update/")
    var status: MdtEndPointsStatus = MdtEndPointsStatus.Success,

    /// <summary>
    /// Tx and Rx data end points
    /// </summary>
    @XmlElement(true)
    @XmlSerialName("DataChannelEndPoints", namespace = "http://company.example/update/")
    var dataChannelEndPoints: DataChannelEndPoints,

    /// <summary>
    /// Web API end points
    /// </summary>
    @XmlElement(true)
    @XmlSerialName("WebApiEndPoints", namespace = "http://company.example/update/")
    var webApiEndPoints: WebApiEndPoints,

    /// <summary>
    /// If the MDT should connect via https in preference to unsecured http connections
    /// </summary>
    @XmlElement(true)
    @XmlSerialName("UseHttps", namespace = "http://company.example/update/")
    var useHttps: Boolean = false,

    /// <summary>
    /// Use the tcpSystemComms system comms endpoint
    /// </summary>
    @XmlElement(true)
    @XmlSerialName("TcpSystemComms", namespace = "http://company.example/update/")
    var tcpSystemComms: Boolean = false
)
{

    /**
     * Builds the network-layer result from the current values, so later changes to the
     * network-layer object do not touch this one.
     */
    fun toCommonMdtEndpoint() : com.ralvirex.driverapp.businesslogic.network.models.MdtEndPoints
    {
        // The when covers every status with no else branch, so adding a status to the enum stops
        // compilation here until a mapping is added.
        val status = when(status)
        {
            MdtEndPointsStatus.Success -> com.ralvirex.driverapp.businesslogic.network.models.MdtEndPointsStatus.Success
            MdtEndPointsStatus.InvalidUniqueId -> com.ralvirex.driverapp.businesslogic.network.models.MdtEndPointsStatus.InvalidUniqueId
            MdtEndPointsStatus.MdtNotFound -> com.ralvirex.driverapp.businesslogic.network.models.MdtEndPointsStatus.MdtNotFound
            MdtEndPointsStatus.TerminalGroupNotFound -> com.ralvirex.driverapp.businesslogic.network.models.MdtEndPointsStatus.TerminalGroupNotFound
            MdtEndPointsStatus.ProgramNotFound -> com.ralvirex.driverapp.businesslogic.network.models.MdtEndPointsStatus.ProgramNotFound
        }
        // Each data channel entry becomes a new network endpoint with the same host and port, in
        // the same order; an empty list maps to an empty list.
        val dataChannelEndPoints = dataChannelEndPoints.mdtEndPoint.map {
            com.ralvirex.driverapp.businesslogic.network.models.MdtEndPoint(
                host = it.host,
                port = it.port
            )
        }
        // Web API entries are copied the same way as the data channel entries.
        val webApiEndPoints = webApiEndPoints.mdtEndPoint.map {
            com.ralvirex.driverapp.businesslogic.network.models.MdtEndPoint(
                host = it.host,
                port = it.port
            )
        }
        // useHttps and tcpSystemComms pass through unchanged.
        return com.ralvirex.driverapp.businesslogic.network.models.MdtEndPoints(
            status = status,
            dataChannelEndPoints = dataChannelEndPoints,
            webApiEndPoints = webApiEndPoints,
            useHttps = useHttps,
            tcpSystemComms = tcpSystemComms
        )
    }
}
