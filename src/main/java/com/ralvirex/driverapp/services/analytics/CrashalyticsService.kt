/*
 * Reports logs, events, and user, vehicle and config details to Firebase Crashlytics, filling the
 * user, event and general log roles of AnalyticsController. Messages and events become log lines,
 * and exceptions are recorded as non-fatal reports. Identity and configuration values become
 * custom keys. Each method fetches the Crashlytics instance itself, so the only state kept here is
 * the Gson used to turn structured config fields into JSON text.
 */
package com.ralvirex.driverapp.services.analytics

import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.controllers.AnalyticsController
import com.ralvirex.driverservice.RalvirexConfig
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson

class CrashalyticsService : AnalyticsController.UserLogService, AnalyticsController.EventLogService, AnalyticsController.GeneralLogService
{
    private val gson = Gson()

    override fun log(message: String, tag: String?)
    {
        FirebaseCrashlytics.getInstance().log(message)
    }

    override fun logException(e: Exception)
    {
        FirebaseCrashlytics.getInstance().recordException(e)
    }

    override fun logEvent(event: String, customAttributes: Map<String, Any>)
    {
        // Each event is flattened into one log line that starts with the event name. For example,
        // event "login" with {a=1} gives "login: a 1".
        var customLog = "$event: "
        customAttributes.forEach {
            customLog += "${it.key} ${it.value}"
        }
        FirebaseCrashlytics.getInstance().log(customLog)
    }

    override fun logUser(details: AnalyticsController.UserDetails)
    {
        val crashlytics = FirebaseCrashlytics.getInstance();
        details.customAttributes.forEach {
            // Custom attribute values are stored by their toString text.
            crashlytics.setCustomKey(it.key, it.value.toString())
        }
        crashlytics.setCustomKey("Company Id", details.companyId)
        crashlytics.setCustomKey("Driver Id", details.driverId)
        // Forename, surname and email are skipped when null.
        details.forename?.let { crashlytics.setCustomKey("Forename", it) }
        details.surname?.let { crashlytics.setCustomKey("Surname", it) }
        details.email?.let { crashlytics.setCustomKey("Email", it) }
        crashlytics.setCustomKey("Map Type", details.mapType)
        crashlytics.setCustomKey("Driver Calling Sign", details.callSign)
        // MapMode is read from the global driver settings in ApiConfiguration, not from the
        // details passed in.
        crashlytics.setCustomKey("MapMode", ApiConfiguration.getDriverSettings().mapType)

    }

    override fun logVehicle(vehicle: AnalyticsController.VehicleDetails)
    {
        // The vehicle's call sign is stored under "callSign", while logUser stores the driver's
        // under "Driver Calling Sign".
        FirebaseCrashlytics.getInstance().setCustomKey("callSign", vehicle.callSign)
        FirebaseCrashlytics.getInstance().setCustomKey("Vehicle Id", vehicle.id)
    }

    override fun logUserConfig(config: RalvirexConfig)
    {
        FirebaseCrashlytics.getInstance().setCustomKey("MDT_ID", config.MdtId)
        FirebaseCrashlytics.getInstance().setCustomKey("SYSTEM_ID", config.SystemId)
        FirebaseCrashlytics.getInstance().setCustomKey("Terminal Unique Id", config.TerminalUniqueId)
        FirebaseCrashlytics.getInstance().setCustomKey("Service Version", config.ServiceVersion)
        FirebaseCrashlytics.getInstance().setCustomKey("Airport Filter", config.AirportFilter)
        FirebaseCrashlytics.getInstance().setCustomKey("UsingAirportBrowser", config.UsingAirportBrowser)
        FirebaseCrashlytics.getInstance().setCustomKey("Meter Mdt Extras", config.MeterMdtExtras)
        FirebaseCrashlytics.getInstance().setCustomKey("Meter Tolls", config.MeterTolls)
        // The card reader, locale and meter fields are stored as JSON text made by gson.
        FirebaseCrashlytics.getInstance().setCustomKey("Payment Card Reader", gson.toJson(config.PaymentCardReader))
        FirebaseCrashlytics.getInstance().setCustomKey("Using Job Preview", config.UsingJobPreview)
        // Only bit 0x10 of FareScreenMode is kept, as a boolean. A mode of 0x12 gives true and
        // 0x02 gives false.
        FirebaseCrashlytics.getInstance().setCustomKey("Fare Screen Shows Gratuity", config.FareScreenMode.toInt() and 0x10 != 0)
        FirebaseCrashlytics.getInstance().setCustomKey("Bluetooth Required", config.BluetoothRequired)
        FirebaseCrashlytics.getInstance().setCustomKey("Locale", gson.toJson(config.Locale))
        // Settings is stored as its toString text.
        FirebaseCrashlytics.getInstance().setCustomKey("Settings", config.Settings.toString())
        FirebaseCrashlytics.getInstance().setCustomKey("Web Api End Points", config.WebApiHttps)
        FirebaseCrashlytics.getInstance().setCustomKey("MeterConnection",gson.toJson(config.Meter))
    }
}
