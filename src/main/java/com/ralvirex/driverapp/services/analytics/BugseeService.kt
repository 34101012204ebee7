/*
 * Sends app logs to the Bugsee SDK, filling the event, user and general log roles of
 * AnalyticsController. Events go out as Bugsee events with their attributes. User, vehicle and
 * config details are set as attributes under fixed display names. Plain messages and exceptions
 * are passed straight through.
 */
package com.ralvirex.driverapp.services.analytics

import com.ralvirex.driverapp.controllers.AnalyticsController
import com.ralvirex.driverservice.RalvirexConfig
import com.bugsee.library.Bugsee

class BugseeService : AnalyticsController.EventLogService, AnalyticsController.UserLogService, AnalyticsController.GeneralLogService
{
    override fun logEvent(event: String, customAttributes: Map<String, Any>)
        = Bugsee.event(event, HashMap<String, Any>(customAttributes))

    override fun logUser(details: AnalyticsController.UserDetails)
    {
        details.customAttributes.forEach { attribute -> Bugsee.setAttribute(attribute.key, attribute.value) }
        Bugsee.setAttribute("Company Id", details.companyId)
        Bugsee.setAttribute("Driver Id", details.driverId)
        Bugsee.setAttribute("Forename", details.forename)
        Bugsee.setAttribute("Surname", details.surname)
        Bugsee.setAttribute("Email", details.email)
        Bugsee.setAttribute("Map Type", details.mapType)
        Bugsee.setAttribute("Driver Calling Sign", details.callSign)
    }

    override fun logVehicle(vehicle: AnalyticsController.VehicleDetails)
    {
        Bugsee.setAttribute("Vehicle Id", vehicle.id)
        Bugsee.setAttribute("Call Sign", vehicle.callSign)
    }

    override fun logUserConfig(config: RalvirexConfig)
    {
        // A constant number is set as an attribute next to the config values on every call.
        Bugsee.setAttribute("Manual Git Branch", 3004)

        Bugsee.setAttribute("MDT_ID", config.MdtId)
        Bugsee.setAttribute("SYSTEM_ID", config.SystemId)
        Bugsee.setAttribute("Terminal Unique Id", config.TerminalUniqueId)
        Bugsee.setAttribute("Service Version", config.ServiceVersion)
        Bugsee.setAttribute("Airport Filter", config.AirportFilter)
        Bugsee.setAttribute("UsingAirportBrowser", config.UsingAirportBrowser)
        Bugsee.setAttribute("Meter Mdt Extras", config.MeterMdtExtras)
        Bugsee.setAttribute("Meter Tolls", config.MeterTolls)
        Bugsee.setAttribute("Payment Card Reader", config.PaymentCardReader)
        Bugsee.setAttribute("Using Job Preview", config.UsingJobPreview)
        // Only bit 0x10 of FareScreenMode is reported, as a boolean: a mode of 0x13 gives true and
        // 0x03 gives false.
        Bugsee.setAttribute("Fare Screen Shows Gratuity", config.FareScreenMode.toInt() and 0x10 != 0)
        Bugsee.setAttribute("Bluetooth Required", config.BluetoothRequired)
        Bugsee.setAttribute("Locale", config.Locale)
        // Settings is sent as its toString text rather than as separate attributes.
        Bugsee.setAttribute("Settings", config.Settings.toString())
        Bugsee.setAttribute("Web Api End Points", config.WebApiHttps)
        Bugsee.setAttribute("MeterConnection",config.Meter)
    }

    // The tag is ignored, and only the message reaches Bugsee.
    override fun log(message: String, tag: String?) = Bugsee.log(message)

    override fun logException(e: Exception) = Bugsee.logException(e)
}
