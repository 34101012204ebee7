/*
 * Sends events and user, vehicle and config details through the object returned by
 * MainApplication.getAnswers(), as logged events and user properties. Every value is turned into a
 * string first. Plain values go through toString, and structured config fields go through Gson
 * JSON. Only the event and user log roles of AnalyticsController are filled, so general messages
 * and exceptions are not sent through this class.
 */
package com.ralvirex.driverapp.services.analytics

import android.os.Bundle
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.controllers.AnalyticsController
import com.ralvirex.driverservice.RalvirexConfig
import com.google.gson.Gson

class FirebaseService : AnalyticsController.EventLogService, AnalyticsController.UserLogService
{
    private val gson = Gson()

    override fun logEvent(event: String, customAttributes: Map<String, Any>)
    {
        val bundle = Bundle()
        // Each attribute goes into the Bundle as a string, so a number 3 is logged as "3".
        customAttributes.forEach { bundle.putString(it.key, it.value.toString()) }
        MainApplication.getAnswers().logEvent(event, bundle)
    }

    override fun logUser(details: AnalyticsController.UserDetails)
    {
        val answers = MainApplication.getAnswers()
        // Custom attributes are set before the fixed properties below.
        details.customAttributes.forEach { answers.setUserProperty(it.key, it.value.toString()) }
        answers.setUserProperty("Company Id", details.companyId)
        // driverId is converted with toString, while companyId and the name fields are passed as
        // they are.
        answers.setUserProperty("Driver Id", details.driverId.toString())
        answers.setUserProperty("Forename", details.forename)
        answers.setUserProperty("Surname", details.surname)
        answers.setUserProperty("Email", details.email)
        answers.setUserProperty("Map Type", details.mapType)
        answers.setUserProperty("Driver Calling Sign", details.callSign)
    }

    override fun logVehicle(vehicle: AnalyticsController.VehicleDetails)
    {
        MainApplication.getAnswers().setUserProperty("callSign", vehicle.callSign)
        // The vehicle id is converted to text, because every property value here is a string.
        MainApplication.getAnswers().setUserProperty("Vehicle Id", vehicle.id.toString())
    }

    override fun logUserConfig(config: RalvirexConfig)
    {
        val answers = MainApplication.getAnswers()
        answers.setUserProperty("MDT_ID", config.MdtId.toString())
        answers.setUserProperty("SYSTEM_ID", config.SystemId.toString())
        answers.setUserProperty("Terminal Unique Id", config.TerminalUniqueId)
        answers.setUserProperty("Service Version", config.ServiceVersion)
        answers.setUserProperty("Airport Filter", config.AirportFilter)
        answers.setUserProperty("UsingAirportBrowser", config.UsingAirportBrowser.toString())
        answers.setUserProperty("Meter Mdt Extras", config.MeterMdtExtras.toString())
        answers.setUserProperty("Meter Tolls", config.MeterTolls.toString())
        // The card reader, locale and meter fields are stored as JSON text made by gson.
        answers.setUserProperty("Payment Card Reader", gson.toJson(config.PaymentCardReader))
        answers.setUserProperty("Using Job Preview", config.UsingJobPreview.toString())
        // Bit 0x10 of FareScreenMode becomes "true" or "false". For example, mode 0x12 gives
        // "true" and 0x02 gives "false". The key here is "Fare Shows Gratuity", not "Fare Screen
        // Shows Gratuity".
        answers.setUserProperty("Fare Shows Gratuity", (config.FareScreenMode.toInt() and 0x10 != 0).toString())
        answers.setUserProperty("Bluetooth Required", config.BluetoothRequired.toString())
        answers.setUserProperty("Locale", gson.toJson(config.Locale))
        answers.setUserProperty("Settings", config.Settings.toString())
        answers.setUserProperty("Web Api End Points", config.WebApiHttps.toString())
        answers.setUserProperty("MeterConnection", gson.toJson(config.Meter))
    }
}
