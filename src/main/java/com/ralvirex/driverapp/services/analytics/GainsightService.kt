/*
 * Forwards driver app analytics to the Gainsight PX SDK. Events go straight out as custom events,
 * while user identity and configuration arrive through separate calls and are merged into one
 * identify call. logUser and logUserConfig each set a flag, and whichever runs second calls the
 * private logUser, so identify needs both calls, in either order. Both calls feed the shared
 * customAttributes map, which is only ever added to. Every SDK call goes through the gainSight
 * getter, which builds and registers the SDK on first use.
 */
package com.ralvirex.driverapp.services.analytics

import com.ralvirex.driverapp.controllers.AnalyticsController
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverservice.RalvirexConfig
import com.gainsight.px.mobile.Account
import com.gainsight.px.mobile.GainsightPX
import com.gainsight.px.mobile.User
import org.koin.java.KoinJavaComponent

class GainsightService : AnalyticsController.UserLogService, AnalyticsController.EventLogService {
    private var hasSetUpUser: Boolean = false;
    private var hasSetUpConfig: Boolean = false;
    var instance: GainsightPX? = null
    private val contextProvider: Lazy<ContextProvider> = KoinJavaComponent.inject(ContextProvider::class.java)
    /**
     * Builds the SDK client once, with the EU host, and registers it as the library singleton.
     * Every access, including the first, then returns that singleton through with() rather than
     * the field.
     */
    private val gainSight: GainsightPX
        get() {
            if (instance == null) {
                var builder = GainsightPX.Builder(contextProvider.value.context, "YOUR_GAINSIGHT_PX_API_KEY")
                builder.pxHost(GainsightPX.PXHost.EU)
                instance = builder.build();
                GainsightPX.setSingletonInstance(instance)

            }
            return GainsightPX.with();
        }

    override fun logEvent(event: String, customAttributes: Map<String, Any>) {
        gainSight.custom(event, customAttributes);
    }

    private lateinit var user : User;
    private var customAttributes : MutableMap<String, Any> =  mutableMapOf();
    private var customerId : String = "";

    override fun logUser(details: AnalyticsController.UserDetails) {
        // The identity is DC_ plus the company and driver ids, so company 12 and driver 7 give
        // DC_12_7.
        user = User("DC_%s_%s".format(details.companyId, details.driverId))
        if (!details.forename.isNullOrEmpty()) {
            user.putFirstName(details.forename);
        }

        if (!details.surname.isNullOrEmpty()) {
            user.putLastName(details.surname);
        }
        user.putEmail(details.email)
        user.putAccountId(details.companyId);

        customerId = details.companyId;
        // putAll merges rather than replaces, so keys from an earlier call stay unless a new value
        // overwrites them.
        customAttributes.putAll(details.customAttributes);
        hasSetUpUser = true;
        if(hasSetUpConfig)
            logUser();
    }

    override fun logVehicle(vehicle: AnalyticsController.VehicleDetails) {
        gainSight.logger("Vehicle Call Sign"+vehicle.callSign)
        gainSight.logger("Vehicle iD"+vehicle.id)
    }

    override fun logUserConfig(config: RalvirexConfig) {
        customAttributes["MDT_ID"] = config.MdtId;
        customAttributes["SYSTEM_ID"] = config.SystemId;
        customAttributes["Terminal Unique Id"] = config.TerminalUniqueId;
        customAttributes["Service Version"] = config.ServiceVersion;
        customAttributes["Airport Filter"] = config.AirportFilter;
        customAttributes["UsingAirportBrowser"] = config.UsingAirportBrowser;
        customAttributes["Meter Mdt Extras"] = config.MeterMdtExtras;
        customAttributes["Meter Tolls"] = config.MeterTolls;
        customAttributes["Payment Card Reader"] = config.PaymentCardReader;
        customAttributes["Using Job Preview"] = config.UsingJobPreview;
        // Bit 0x10 of the mode sets this flag. For example, mode 0x13 masks to 0x10, giving true,
        // and mode 0x0F masks to 0, giving false.
        customAttributes["Fare Screen Shows Gratuity"] = config.FareScreenMode.toInt() and 0x10 != 0;
        customAttributes["Bluetooth Required"] = config.BluetoothRequired;
        customAttributes["Locale"] = config.Locale;

        customAttributes["Settings"] = config.Settings.toString();
        customAttributes["Web Api End Points"] = config.WebApiHttps;
        customAttributes["MeterConnection"] = config.Meter;

        hasSetUpConfig = true;
        if(hasSetUpUser)
            logUser();
    }



    /**
     * Only reached after the public logUser has run, so the lateinit user is set. The account uses
     * the company id saved there as the customer id.
     */
    private fun logUser()
    {
        user.putCustomAttributes(customAttributes);
        var account = Account(customerId);
        gainSight.identify(user, account);
    }

}
