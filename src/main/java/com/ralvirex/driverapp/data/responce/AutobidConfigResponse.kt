/*
 * Gson-mapped autobid configuration holding an on/off flag, radius settings per capability keyed
 * by string, and a list of preferred zone numbers.
 */
package com.ralvirex.driverapp.data.responce

import com.google.gson.annotations.SerializedName

class AutobidConfigResponse {

    @SerializedName("enableAutobid")
    var enabled : Boolean=false

    @SerializedName("capabilityRadii")
    var radiiPerCapability : Map<String, CapabilityConfigurationModel> = emptyMap()

    @SerializedName("preferredZones")
    var preferredZones : List<Short> = emptyList()
}
