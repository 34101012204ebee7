/*
 * Holds process-wide configuration in one mutable singleton: feature flags, tokens, identifiers,
 * driver settings, and address pools for the web API and the data channel. Each pool is a
 * ThreadSafeList. Callers replace it through replaceAll*, read it through get*Address, report a
 * failing entry with set*AddressFailed and clear failures with resetFailed*, without touching the
 * lists directly. Most members carry @JvmField or @JvmName, so Java reads them as plain fields or
 * as driverSettings(), webAddress() and dataAddress().
 */
package com.ralvirex.driverapp.businesslogic.base.utils

object ApiConfiguration {

    @JvmField var useGoogleDirections: Boolean = false

    @JvmField var useOSMDirections: Boolean = false

    @JvmField var webApiToken: String? = null

    @JvmField var _driverSettings: DriverSettings? = null

    @JvmField var isBugsee: Boolean = false

    @JvmField var allowManualJobReject: Boolean = false

    /**
     * Falls back to default settings while none have been received
     */
    val driverSettings: DriverSettings
        @JvmName("driverSettings") get() {
            // While nothing has been assigned, every read builds a fresh DriverSettings, so
            // changes made to the returned default are not kept.
            return _driverSettings ?: DriverSettings()
        }

    /**
     * The same settings for callers that read them as getDriverSettings().
     */
    @JvmStatic
    fun getDriverSettings(): DriverSettings = driverSettings

    var useGoogleSearch: Boolean = false

    @JvmField var webApiVersion: Int = 0

    @JvmField var fareScreenShowsGratuity: Boolean = false

    var activeBidsEnabled: Boolean = false

    @JvmField var enableBidBeep: Boolean = false
    @JvmField var driverPin: Int = -1
    @JvmField var accountID: String? = null
    @JvmField var cloverToken: String = ""
    @JvmField var mdtId: Int = -1
    @JvmField var terminalUniqueId: String = ""
    @JvmField var terminalUniqueIdBytes: ByteArray = ByteArray(0)

    @JvmField var mdtUpdated: Boolean = false

    @JvmField var systemId: Int = -1

    @JvmField var versionName: String = ""

    var ghostVersion: String = ""

    @JvmField var usingJobPreview: Boolean = false

    /**
     * The lists themselves are never swapped; replaceAll* clears and refills them, so any
     * reference to them stays current.
     */
    val atomicWebAddresses: ThreadSafeList<WebApiAddress> = ThreadSafeList()
    val atomicDataAddresses: ThreadSafeList<DataChannelAddress> = ThreadSafeList()

    @JvmStatic
    fun replaceAllWebAddresses(webApiAddresses: List<WebApiAddress>) {
        atomicWebAddresses.apply {
            clear()
            // The return leaves replaceAllWebAddresses, not just apply, so an empty input leaves
            // the pool cleared and empty.
            if (webApiAddresses.isEmpty()) return
            addAll(webApiAddresses)
        }
    }

    @JvmStatic
    fun getWebAddress(): WebApiAddress? = atomicWebAddresses.getItem()

    val webAddress: WebApiAddress?
        @JvmName("webAddress") get() = getWebAddress()

    /**
     * Passes the active address, null included, to ThreadSafeList.itemFailed and returns its
     * Boolean unchanged.
     */
    @JvmStatic
    fun setWebAddressFailed(active: WebApiAddress?): Boolean = atomicWebAddresses.itemFailed(active)

    @JvmStatic
    fun resetFailedWebAddress() = atomicWebAddresses.resetFailed()

    @JvmStatic
    fun equalsWebAddresses(list: List<WebApiAddress>) = atomicWebAddresses.isEqual(list)

    @JvmStatic
    fun replaceAllDataAddresses(dataChannelAddresses: List<DataChannelAddress>) {
        atomicDataAddresses.apply {
            clear()
            if (dataChannelAddresses.isEmpty()) return
            addAll(dataChannelAddresses)
        }
    }

    @JvmStatic
    fun getDataAddress(): DataChannelAddress? = atomicDataAddresses.getItem()

    val dataAddress: DataChannelAddress?
        @JvmName("dataAddress") get() = getDataAddress()

    @JvmStatic
    fun setDataAddressFailed(active: DataChannelAddress?): Boolean = atomicDataAddresses.itemFailed(
        active
    )

    @JvmStatic
    fun resetFailedDataAddress() = atomicDataAddresses.resetFailed()

    @JvmStatic
    fun isDataAddressesEmpty() = atomicDataAddresses.isEmpty()

    @JvmStatic
    fun equalsDataAddresses(list: List<DataChannelAddress>) = atomicDataAddresses.isEqual(list)

    data class WebApiAddress(
        val host: String = "",
        val port: Int = 29003,
        val scheme: SCHEME
    ) {
        override fun toString() = "$scheme://$host:$port"
    }

    enum class SCHEME(val value: String) {
        HTTP("http"),
        HTTPS("https");

        /**
         * Printing the lowercase value rather than the constant name gives WebApiAddress its http
         * or https prefix.
         */
        override fun toString() = value
    }

    data class DataChannelAddress(
        val host: String = "",
        val port: Int = 29003
    ) {
        override fun toString() = "$host:$port"
    }

    @JvmField var googlePlacesKey: String = ""

    @JvmField var googleAssetKey: String = ""
}
