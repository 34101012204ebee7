/*
 * Loads and edits the driver's auto-bid setup and publishes it to observers as LiveData.
 * initialise checks a feature gate, attaches to WebAPIConnection and sends three requests (config,
 * settings, zones), keeping each request's UUID. doAfter routes each response by UUID to a
 * handler, which clears that UUID, stores the result through a setter that posts it, and marks the
 * state AVAILABLE once no initial request is pending. The save methods send one change request
 * built from the current config, tracked by changeUUID, and run a stored callback on success.
 * Retryable failures are reissued through the RetryProvider; other failures set NOT_AVAILABLE.
 */
package com.ralvirex.driverapp.controllers

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.data.responce.AutobidConfigResponse
import com.ralvirex.driverapp.data.responce.AutobidSettingsResponse
import com.ralvirex.driverapp.data.responce.AutobidZone
import com.ralvirex.driverapp.data.responce.AutobidZonesResponse
import com.ralvirex.driverapp.data.responce.CapabilityConfigurationModel
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.services.autobid.AutoBidChangeConfig
import com.ralvirex.driverapp.services.autobid.AutobidConfig
import com.ralvirex.driverapp.services.autobid.AutobidSettings
import com.ralvirex.driverapp.services.autobid.AutobidZones
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider
import java.util.UUID

object AutobidController : WebAPIConnection.CommandListener {

    /**
     * LOADING while requests are pending, NOT_AVAILABLE when the gate fails or a request fails
     * without retry, and AVAILABLE and OFFLINE toggled by onVehicleDetailsChanged.
     */
    enum class State {
        LOADING,
        NOT_AVAILABLE,
        OFFLINE,
        AVAILABLE
    }

    /**
     * TOO_CLOSE is also returned for unparsable text and for missing settings, not just short
     * distances.
     */
    enum class DistanceError {
        TOO_CLOSE,
        TOO_FARE,
        NONE
    }

    val stateLiveData = MutableLiveData<State>()

    val zonesLiveData = MutableLiveData<List<AutobidZone>>()

    val settingsLiveData = MutableLiveData<AutobidSettingsResponse>()

    val configLiveData = MutableLiveData<AutobidConfigResponse>()

    val autobidEnabledLiveData = MutableLiveData<Boolean>()

    /**
     * True only while a change request is pending: set by the save methods and by a change retry,
     * cleared when the change response arrives.
     */
    val loadingLiveData = MutableLiveData(false)

    /**
     * Each assignment uses postValue, so it is safe from background callbacks, but several quick
     * assignments may reach observers as only the last one.
     */
    private var state: State = State.LOADING
        set(value) {
            field = value

            stateLiveData.postValue(value)
        }

    private var zones: List<AutobidZone> = emptyList()
        set(value) {
            field = value

            zonesLiveData.postValue(value)
        }

    private var settings: AutobidSettingsResponse? = null
        set(value) {
            field = value

            // The !! makes assigning null throw, so only non-null responses may be stored here.
            settingsLiveData.postValue(value!!)
        }

    private var config: AutobidConfigResponse? = null
        set(value) {
            field = value

            configLiveData.postValue(value!!)
        }

    /**
     * Set only after the requests are sent, so a call that failed the gate re-checks it next time.
     */
    private var hasBeenInitialised = false

    private var retryProvider: RetryProvider? = null

    private var configUUID: UUID? = null

    private var settingsUUID: UUID? = null

    private var zonesUUID: UUID? = null

    private var changeUUID : UUID? = null

    /**
     * Callback for the pending change, run once after a successful change response and then
     * cleared.
     */
    private var doAfterRequest: (() -> Unit)? = null

    fun initialise(retryProvider: RetryProvider) {
        if (hasBeenInitialised) {
            return
        }

        if (!isAutoBidFeatureOn()) {
            state = State.NOT_AVAILABLE
            return
        }

        // Attached before the requests go out so doAfter sees their responses.
        WebAPIConnection.attach(this)

        this.retryProvider = retryProvider
        state = State.LOADING

        configUUID = AutobidConfig.perform()
        settingsUUID = AutobidSettings.perform()
        zonesUUID = AutobidZones.perform()

        hasBeenInitialised = true
    }

    override fun doAfter(responseObject: WebAPIConnection.ResponseObject): Boolean {
        // Returns true for responses to any of the four tracked requests and false for all others.
        return when {
            UtilMethods.isMessage(configUUID, responseObject) -> {
                handleConfig(responseObject)
            }

            UtilMethods.isMessage(settingsUUID, responseObject) -> {
                handleSettings(responseObject)
            }

            UtilMethods.isMessage(zonesUUID, responseObject) -> {
                handleZones(responseObject)
            }

            UtilMethods.isMessage(changeUUID, responseObject) -> {
                handleChange(responseObject)
            }

            else -> false
        }
    }

    private fun handleChange(responseObject: WebAPIConnection.ResponseObject) : Boolean {
        // Cleared first so a second response with the same UUID is no longer matched.
        changeUUID = null
        loadingLiveData.postValue(false)

        if (responseObject.isSuccess) {
            config = responseObject.response as AutobidConfigResponse

            autobidEnabledLiveData.postValue(config?.enabled)
            handleSetupState()
            // Invoked and then cleared, so each save's callback runs at most once.
            doAfterRequest?.invoke()
            doAfterRequest = null
        } else if (responseObject.isRetry) {
            loadingLiveData.postValue(true)
            changeUUID = retry(responseObject)
        } else {
            doAfterRequest = null
            // Self-assignment runs the setter and re-posts the last saved config and enabled flag
            // to observers after a failed change.
            config = config
            autobidEnabledLiveData.postValue(config?.enabled)
        }

        return true
    }

    private fun handleZones(responseObject: WebAPIConnection.ResponseObject): Boolean {
        zonesUUID = null

        if (responseObject.isSuccess) {
            zones = (responseObject.response as AutobidZonesResponse).zones

            handleSetupState()
        } else if (responseObject.isRetry) {
            zonesUUID = retry(responseObject)
        } else {
            state = State.NOT_AVAILABLE
        }

        return true
    }

    private fun handleSettings(responseObject: WebAPIConnection.ResponseObject): Boolean {
        settingsUUID = null

        if (responseObject.isSuccess) {
            val settings = responseObject.response as AutobidSettingsResponse
            if (settings.maxRadius.units.toString().contains(",")) {
                settings.maxRadius.units =
                    settings.maxRadius.units.toString().replace(",", ".").toDouble()
            }

            this.settings = responseObject.response as AutobidSettingsResponse

            handleSetupState()
        } else if (responseObject.isRetry) {
            settingsUUID = retry(responseObject)
        } else {
            state = State.NOT_AVAILABLE
        }

        return true
    }

    private fun handleConfig(responseObject: WebAPIConnection.ResponseObject): Boolean {
        configUUID = null

        if (responseObject.isSuccess) {
            config = responseObject.response as AutobidConfigResponse

            autobidEnabledLiveData.postValue(config?.enabled)

            handleSetupState()
        } else if (responseObject.isRetry) {
            // A null result here means no provider was set, and the state has already become
            // NOT_AVAILABLE.
            configUUID = retry(responseObject)
        } else {
            state = State.NOT_AVAILABLE
        }

        return true
    }

    /**
     * With a provider, the request is reissued and the new UUID returned (the !! throws if the
     * provider returns null) and the state goes back to LOADING. Without one, it returns null and
     * the state becomes NOT_AVAILABLE.
     */
    private fun retry(responseObject: WebAPIConnection.ResponseObject) : UUID? {
        val uuid : UUID?
        val state : State

        if (retryProvider != null) {
            uuid = retryProvider!!.retry(responseObject)!!
            state = State.LOADING
        } else {
            uuid = null
            state = State.NOT_AVAILABLE
        }

        this.state = state

        return uuid
    }

    private fun handleSetupState() {
        // Example: config and zones done while settings is still retrying keeps LOADING;
        // changeUUID is not considered here.
        if (settingsUUID == null && configUUID == null && zonesUUID == null) {
            state = State.AVAILABLE
        }
    }

    /**
     * Example with max radius 10.0: "12" gives TOO_FARE, "8" gives NONE, "abc" gives TOO_CLOSE.
     */
    fun isValidDistance(text: String): DistanceError {
        val doubleDist = text.toDoubleOrNull()
        if (doubleDist == null) {
            return DistanceError.TOO_CLOSE
        }

        val settings = this.settings ?: return DistanceError.TOO_CLOSE

        val maxValue = settings.maxRadius.units
        // A negative maximum is treated as no upper limit.
        if (maxValue < 0.0) {
            return DistanceError.NONE
        }

        if (maxValue < doubleDist) {
            return DistanceError.TOO_FARE
        }

        return DistanceError.NONE
    }

    fun saveCapability(items : List<Pair<String, CapabilityConfigurationModel>>?,
                       function: () -> Unit) {
        // A null list returns early and keeps any earlier callback.
        if (items == null) {
            return
        }

        // If config is still null, the callback is stored but no request is sent.
        this.doAfterRequest = function

        config?.let {
            loadingLiveData.postValue(true)
            // Keeps the current enabled flag and preferred zones and replaces only the radii.
            changeUUID = AutoBidChangeConfig.perform(
                it.enabled,
                format(items.toMap()),
                it.preferredZones
                )
        }
    }

    fun saveZones(preferredZones : List<Short>?,
                  function: () -> Unit) {
        if (preferredZones == null) {
            return
        }

        this.doAfterRequest = function

        config?.let {
            loadingLiveData.postValue(true)
            changeUUID = AutoBidChangeConfig.perform(
                it.enabled,
                format(it.radiiPerCapability),
                preferredZones
            )
        }
    }

    fun saveEnabled(enabled: Boolean) {
        // Clears any callback left from an earlier save so it is not run after this change.
        this.doAfterRequest = null

        config?.let {
            loadingLiveData.postValue(true)
            changeUUID = AutoBidChangeConfig.perform(
                enabled,
                format(it.radiiPerCapability),
                it.preferredZones
            )
        }
    }

    /**
     * Requires web API version 76 or later, the showAutoBid driver setting, and both vehicle
     * details and callsign present.
     */
    private fun isAutoBidFeatureOn() =
        ApiConfiguration.webApiVersion >= 76
                && ApiConfiguration.driverSettings.showAutoBid
                && Configuration.vehicleDetails != null
                && Configuration.VehicleCallsign != null

    //Ensure all radii are valid
    private fun format(radiiPerCapability: Map<String, CapabilityConfigurationModel>): Map<String, CapabilityConfigurationModel> {
        // Caps each capability's distance at the max radius in place, unless it is -1 or settings
        // are missing. Example: max 15 and distance 20 become 15. Because the models are mutated,
        // passing config's own map also changes the stored config.
        radiiPerCapability.forEach {
            val maxUnits = settings?.maxRadius?.units
            if (maxUnits != null && maxUnits != -1.0
                && it.value.distance.units > maxUnits
            ) {
                it.value.distance.units = maxUnits
            }
        }

        return radiiPerCapability
    }

    fun onVehicleDetailsChanged() {
        // Posted to the main looper so this read-then-write of state runs on the main thread. Only
        // AVAILABLE and OFFLINE flip into each other, while LOADING and NOT_AVAILABLE are left as
        // they are.
        Handler(Looper.getMainLooper()).post {
            if (state == State.AVAILABLE && !isAutoBidFeatureOn()) {
                state = State.OFFLINE
                return@post
            }

            if (state == State.OFFLINE && isAutoBidFeatureOn()) {
                state = State.AVAILABLE
                return@post
            }
        }
    }

    fun removeRetryProvider(retryProvider: RetryProvider) {
        // Cleared only when it is the same provider, so a provider set later by another caller is
        // kept.
        if (this.retryProvider == retryProvider) {
            this.retryProvider = null
        }
    }
}
