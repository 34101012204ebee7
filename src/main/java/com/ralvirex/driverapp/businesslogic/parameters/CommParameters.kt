/*
 * Fixed communication settings for the data link. These are the GPRS credentials, APNs, ports,
 * timeouts and modem options, with the protocol and connect mode stored as their enum byte codes.
 */
package com.ralvirex.driverapp.businesslogic.parameters

import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages

object CommParameters {

    /**
     * The byte values here are what PROTOCOL_MODE holds.
     */
    enum class Protocol(val value: Byte) {
        TaxiWin(0),
        GhostDuplex(1),
        GhostSimplex(2),
    }

    enum class GprsConnectMode(val value: Byte) {
        Standard(0),
        SendImsi(1),
        SendLocation(2),
    }

    /**
     * A plain val rather than const, because it reads an enum property from GlobalMessages when
     * the object is initialised.
     */
    val COMMS_MODE: Byte = GlobalMessages.CommsMode.Gprs.value;
    const val GPRS_USERNAME1 = "web";
    const val GPRS_PASSWORD1 = "web"
    const val GPRS_APN1 = "internet"
    const val GPRS_COM_PORT = 0.toByte();
    /**
     * The second credential set is left empty, alongside both operator names.
     */
    const val GPRS_USERNAME2 = "";
    const val GPRS_PASSWORD2 = "";
    const val GPRS_APN2 = "";

    val GPRS_CONNECT_MODE: Byte = GprsConnectMode.Standard.value;
    val PROTOCOL_MODE: Byte = Protocol.TaxiWin.value;
    const val GPRS_OPERATOR1 = "";
    const val GPRS_OPERATOR2 = "";

    /**
     * Kept as a product, 15 * 60 = 900.
     */
    const val NO_DATA_IN_AIR_TIMEOUT = 15 * 60;
    const val SIM_SWITCH_MODE = 0.toByte();
    const val SIGNATURE_TCP_PORT = 8000;
    const val MODEM_MODE = 6.toByte();
    const val MAX_GPRS_FAILS_BEFORE_RESET = 1.toByte();

    const val DEFAULT_JOB_PREVIEW_TCP_PORT = 9801;
}
