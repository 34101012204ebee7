/*
 * Routes analytics and diagnostic calls to every Koin-registered implementation of three service
 * interfaces. User, vehicle and config details go to UserLogService. Named events with attribute
 * maps go to EventLogService. Text lines and exceptions go to GeneralLogService. Screen, action,
 * error and event calls first build a text key and return early when it equals the last key of
 * that kind; otherwise they write the key to the general logs and a parameter map to the event
 * logs. Method tracing takes the caller's name from the current thread's stack trace.
 */
package com.ralvirex.driverapp.controllers

import com.ralvirex.driverapp.ForegroundService
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.interfaces.AnalyticsScreenReporter
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.util.Connection
import com.ralvirex.driverservice.RalvirexConfig
import com.google.gson.Gson
import com.google.gson.JsonIOException
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.UUID

class AnalyticsController : KoinComponent {

    companion object {
        private const val EVENT_NAME_SCREEN = "screen_name"
        private const val EVENT_NAME_ACTION = "action"
        private const val EVENT_NAME_ERROR = "error"
        private const val EVENT_PARAMETER_NAME_DETAILS = "details"
        private const val EVENT_NAME_EVENT = "event"

        private const val LOG_TAG = "AnalyticsController"

        /**
         * A single lazily created instance, so the four last-reported keys below are shared by
         * every caller.
         */
        @JvmStatic val instance: AnalyticsController by lazy { AnalyticsController() }
    }

    /**
     * getAll returns every definition bound to the type; the list is resolved on first use and
     * then cached for the life of the instance.
     */
    private val userLogServices: List<UserLogService> by lazy { getKoin().getAll() }
    private val eventLogServices: List<EventLogService> by lazy { getKoin().getAll() }
    private val loggingServices: List<GeneralLogService> by lazy { getKoin().getAll() }
    private val gson: Gson by inject()

    /**
     * Last key sent for each kind; the next call of that kind is dropped when its key is equal.
     */
    private var currentScreenReported = ""
    private var currentActionReported = ""
    private var currentErrorReported = ""
    private var currentEventReported = ""

    fun setUser(email: String) {
        // Any exception, from reading settings or from a service, is swallowed, and services after
        // the failing one in the loop are not called.
        try {
            // Stays empty, and the same map instance is handed to every service.
            val customAttributes = HashMap<String, Any>()
            userLogServices.forEach {
                it.logUser(
                    UserDetails(
                        ApiConfiguration.getDriverSettings().companyId, Configuration.driverDetails.id,
                        Configuration.driverDetails.forename, Configuration.driverDetails.surname,
                        email, Configuration.mapType,
                        Configuration.driverDetails.callSign,  customAttributes
                    )
                )
            }
        } catch (e: Exception) { }
    }

    fun onLoading(key: UUID?, loadingMap: HashSet<Any>, state: LoadingState) {
        // A null key is logged as the literal NO_KEY, with the state's tag used as the message.
        val keyStr = key?.toString() ?: "NO_KEY"
        loggingServices.forEach {
            it.log(keyStr, state.tag)
        }
    }

    fun logConfig(config: RalvirexConfig) {
        userLogServices.forEach {
            it.logUserConfig(config)
        }
    }

    fun setVehicleSettings(details: com.ralvirex.driverapp.util.VehicleDetails) {
        // A vehicle with a null id is reported to no service.
        details.id?.let { id ->
            userLogServices.forEach {
                it.logVehicle(
                    AnalyticsController.VehicleDetails(
                        id,
                        details.callSign
                    )
                )
            }
        }
    }

    fun logServiceMethod(vararg params: Any?) {
        logMethod(ForegroundService::class.java, *params)
    }

    fun logConnectionMethod(vararg params: Any?) {
        logMethod(Connection::class.java, *params)
    }

    /**
     * Produces "SimpleName method", plus the params as a JSON array when any are given, e.g.
     * logServiceMethod(5, "x") called from a ForegroundService method named onStart gives
     * "ForegroundService onStart : [5,"x"]".
     */
    fun logMethod(clazz: Class<*>, vararg params: Any?) {
        var methodName = getMethodName(clazz)
        if (params.isNotEmpty()) {
            // Only JsonIOException is caught; other serialization exceptions reach the caller.
            methodName += try {
                " : ${gson.toJson(params)}"
            } catch (e: JsonIOException) {
                " : failed to parse params"
            }
        }
        loggingServices.forEach {
            it.log(methodName)
        }
    }

    fun logException(e: Exception?) {
        e ?: return
        loggingServices.forEach {
            it.logException(e)
        }
    }

    fun logScreen(screenReporter: AnalyticsScreenReporter) {
        baseLogScreen(screenReporter.getScreenName()(), screenReporter.getClassName())
    }

    //single value is logged
    fun logAction(screenReporter: AnalyticsScreenReporter, action: String) {
        baseLogAction(screenReporter, action)
    }

    fun logAction(screenReporter: AnalyticsScreenReporter, action: ACTION) {
        baseLogAction(screenReporter, action.prettyName)
    }

    //Object is converted to string as a json object
    fun logAction(screenReporter: AnalyticsScreenReporter, action: ACTION, details: Any) {
        baseLogAction(screenReporter, action.prettyName, gson.toJson(details))
    }

    //Object is converted to string as a json object
    fun logAction(screenReporter: AnalyticsScreenReporter, action: String, details: Any) {
        baseLogAction(screenReporter, action, gson.toJson(details))
    }

    //details string is logged as is
    fun logAction(screenReporter: AnalyticsScreenReporter, action: ACTION, details: String) {
        baseLogAction(screenReporter, action.prettyName, details)
    }

    //key/value pairs are added to the logged attributes
    fun logAction(screenReporter: AnalyticsScreenReporter, action: AnalyticsController.ACTION, vararg details: Pair<String, Any>) {
        logAction(screenReporter, action.prettyName, *details)
    }

    //key/value pairs are added to the logged attributes
    fun logAction(screenReporter: AnalyticsScreenReporter, action: String, vararg details: Pair<String, Any>) {
        // The key ends in epoch seconds, so a repeat is dropped only within the same second: taps
        // at 1000.2 s and 1000.9 s both give "...1000", and the second is skipped.
        val actionReported = "${screenReporter.getScreenName()()}_Action - $action ${System.currentTimeMillis() / 1000}"
        if (currentActionReported == actionReported) {
            return
        }
        // currentActionReported is shared with baseLogAction, so both action paths dedupe against
        // each other.
        currentActionReported = actionReported
        loggingServices.forEach {
            it.log(currentActionReported, LOG_TAG)
        }
        // Pairs are written after the screen and action entries, so a pair keyed screen_name or
        // action replaces those values.
        logToServices(EVENT_NAME_ACTION, mutableMapOf<String, Any>(EVENT_NAME_SCREEN to screenReporter.getScreenName()(), EVENT_NAME_ACTION to action).apply {
            details.forEach {
                this[it.first] = it.second
            }
        })
    }

    fun logAction(screenReporter: AnalyticsScreenReporter, action: String, details: String) {
        baseLogAction(screenReporter, action, details)
    }

    fun logError(screenReporter: AnalyticsScreenReporter, error: String, details: String? = null) {
        baseLogError(screenReporter, error, details)
    }

    fun logError(screenReporter: AnalyticsScreenReporter, error: ERROR, details: String? = null) {
        baseLogError(screenReporter, error.prettyName, details)
    }

    private fun baseLogScreen(screenName: String, className: String) {
        // This key has no timestamp, so the same screen and class pair is logged once until a
        // different one is reported.
        if (currentScreenReported == "$screenName $className") {
            return
        }
        currentScreenReported = "$screenName $className"
        loggingServices.forEach {
            it.log(currentScreenReported, LOG_TAG)
        }
        logToServices(EVENT_NAME_SCREEN, mutableMapOf<String, Any>(EVENT_NAME_SCREEN to screenName))
    }

    private fun baseLogAction(screenReporter: AnalyticsScreenReporter, action: String, details: String? = null) {
        // getScreenName() returns a function that is invoked here and again for the map, so both
        // calls read the name twice.
        val actionReported = "${screenReporter.getScreenName()()}_Action - $action ${System.currentTimeMillis() / 1000}"
        if (currentActionReported == actionReported) {
            return
        }
        currentActionReported = actionReported
        loggingServices.forEach {
            it.log(currentActionReported, LOG_TAG)
        }
        val params = mutableMapOf<String, Any>(EVENT_NAME_SCREEN to screenReporter.getScreenName()(), EVENT_NAME_ACTION to action)
        // The details entry is added only when details is non-null.
        details?.let { params[EVENT_PARAMETER_NAME_DETAILS] = details }
        logToServices(EVENT_NAME_ACTION, params)
    }

    fun logEvent(event: String) {
        // Same per-second dedupe as actions, keyed on the event text alone.
        val eventReported = "Event - $event ${System.currentTimeMillis() / 1000}"
        if (currentEventReported == eventReported) {
            return
        }
        currentEventReported = eventReported
        loggingServices.forEach {
            it.log(currentEventReported, LOG_TAG)
        }
        logToServices(EVENT_NAME_EVENT, mutableMapOf<String, Any>(EVENT_NAME_EVENT to event))
    }

    private fun baseLogError(screenReporter: AnalyticsScreenReporter, error: String, details: String? = null) {
        // There is no timestamp and details are not part of the key, so an identical error on the
        // same screen stays suppressed until a different error is logged.
        if (currentErrorReported == "${screenReporter.getScreenName()()}_Error - $error") {
            return
        }
        currentErrorReported = "${screenReporter.getScreenName()()}_Error - $error"
        loggingServices.forEach {
            it.log(currentErrorReported, LOG_TAG)
        }
        val params = mutableMapOf<String, Any>(EVENT_NAME_SCREEN to screenReporter.getScreenName()(), EVENT_NAME_ERROR to error)
        details?.let { params[EVENT_PARAMETER_NAME_DETAILS] = details }

        logToServices(EVENT_NAME_ERROR, params)
    }

    fun logFeature(feature: String, on: Boolean) {
        // Goes only to event services, with no dedupe and no general log line; the event carries
        // one attribute keyed by the feature name.
        logToServices("FeatureEnabledList", mutableMapOf<String, Any>("$feature" to on))
    }

    /**
     * Calls event services directly, skipping dedupe and the general logs.
     */
    fun logBluetoothDevice(deviceName: String, deviceType: String, connected: Boolean) {
        eventLogServices.forEach {
            it.logEvent(
                "bluetooth_devices",
                mutableMapOf<String, Any>("Type" to deviceType, "connected" to connected, "name" to deviceName)
            )
        }
    }

    private fun logToServices(eventName: String, customAttributes: Map<String, Any>) {
        eventLogServices.forEach {
            it.logEvent(eventName, customAttributes)
        }
    }

    // First stack frame of the given class (or of its inner classes, except logMethod itself)
    private fun getMethodName(clazz: Class<*>): String {
        // The array begins with getStackTrace and this controller's own frames, and the first
        // matching frame from the top is taken, so the innermost frame of the class wins.
        val stackTrace = Thread.currentThread().stackTrace
        val className = clazz.name
        // Frames of classes named Class$... also match, except frames whose method is logMethod;
        // when nothing matches, the result is "<full class name> method not found".
        val element = stackTrace.firstOrNull {
            it.className == className ||
                (it.className.startsWith("$className\$") && it.methodName != "logMethod")
        }
        return element?.let { "${clazz.simpleName} ${it.methodName}" } ?: "$className method not found"
    }

    /**
     * Built by setVehicleSettings only when the source details have a non-null id.
     */
    data class VehicleDetails(
        val id: Int,
        val callSign: String,
    )

    /**
     * Filled by setUser from ApiConfiguration and Configuration, plus the email passed in.
     */
    data class UserDetails(
        val companyId: String,
        val driverId: Int,
        val forename: String?,
        val surname: String?,
        val email: String?,
        val mapType: String,
        val callSign: String,
        val customAttributes: Map<String, Any>,
    )

    interface UserLogService {
        fun logUser(details: UserDetails)
        fun logUserConfig(config: RalvirexConfig)
        fun logVehicle(vehicle: VehicleDetails)
    }

    interface EventLogService {
        fun logEvent(event: String, customAttributes: Map<String, Any>)
    }

    interface GeneralLogService {
        /**
         * The controller passes LOG_TAG for screen, action, error and event lines, and no tag for
         * method traces.
         */
        fun log(message: String, tag: String? = null)
        fun logException(e: Exception)
    }

    /**
     * onLoading sends the tag as the log message.
     */
    enum class LoadingState(val tag: String) {
        ON_START("startLoading"),
        ON_STOP("stopLoading")
    }

    /**
     * prettyName, not the constant name, is the value stored under the action attribute.
     */
    enum class ACTION(val prettyName: String) {
        YES("Yes"),
        NO("No"),
        BACK("Back"),
        SELECTED("Selected"),
        TICK("Tick"),
        CLOSE("Close"),
        BACKGROUND("Background"),
        TRY_AGAIN("TryAgain"),
        ACTIVE_REJECT("ActiveReject"),
        ACTIVE_DETAILS("ActiveDetails"),
        DETAILS("Detail"),
        ACTIVE_BID("ActiveBid")
    }

    /**
     * prettyName is the value stored under the error attribute and used in the error dedupe key.
     */
    enum class ERROR(val prettyName: String) {
        NETWORK("NetworkError")
    }
}
